/*
 * Sends plain text mail for subclasses through JavaMail. init finds the SMTP settings object for a
 * file under the subclass's folder and decides whether notification is on. The instance send turns
 * those settings into an SMTPConfiguration and reports success as a boolean. The static send
 * checks the configuration, builds a session with fixed timeouts and optional login, addresses the
 * message and hands it to Transport. Failures are logged and turned into false by the instance
 * method, or thrown by the static one.
 */
package com.obtaren.babysitter;

import com.obtaren.smtp.SMTPConf;
import com.obtaren.smtp.SMTPConfiguration;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Base of the notification centers that mail the administrator. The SMTP settings are read
 * from a file in the folder the subclass names (getConfPath()).
 */
public abstract class BaseNotificationCenter {

	private static final Logger log = Logger.getLogger(BaseNotificationCenter.class);

	/**
	 * Kept as text because JavaMail properties take string values; it gives 60000 ms for connect,
	 * read and write.
	 */
	private static final String MAIL_TIMEOUT_MS = Integer.toString(60 * 1000);

	protected boolean isNotificationEnabled = false;
	protected SMTPConf smtpConf = null;

	public BaseNotificationCenter() {
	}

	/**
	 * @return the folder of the SMTP settings file, ending with a separator
	 */
	protected abstract String getConfPath();

	protected abstract void init();

	/**
	 * Reads the SMTP settings from the named file in getConfPath(). Mails are sent while the
	 * settings are enabled; they can be enabled later, the file is then written.
	 * 
	 * @param isConfRequired true if a missing settings file is an error that turns notification off
	 */
	public void init(String confFileName, boolean isConfRequired) {
		// The name is appended directly, so getConfPath() must end with a separator.
		String confFile = getConfPath() + confFileName;
		// smtpConf is set before the existence check, so send can use the settings even when the
		// file is missing now. Only a required file that is missing turns notification off.
		smtpConf = SMTPConf.getInstance(confFile);
		if (!new File(confFile).exists()) {
			if (isConfRequired) {
				log.error("SMTP configuration file is missing, notifications are disabled. file=" + confFile);
				isNotificationEnabled = false;
				return;
			}
			log.info("No SMTP configuration file yet. file=" + confFile);
		}
		isNotificationEnabled = true;
	}

	/**
	 * Sends a mail with the current SMTP settings.
	 * 
	 * @return true if the mail was handed to the SMTP server
	 */
	protected boolean send(String subject, String body) {
		// Returns false instead of throwing, so callers need not handle mail failures; the static
		// send would throw in the same case.
		if (smtpConf == null || !smtpConf.isEnabled()) {
			log.info("SMTP is not enabled, mail not sent: " + subject);
			return false;
		}
		String recipients = smtpConf.getRecipients();
		SMTPConfiguration conf = new SMTPConfiguration(smtpConf.isEnabled(), smtpConf.getIp(), smtpConf.getPort(),
				smtpConf.getUser(), smtpConf.getPassword(), smtpConf.getSender(),
				recipients == null ? null : recipients.split(","));
		try {
			send(conf, subject, body);
			return true;
		} catch (MessagingException e) {
			log.error("Failed to send mail: " + subject, e);
			return false;
		}
	}

	/**
	 * Sends a plain text mail to all destinations of the configuration.
	 * 
	 * @throws MessagingException if SMTP is disabled, there is no destination, or sending fails
	 */
	public static void send(SMTPConfiguration conf, String subject, String body) throws MessagingException {
		// Each check runs in order and fails with its own message before any connection is tried.
		if (!conf.isEnabled()) {
			throw new MessagingException("SMTP is not enabled");
		}
		if (conf.getIP() == null || conf.getIP().isEmpty()) {
			throw new MessagingException("No SMTP server is set");
		}
		if (conf.getDestinations().isEmpty()) {
			throw new MessagingException("No mail recipients are set");
		}
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", conf.getIP());
		props.setProperty("mail.smtp.port", Integer.toString(conf.getPort()));
		props.setProperty("mail.smtp.connectiontimeout", MAIL_TIMEOUT_MS);
		props.setProperty("mail.smtp.timeout", MAIL_TIMEOUT_MS);
		props.setProperty("mail.smtp.writetimeout", MAIL_TIMEOUT_MS);
		Authenticator authenticator = null;
		final String user = conf.getUser();
		// Login is switched on only for a non-empty user. A null password is sent as empty text.
		if (user != null && !user.isEmpty()) {
			props.setProperty("mail.smtp.auth", "true");
			final String password = conf.getPass() == null ? "" : conf.getPass();
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		// getInstance builds a new session on each call, so changed settings take effect with the
		// next mail.
		Session session = Session.getInstance(props, authenticator);
		MimeMessage message = new MimeMessage(session);
		if (conf.getFromAddress() != null && !conf.getFromAddress().isEmpty()) {
			message.setFrom(new InternetAddress(conf.getFromAddress()));
		} else {
			// Without a sender address, the no-argument setFrom lets JavaMail take the sender from
			// the session defaults.
			message.setFrom();
		}
		for (String destination : conf.getDestinations()) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(destination));
		}
		// Subject and body are encoded as UTF-8 so that non-ASCII text survives. A null body
		// becomes empty text.
		message.setSubject(subject, "UTF-8");
		message.setText(body == null ? "" : body, "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
		log.info("Mail sent: " + subject + " to " + conf.getDestinations());
	}
}
