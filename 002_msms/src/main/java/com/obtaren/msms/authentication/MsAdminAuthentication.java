/*
 * Loads the robot (machine account) password, the admin password and the keystore password from a
 * properties file, decrypting each with CryptoUtil, and writes encrypted replacements back when
 * they change. The robot user name itself is kept in MSMSConf and saved through its
 * customized-conf override, while passwords reach the credentials file only through
 * writeCredentialsFile. When initialized for full service, an inner notification center collects
 * per-system authentication failures reported by handleRobotPwInvalid, and a Timer mails them out
 * and keeps sending reminders. A main entry point runs the keystore commands GEN, IMP and CHK
 * against a properties-only instance and exits with their status code.
 */
package com.obtaren.msms.authentication;

import com.obtaren.babysitter.BaseNotificationCenter;
import com.obtaren.conf.Configuration;
import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Pair;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.ssl.KeystoreUtils;
import com.obtaren.utils.HostInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import java.util.Base64;

public class MsAdminAuthentication {


	private static final String PROPERTY_ROBO_PW = "robopw";
	private static final String PROPERTY_ADMIN_PW = "adminpw";
	protected static final String PROPERTY_ROBO_USER = "robouser";
	private static final String PROPERTY_KEYSTORE_PWD = "keystorepwd";
	final static Logger log = Logger.getLogger(MsAdminAuthentication.class);
	private final static String RESOURCE_NAME = "/conf/msms_creds.properties";
	/**
	 * Appended to the server home when one is configured; RESOURCE_NAME is read from the classpath
	 * instead when no home is set.
	 */
	private final static String FILE_NAME = "/data/msms_creds.properties";

	/**
	 * Returned by the credential setters instead of throwing for bad or unchanged input, so
	 * callers must check it.
	 */
	public enum ChangeCredentialsResult {
		SUCCESS, NOT_AUTHORIZED, USER_NOT_VALID, PW_NOT_VALID, PW_NOT_CHANGED, USER_NOT_CHANGED
	};

	/**
	 * Lazily created by getInstance; the script entry points build their own separate instances
	 * instead.
	 */
	private static MsAdminAuthentication instance = null;

	private String roboUser;
	private String roboPass;
	private String adminPass;
	/**
	 * Stays null when the file has no keystorepwd entry; the scripts read null as "no keystore
	 * password generated yet".
	 */
	private String keystorePwd = null;
	private Properties properties;
	private AdminNotificationCenter notificationCenter;
	private Timer timer;

	Base64.Encoder base64 = Base64.getEncoder();

	/**
	 * Leaves every field null; getInstance uses this constructor, so init must run before
	 * credentials are authenticated or read.
	 */
	private MsAdminAuthentication() {
	}

	/**
	 * Loads credentials immediately; the scripts pass true so that no SMTP setup or Timer thread
	 * is started.
	 */
	private MsAdminAuthentication(boolean isPropertiesOnly) {
		init(isPropertiesOnly);
	}

	/**
	 * The file is read first so that the mail body, which names roboUser, has a user. With
	 * isPropertiesOnly false it also loads SMTP settings and starts the Timer; each call creates a
	 * new Timer.
	 */
	public void init(boolean isPropertiesOnly) {
		readCredentialsFile();
		if (!isPropertiesOnly) {
			notificationCenter = createNotificationCenter();
			notificationCenter.init("smtp.properties", false);
			createNotificationCenterProcess();
		}
	}

	private AdminNotificationCenter createNotificationCenter() {
		return new AdminNotificationCenter();
	}

	/**
	 * Keeps two maps keyed by system id: unsent holds failures not yet mailed, sent holds failures
	 * already mailed that keep getting reminders. A successful sendMail moves unsent entries into
	 * sent, and removeSystemMessage drops a system from both once it authenticates again.
	 */
	private class AdminNotificationCenter extends BaseNotificationCenter {

		private static final String ROBO_PW_INVALID_MAIL_SUBJECT_FORMAT = "[{0}] Systems Machine Account alert";
		private Map<String, String> unsentMessagesPerSystem;
		private Map<String, String> sentMessagesPerSystem;

		public AdminNotificationCenter() {
			init();
		}

		/**
		 * On the first call both maps are created empty. Later calls, made after a successful
		 * send, copy every unsent entry into sent, overwriting an older message for the same
		 * system, and start a fresh unsent map. Example: unsent {A:x}, sent {B:y} becomes sent
		 * {A:x, B:y}, unsent {}.
		 */
		protected void init() {
			if (unsentMessagesPerSystem == null) {
				this.unsentMessagesPerSystem = new HashMap<String, String>();
				this.sentMessagesPerSystem = new HashMap<String, String>();
			} else {
				if (this.sentMessagesPerSystem == null || this.sentMessagesPerSystem.isEmpty()) {
					this.sentMessagesPerSystem = new HashMap<String, String>(this.unsentMessagesPerSystem);
				} else {
					// add only not yet sent
					for (Map.Entry<String, String> systemMsg : unsentMessagesPerSystem.entrySet()) {
						this.sentMessagesPerSystem.put(systemMsg.getKey(), systemMsg.getValue());
					}
				}
				this.unsentMessagesPerSystem = new HashMap<String, String>();
			}
		}

		protected String getConfPath() {
			String msmsServerHome = MSMSConf.getMsmsServerHome();
			if (msmsServerHome == null) {
				return "/conf/";
			}
			return msmsServerHome + "/conf/";
		}

		/**
		 * Map access is synchronized on this center because the Timer thread runs sendMail and
		 * sendReminder while other threads add and remove entries.
		 */
		public synchronized void addSystemMessageToSend(String systemId, String msg) {
			unsentMessagesPerSystem.put(systemId, msg);
		}

		/**
		 * Goes straight into the sent map, so the system appears only in reminders and not in the
		 * next immediate mail.
		 */
		public synchronized void addSystemMessageToReminder(String systemId, String msg) {
			sentMessagesPerSystem.put(systemId, msg);
		}

		public synchronized void removeSystemMessage(String systemId) {
			unsentMessagesPerSystem.remove(systemId);
			sentMessagesPerSystem.remove(systemId);
		}

		private int getReminderTime() {
			return smtpConf.getReminderTime();
		}

		private int getPollTime() {
			return smtpConf.getPollMailQueueTime();
		}

		/**
		 * Sends one mail listing every unsent system. The entries move to the reminder map through
		 * init only when the send succeeds, so after a failed send the same entries are retried on
		 * the next poll.
		 */
		public synchronized void sendMail() {
			if (isNotificationEnabled && !this.unsentMessagesPerSystem.isEmpty()) {
				String hostName = HostInfo.getInstance().getHostName();
				String subject = MessageFormat.format(ROBO_PW_INVALID_MAIL_SUBJECT_FORMAT, hostName);
				String mail = getMailBody(this.unsentMessagesPerSystem);
				if (send(subject, mail)) {
					init();
					MsAdminAuthentication.log.info("Mail to MS admin regarding System Machine Account authentication problem was sent successfully.");
				} else {
					MsAdminAuthentication.log.error("Mail to MS admin regarding System Machine Account authentication problem couldn't be sent.");
				}
			}
		}

		/**
		 * Resends the whole sent map every reminder period without changing either map; an entry
		 * leaves only through removeSystemMessage.
		 */
		public synchronized void sendReminder() {
			if (isNotificationEnabled && !this.sentMessagesPerSystem.isEmpty()) {
				String hostName = HostInfo.getInstance().getHostName();
				String subject = MessageFormat.format(ROBO_PW_INVALID_MAIL_SUBJECT_FORMAT, hostName);
				String mail = getMailBody(this.sentMessagesPerSystem);
				if (send(subject, mail)) {
					MsAdminAuthentication.log.info("Reminder mail to MS admin regarding System Machine Account authentication problem was sent successfully.");
				} else {
					MsAdminAuthentication.log.error("Reminder mail to MS admin regarding System Machine Account authentication problem couldn't be sent.");
				}
			}
		}

		/**
		 * Writes one line per system with the current robot user, the system id and the stored
		 * reason; HashMap iteration order is undefined, so line order can vary between mails.
		 */
		private String getMailBody(Map<String, String> unauthorizedSystems) {
			StringBuffer bf = new StringBuffer();
			String user = MsAdminAuthentication.this.getRoboCredentials().getUsername();
			for (Map.Entry<String, String> systemMsg : unauthorizedSystems.entrySet()) {
				bf.append("System Machine Account (" + user + ") failed to authenticate to system: ");
				bf.append(systemMsg.getKey() + ". ");
				bf.append("Reason: " + systemMsg.getValue() + ".");
				bf.append("\n");
			}
			return bf.toString();
		}

	}

	/**
	 * Both tasks share one Timer thread and run first immediately, then every poll or reminder
	 * period from the SMTP configuration; Timer.schedule throws if a period is not positive.
	 */
	private void createNotificationCenterProcess() {
		synchronized (this) {

			timer = new Timer("MsAdminAuthentication");
			int pollTime = notificationCenter.getPollTime();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					notificationCenter.sendMail();
				}
			}, 0, pollTime);

			int reminderTime = notificationCenter.getReminderTime();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					notificationCenter.sendReminder();
				}
			}, 0, reminderTime);

		}

	}

	/**
	 * Chooses the same location as getFileInputStream, so a store overwrites the file that was
	 * loaded; with no home, the path from the classpath resource URL is opened as a file.
	 */
	private  Writer getWriter() throws IOException {
		String home = MSMSConf.getMsmsServerHome();
		if (home != null) {
			log.info("Read from file system. file="+home+FILE_NAME);
			return new FileWriter(home + FILE_NAME);

		} else {
			log.info("Read from the resource." + RESOURCE_NAME);
			URL resource = Configuration.class.getResource(RESOURCE_NAME);
			return new FileWriter(resource.getFile());
		}
	}
	
	/**
	 * Opens the file under the server home, or else the classpath resource stream, which is null
	 * when the resource is absent.
	 */
	private  InputStream getFileInputStream () throws FileNotFoundException{

		String home =  MSMSConf.getMsmsServerHome();

		if (home != null) {
			log.info("Read from file system. file=" + home + FILE_NAME);
			return new FileInputStream(home + FILE_NAME);

		} else {
			log.info("Read from the resource." + RESOURCE_NAME);
			return Configuration.class.getResourceAsStream(RESOURCE_NAME);
		}
	}

	/**
	 * Makes sure the file exists under the server home, so a first start loads an empty property
	 * set, then loads it and decrypts each secret.
	 */
	private void readCredentialsFile() {

		try {
			String home =  MSMSConf.getMsmsServerHome();
			if (home != null) {
				File msmsCreds = new File(home+FILE_NAME); 
				if(!msmsCreds.exists()){
					log.info("Create file. file=" + msmsCreds.getAbsolutePath());
					boolean res = msmsCreds.createNewFile();
					// A failed create is only logged; opening the missing file below then fails
					// and exits.
					if(!res){
						throw new IOException("Failed to create msms_creds file");
					}
				}
			}
		} catch (IOException e) {
			String message = "failed to create file - caught exception. filename:"+RESOURCE_NAME;
			log.error(message, e);
		}
		properties = new Properties();
		try (InputStream resourceAsStream = getFileInputStream()) {
			properties.load(resourceAsStream);
		} catch (IOException e) {
			String message = "failed to load - caught exception. filename:"+RESOURCE_NAME;
			log.error(message, e);
			// A load failure terminates the JVM with status 1 instead of continuing with no
			// credentials.
			System.exit(1);
		} 
		
		// The robot user name comes from the main MSMS configuration, not from this file;
		// setRoboCredentials and setRobotDomainName update it there.
		roboUser = MSMSConf.getConf().getProperty(PROPERTY_ROBO_USER);
		String encryptedRoboPw = readProperty(PROPERTY_ROBO_PW);
		// A missing or empty robopw, or one that fails to decrypt, leaves the robot password
		// empty.
		if (encryptedRoboPw == null || encryptedRoboPw.length() == 0) {
			roboPass = "";
		} else {
			try {
				roboPass = CryptoUtil.getInstance().decrypt(encryptedRoboPw);
			} catch (Exception e) {
				log.error("Robo Pw failed to decrypt", e);
				roboPass = "";
			}
		}

		String encryptedAdminPw = readProperty(PROPERTY_ADMIN_PW);
		// With no stored admin password a built-in default is used, while a decrypt failure gives
		// an empty string instead.
		if (encryptedAdminPw == null || encryptedAdminPw.length() == 0) {
			adminPass = "adminadmin";
		} else {
			try {
				adminPass = CryptoUtil.getInstance().decrypt(encryptedAdminPw);
			} catch (Exception e) {
				log.error("Robo Pw failed to decrypt", e);
				adminPass = "";
			}
		}
		String encryptedKeystorePwd = readProperty(PROPERTY_KEYSTORE_PWD);
		// Unlike the other secrets, an absent entry leaves keystorePwd null rather than empty.
		if (encryptedKeystorePwd != null) {
			try {
				keystorePwd = CryptoUtil.getInstance().decrypt(encryptedKeystorePwd);
			} catch (Exception e) {
				log.error("Keystore Pw failed to decrypt", e);
				keystorePwd = "";
			}
		}

	}

	private String readProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}

	private void setProperty(String propertyName, String newValue) {
		properties.setProperty(propertyName, newValue);
	}


	/**
	 * MD5 digest of the UTF-8 bytes, Base64-encoded into a 24-character string;
	 * generateKeystorePwd uses it to turn a random password into the keystore password.
	 */
	private String hashValue(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		synchronized (base64) {
			return base64.encodeToString(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
		}
	}

	/**
	 * The class lock ensures only one instance is created; it uses the empty constructor, so init
	 * does not run here.
	 */
	public static MsAdminAuthentication getInstance() {
		synchronized (MsAdminAuthentication.class) {
			if (instance == null) {
				instance = new MsAdminAuthentication();
			}
		}

		return instance;
	}

	/**
	 * Both values must match exactly; roboUser and roboPass are dereferenced directly, so init
	 * must have run.
	 */
	public boolean authenticateRobotUser(String user, String password) throws MsmsAUthenticationFailureException {
		return (roboUser.equals(user) && roboPass.equals(password));
	}

	public boolean authenticateAdminUser(String password) throws MsmsAUthenticationFailureException {
		return adminPass.equals(password);
	}

	/**
	 * True when the robot user has the user@domain form.
	 */
	public boolean isUpn() {
		return (this.roboUser != null && this.roboUser.contains("@"));
	}

	/**
	 * The user name is saved first and kept even if the password step then fails, so a call can
	 * return PW_NOT_VALID after changing the user. PW_NOT_CHANGED comes back only when neither
	 * changed. Example: same user and same password gives PW_NOT_CHANGED; new user with the same
	 * password gives SUCCESS.
	 */
	public ChangeCredentialsResult setRoboCredentials(String newUser, String newPassword)
			throws MsmsAUthenticationFailureException {
		boolean robotUserChanged = false;
		if (newUser != null && !newUser.isEmpty() && !newUser.equals(roboUser)) {
			// write it to properties override file
			if (!MSMSConf.saveCustomizedConf(PROPERTY_ROBO_USER, newUser)) {
				log.error("Failed to save MSMS configuration");
				return ChangeCredentialsResult.USER_NOT_CHANGED;
			}
			// reset it in memory
			MSMSConf.getConf().setProperty(PROPERTY_ROBO_USER, newUser);
			this.roboUser = newUser;
			robotUserChanged = true;
		}
		ChangeCredentialsResult result = validatePassword(newPassword);
		if (!ChangeCredentialsResult.SUCCESS.equals(result)) {
			return result;
		}
		if (!newPassword.equals(roboPass)) {
			// Update the old roboPw in map
			setProperty(PROPERTY_ROBO_PW, CryptoUtil.getInstance().encrypt(newPassword));
			// writeCredentialsFile throws before roboPass is assigned, so after a failed write the
			// in-memory password keeps its old value.
			writeCredentialsFile();
			this.roboPass = newPassword;
		} else {
			if (!robotUserChanged) {
				return ChangeCredentialsResult.PW_NOT_CHANGED;
			}
		}
		return ChangeCredentialsResult.SUCCESS;
	}

	/**
	 * Keeps the part before any @ and appends the new domain, or drops the domain when domainName
	 * is null or empty. Example: svc@old with domain new gives svc@new; with an empty domain it
	 * gives svc.
	 */
	public synchronized boolean setRobotDomainName(String domainName) {
		String userName = this.roboUser.split("@")[0];
		String tmpRoboUser = userName;
		if (domainName != null && !"".equals(domainName)) {
			tmpRoboUser = userName + "@" + domainName;
		}
		// write it to properties override file
		if (!MSMSConf.saveCustomizedConf(PROPERTY_ROBO_USER, tmpRoboUser)) {
			log.error("Failed to save MSMS configuration");
			return false;
		}
		// reset it in memory
		this.roboUser = tmpRoboUser;
		MSMSConf.getConf().setProperty(PROPERTY_ROBO_USER, roboUser);
		return true;

	}

	/**
	 * Follows the robot password's order: validate, stop when unchanged, encrypt into the
	 * properties, write the file, then update the field.
	 */
	public ChangeCredentialsResult setAdminCredentials(String newPassword) throws MsmsAUthenticationFailureException {
		ChangeCredentialsResult result = validatePassword(newPassword);
		if (!ChangeCredentialsResult.SUCCESS.equals(result)) {
			return result;
		}
		if (this.adminPass != null && this.adminPass.equals(newPassword)) {
			return ChangeCredentialsResult.PW_NOT_CHANGED;
		}
		setProperty(PROPERTY_ADMIN_PW, CryptoUtil.getInstance().encrypt(newPassword));
		writeCredentialsFile();
		this.adminPass = newPassword;
		return ChangeCredentialsResult.SUCCESS;
	}

	/**
	 * The provider reads the fields on every call, so later credential changes show through it;
	 * getAccessCode returns the admin password.
	 */
	public IUserCredentialsProvider getRoboCredentials() {
		return new IUserCredentialsProvider() {
			@Override
			public String getUsername() {
				return roboUser;
			}

			@Override
			public String getPassword() {
				return roboPass;
			}

			public String getAccessCode() {
				return adminPass;
			}

			public boolean _shouldFailWithSslError() {
				return false;
			}
		};
	}

	public String getKeystorePwd() {
		return keystorePwd;
	}

	/**
	 * Derives a new password by hashing a random one, stores it encrypted and writes the file. If
	 * hashing or the write fails, the previous keystore password is kept and returned (null when
	 * none existed), and the property is restored or removed to match it.
	 */
	public String generateKeystorePwd() {
		String pwd = null;
		try {
			pwd = hashValue(CryptoUtil.getRandomPw());
		} catch (Exception e) {
			return this.keystorePwd;
		}

		setProperty(PROPERTY_KEYSTORE_PWD, CryptoUtil.getInstance().encrypt(pwd));
		try {
			writeCredentialsFile();
		} catch (MsmsAUthenticationFailureException e) {
			log.error("Failed to write the keystore pwd to file.");
			if (this.keystorePwd != null) {
				setProperty(PROPERTY_KEYSTORE_PWD, CryptoUtil.getInstance().encrypt(this.keystorePwd));
			} else {
				// what to do? we remove
				this.properties.remove(PROPERTY_KEYSTORE_PWD);
			}
			return this.keystorePwd;
		}
		this.keystorePwd = pwd;
		return pwd;
	}

	/**
	 * Only null and empty are rejected; any other string passes.
	 */
	private ChangeCredentialsResult validatePassword(String newPassword) {
		if (newPassword == null || newPassword.isEmpty()) {
			return ChangeCredentialsResult.PW_NOT_VALID;
		}
		return ChangeCredentialsResult.SUCCESS;

	}

	/**
	 * Stores the whole properties map, so every secret held in memory is persisted together; I/O
	 * errors surface as MsmsAUthenticationFailureException.
	 */
	private void writeCredentialsFile() throws MsmsAUthenticationFailureException {
		try (Writer writer = getWriter()) {
			properties.store(writer,"");

		} catch (IOException e) {
			throw new MsmsAUthenticationFailureException("Unable to write to file - " + e.getMessage(), "");
		}
	}

	/**
	 * Does nothing unless init ran with isPropertiesOnly false. isMessageSent decides whether the
	 * failure is mailed on the next poll or only added to reminders; a null message is stored as
	 * empty.
	 */
	public void handleRobotPwInvalid(String systemID, String msg, boolean isMessageSent) {
		if (notificationCenter != null) {
			String msgContent = (msg == null) ? "" : msg;
			if (isMessageSent) {
				log.info("Add a reminder that the robot user is not authorized for the system. system:" + systemID);
				notificationCenter.addSystemMessageToReminder(systemID, msgContent);
			} else {
				log.info("Notify the robot user is not authorized for the system. system:" + systemID);
				notificationCenter.addSystemMessageToSend(systemID, msgContent);
			}
		}
	}

	/**
	 * Removes the system from both maps, so it is neither mailed nor reminded again.
	 */
	public void handleRobotPwValid(String systemID) {
		if (notificationCenter != null) {
			notificationCenter.removeSystemMessage(systemID);
		}
	}

	/**
	 * Always replaces the keystore password, writes the file once more and prints the value;
	 * returns 0 on success and 1 when the write fails.
	 */
	private static int scriptGenerateKeystorePwd() {
		MsAdminAuthentication auth = new MsAdminAuthentication(true);
		String pwd = auth.generateKeystorePwd();
		try {
			auth.writeCredentialsFile();
		} catch (MsmsAUthenticationFailureException e) {
			e.printStackTrace();
			return 1;
		}
		System.out.println("KeyStorePWD:" + pwd);
		return 0;
	}

	/**
	 * Returns 1 when no keystore password is stored, 255 when the certificate needs changing or
	 * the check throws, and 0 otherwise.
	 */
	private static int scriptCheckIsNeedToChangeCertificate(String keystorePath) {
		MsAdminAuthentication auth = new MsAdminAuthentication(true);
		String keystorePwd = auth.getKeystorePwd();
		if (keystorePwd == null) {
			return 1;
		}
		try {

			if (KeystoreUtils.checkIfNeedToChangeCertificate(keystorePath, keystorePwd)) {
				return 255;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 255;
		}
		return 0;
	}

	/**
	 * Reuses the stored keystore password, or generates one first when none exists, then imports
	 * the key and certificate under the alias imported. Returns 0 on success and 1 otherwise; a
	 * failed write exits the JVM directly.
	 */
	private static int scriptImportCertificateToNewKeystore(String keyPath, String certPath, String keystorePath) {
		MsAdminAuthentication auth = new MsAdminAuthentication(true);
		String keystorePwd = auth.getKeystorePwd();
		if (keystorePwd == null) {
			keystorePwd = auth.generateKeystorePwd();
			try {
				auth.writeCredentialsFile();
			} catch (MsmsAUthenticationFailureException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		try {
			if (KeystoreUtils.importCertificate("imported", keyPath, certPath, keystorePath,
					keystorePwd)) {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 1;

	}

	/**
	 * Tries in order: the javax.net.ssl system properties, then .keystore under the server data
	 * folder with the stored password, then .keystore in the user home with a fixed password. The
	 * last step sets both values whenever the path is still null, so the exception is reached only
	 * when a path was found without a password, for example keyStore set without keyStorePassword.
	 */
	public static Pair<String, String> getKeystoreAndPassword() throws MsmsException {
		String keystorePath = System.getProperty("javax.net.ssl.keyStore");
		String password = System.getProperty("javax.net.ssl.keyStorePassword");

		if (keystorePath == null) {
			String msmsHome = MSMSConf.getMsmsServerHome();
			if (msmsHome != null) {
				keystorePath = msmsHome + "/data/.keystore";
				password = MsAdminAuthentication.getInstance().getKeystorePwd();
			}
		}
		if (keystorePath == null) {
			keystorePath = new StringBuilder().append(System.getProperty("user.home")).append("/").append(".keystore")
					.toString();
			password = "123456";
		}

		log.info("use keystore:" + keystorePath);

		if (keystorePath == null || password == null) {
			log.fatal("RMI over SSL is true but no keyspace or password was specified.");
			throw new MsmsException("invalid rmi settings", "invalid rmi settings");
		}
		return new Pair<String, String>(keystorePath, password);
	}

	/**
	 * The first argument selects GEN, IMP key cert keystore, or CHK keystore, compared
	 * case-insensitively. Each branch exits with the script's status; missing arguments or an
	 * unknown command exit with 1.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		if (args.length < 1) {
			System.err.println("Not enough params.");
			System.exit(1);
		}
		if (("GEN").equalsIgnoreCase(args[0])) {
			System.exit(scriptGenerateKeystorePwd());

		}
		if (("IMP").equalsIgnoreCase(args[0])) {
			if (args.length < 4) {
				System.err.println("Not enough params for cmd.");
				System.exit(1);
			}
			System.exit(scriptImportCertificateToNewKeystore(args[1], args[2], args[3]));
		}
		if (("CHK").equalsIgnoreCase(args[0])) {
			if (args.length < 2) {
				System.err.println("Not enough params for cmd.");
				System.exit(1);
			}
			System.exit(scriptCheckIsNeedToChangeCertificate(args[1]));
		}
		System.err.println("No cmd.");
		System.exit(1);
	}

}
