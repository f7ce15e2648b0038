/*
 * Loads SMTP settings from a properties file when an instance is first made, exposes them through
 * synchronized getters and setters, and writes them back with store(). Instances are cached per
 * absolute file path in a static map, so every caller of the same path shares one object and sees
 * the others' changes. The file is read only once, in the constructor, so later edits to it are
 * not picked up. Missing or unreadable files and invalid numbers fall back to the defaults.
 */
package com.obtaren.smtp;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.authentication.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stored SMTP settings, one instance per settings file. getInstance() gives the server's file,
 * conf/smtp.properties under the server home. The password is kept encrypted.
 */
public class SMTPConf {

	private static final Logger log = Logger.getLogger(SMTPConf.class);

	public static final String DEFAULT_FILE_NAME = "smtp.properties";

	private static final String PROPERTY_ENABLED = "smtp.enabled";
	private static final String PROPERTY_IP = "smtp.ip";
	private static final String PROPERTY_PORT = "smtp.port";
	private static final String PROPERTY_USER = "smtp.user";
	private static final String PROPERTY_PASSWORD = "smtp.password";
	private static final String PROPERTY_SENDER = "smtp.sender";
	private static final String PROPERTY_RECIPIENTS = "smtp.recipients";
	private static final String PROPERTY_REMINDER_TIME = "smtp.reminder_time_ms";
	private static final String PROPERTY_POLL_MAIL_QUEUE_TIME = "smtp.poll_mail_queue_time_ms";

	private static final int DEFAULT_PORT = 25;
	/**
	 * 24 h = 86,400,000 ms, which fits in an int.
	 */
	private static final int DEFAULT_REMINDER_TIME = 24 * 60 * 60 * 1000;
	private static final int DEFAULT_POLL_MAIL_QUEUE_TIME = 60 * 1000;

	/**
	 * Keyed by absolute path and guarded by the class lock of getInstance(String).
	 */
	private static final Map<String, SMTPConf> instances = new HashMap<String, SMTPConf>();

	private final File file;
	/**
	 * These initializers are the defaults that stay in place when the file is missing or cannot be
	 * read.
	 */
	private boolean enabled = false;
	private String ip;
	private int port = DEFAULT_PORT;
	private String user;
	private String password;
	private String sender;
	private String recipients;
	private int reminderTime = DEFAULT_REMINDER_TIME;
	private int pollMailQueueTime = DEFAULT_POLL_MAIL_QUEUE_TIME;

	private SMTPConf(File file) {
		this.file = file;
		load();
	}

	public static SMTPConf getInstance() {
		String home = MSMSConf.getMsmsServerHome();
		// With no server home the path becomes "/conf/smtp.properties", counted from the file
		// system root.
		return getInstance((home == null ? "" : home) + "/conf/" + DEFAULT_FILE_NAME);
	}

	/**
	 * @return the settings kept in the given file; the same instance for the same file
	 */
	public static synchronized SMTPConf getInstance(String filePath) {
		// Absolute paths make "conf/x" and its absolute form share one instance.
		File file = new File(filePath).getAbsoluteFile();
		SMTPConf conf = instances.get(file.getPath());
		if (conf == null) {
			conf = new SMTPConf(file);
			instances.put(file.getPath(), conf);
		}
		return conf;
	}

	private synchronized void load() {
		if (!file.exists()) {
			log.info("No SMTP configuration file, using defaults. file=" + file);
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			log.error("Failed to read SMTP configuration. file=" + file, e);
			return;
		}
		// Only "true" in any letter case, with surrounding spaces allowed, enables mail; an absent
		// value or any other text means disabled.
		enabled = Boolean.parseBoolean(properties.getProperty(PROPERTY_ENABLED, "false").trim());
		ip = properties.getProperty(PROPERTY_IP);
		port = getInt(properties, PROPERTY_PORT, DEFAULT_PORT);
		user = properties.getProperty(PROPERTY_USER);
		String encryptedPassword = properties.getProperty(PROPERTY_PASSWORD);
		// The file holds the password encrypted; an absent or empty value gives a null password,
		// and any other value is decrypted with CryptoUtil.
		password = (encryptedPassword == null || encryptedPassword.isEmpty()) ? null
				: CryptoUtil.getInstance().decrypt(encryptedPassword);
		sender = properties.getProperty(PROPERTY_SENDER);
		recipients = properties.getProperty(PROPERTY_RECIPIENTS);
		reminderTime = getInt(properties, PROPERTY_REMINDER_TIME, DEFAULT_REMINDER_TIME);
		pollMailQueueTime = getInt(properties, PROPERTY_POLL_MAIL_QUEUE_TIME, DEFAULT_POLL_MAIL_QUEUE_TIME);
	}

	private static int getInt(Properties properties, String name, int defaultValue) {
		String value = properties.getProperty(name);
		// Absent, blank, unparsable and non-positive values all give the default, and only the
		// last two are logged, e.g. "0" or "abc" for smtp.port both give 25.
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			int parsed = Integer.parseInt(value.trim());
			if (parsed > 0) {
				return parsed;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		log.error("Invalid SMTP setting " + name + "=" + value + ", using " + defaultValue);
		return defaultValue;
	}

	/**
	 * Writes the current settings to the file.
	 * 
	 * @return false if the file could not be written
	 */
	public synchronized boolean store() {
		Properties properties = new Properties();
		// enabled, port and the two times are always written; null strings are omitted, so a
		// reload leaves them null.
		properties.setProperty(PROPERTY_ENABLED, Boolean.toString(enabled));
		setIfNotNull(properties, PROPERTY_IP, ip);
		properties.setProperty(PROPERTY_PORT, Integer.toString(port));
		setIfNotNull(properties, PROPERTY_USER, user);
		// A null or empty password is not written, so it reads back as null; a set password is
		// written encrypted, never as plain text.
		if (password != null && !password.isEmpty()) {
			properties.setProperty(PROPERTY_PASSWORD, CryptoUtil.getInstance().encrypt(password));
		}
		setIfNotNull(properties, PROPERTY_SENDER, sender);
		setIfNotNull(properties, PROPERTY_RECIPIENTS, recipients);
		properties.setProperty(PROPERTY_REMINDER_TIME, Integer.toString(reminderTime));
		properties.setProperty(PROPERTY_POLL_MAIL_QUEUE_TIME, Integer.toString(pollMailQueueTime));
		File dir = file.getParentFile();
		// The parent folder is made first when it is missing, since FileOutputStream does not
		// create folders.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			log.error("Failed to create folder for SMTP configuration. folder=" + dir);
			return false;
		}
		// The file is replaced as a whole.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "SMTP configuration");
			return true;
		} catch (IOException e) {
			log.error("Failed to write SMTP configuration. file=" + file, e);
			return false;
		}
	}

	private static void setIfNotNull(Properties properties, String name, String value) {
		if (value != null) {
			properties.setProperty(name, value);
		}
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized String getIp() {
		return ip;
	}

	public synchronized void setIp(String ip) {
		this.ip = ip;
	}

	public synchronized int getPort() {
		return port;
	}

	/**
	 * No range check here; a value of 0 or less is written as is and read back as 25 on a later
	 * load.
	 */
	public synchronized void setPort(int port) {
		this.port = port;
	}

	public synchronized String getUser() {
		return user;
	}

	public synchronized void setUser(String user) {
		this.user = user;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getSender() {
		return sender;
	}

	public synchronized void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return the recipients separated by commas, or null when there are none
	 */
	public synchronized String getRecipients() {
		// Blank recipients read as null, although store() writes the stored text unchanged.
		return (recipients == null || recipients.trim().isEmpty()) ? null : recipients;
	}

	public synchronized void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return milliseconds between two reminder mails
	 */
	public synchronized int getReminderTime() {
		return reminderTime;
	}

	/**
	 * @return milliseconds between two looks at the queue of mails to send
	 */
	public synchronized int getPollMailQueueTime() {
		return pollMailQueueTime;
	}
}
