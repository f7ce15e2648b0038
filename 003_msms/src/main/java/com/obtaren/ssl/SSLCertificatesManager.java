/*
 * Keeps three JKS truststores in a process-wide singleton: a global file, a private file and a
 * temporary in-memory store. It installs a TLS context whose trust manager reads them. One of the
 * init methods must run first: it loads or creates the stores and only then publishes the manager
 * through install. Edits go through addCertificate and removeCertificate, which change a store
 * under the manager's lock, write it back, roll back on a failed write and drop the cached
 * validating trust manager. The socket sessions' SSL context is reset after the lock is released,
 * and the merged trust manager is rebuilt lazily on the next check.
 */
package com.obtaren.ssl;

import com.obtaren.core.communication.socket.SocketSessionCmds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Decides which certificates the server trusts when it connects over TLS (to the storage
 * systems and other hosts), and installs that as the default SSL context of the process.
 * <p>
 * Trust-all policy: every certificate is accepted. Certificate-validation policy: a chain must
 * lead to a certificate of the global truststore (by default the JRE's cacerts), of the private
 * truststore file or of the certificates accepted once (kept in memory); a server certificate
 * that is itself in the private truststore or was accepted once is trusted as it is. The
 * certificate files (.pem, .crt, .cer, .der) of the predefined certificates folder are added to
 * the private truststore when the policy starts.
 */
public class SSLCertificatesManager {

	private static final Logger log = Logger.getLogger(SSLCertificatesManager.class);

	/**
	 * Used alike for loaded stores, created stores and the merged store built for validation.
	 */
	private static final String KEYSTORE_TYPE = "JKS";
	/**
	 * Matched case-insensitively by getCertificateFileAlias; the matched suffix is cut off to form
	 * the alias.
	 */
	private static final String[] CERTIFICATE_FILE_SUFFIXES = { ".pem", ".crt", ".cer", ".der" };

	/**
	 * Set only by install after the context is in place; read and written under the class lock.
	 */
	private static SSLCertificatesManager instance = null;

	/**
	 * Under trust-all the stores and paths stay null, and every store operation returns before
	 * touching them.
	 */
	private final boolean isTrustAll;
	private KeyStore globalStore;
	private String globalStorePath;
	/**
	 * Null when no global password is given; KeyStore.load then skips the integrity check.
	 */
	private char[] globalStorePwd;
	private KeyStore privateStore;
	private String privateStorePath;
	private char[] privateStorePwd;
	/**
	 * save writes nothing for this store, so its entries live only in memory.
	 */
	private KeyStore tmpStore;
	/** built from the three stores; null when one of them changed */
	private X509TrustManager validatingTrustManager = null;

	private SSLCertificatesManager(boolean isTrustAll) {
		this.isTrustAll = isTrustAll;
	}

	public static synchronized SSLCertificatesManager instance() {
		return instance;
	}

	/**
	 * Builds a fresh manager; any previous one stays the instance until this one's context is
	 * installed.
	 */
	public static synchronized boolean initWithTrustAllPolicy() {
		return install(new SSLCertificatesManager(true));
	}

	/**
	 * @param globalTruststorePath truststore of the certificate authorities; changed only to
	 *            add or remove GLOBAL certificates
	 * @param privateTruststorePath truststore file of the server, created if missing
	 * @param predefinedCertificatesFolder folder whose certificate files are trusted; may be
	 *            missing
	 */
	public static synchronized boolean initWithCertificateValidationPolicy(String globalTruststorePath,
			String globalTruststorePwd, String privateTruststorePath, String privateTruststorePwd,
			String predefinedCertificatesFolder) {
		// The new manager is not yet published, so any failure below leaves the current policy and
		// instance in force.
		SSLCertificatesManager manager = new SSLCertificatesManager(false);
		try {
			manager.globalStorePath = globalTruststorePath;
			manager.globalStorePwd = globalTruststorePwd == null ? null : globalTruststorePwd.toCharArray();
			manager.globalStore = loadStore(globalTruststorePath, manager.globalStorePwd);
			if (manager.globalStore == null) {
				log.error("Global truststore not found: " + globalTruststorePath);
				return false;
			}
			manager.privateStorePath = privateTruststorePath;
			// The private password must be non-null, because it is dereferenced directly.
			manager.privateStorePwd = privateTruststorePwd.toCharArray();
			manager.privateStore = loadStore(privateTruststorePath, manager.privateStorePwd);
			// A missing file is created empty and written at once, so later saves and restarts
			// find it.
			if (manager.privateStore == null) {
				log.info("Create private truststore " + privateTruststorePath);
				manager.privateStore = createStore();
				saveStore(manager.privateStore, privateTruststorePath, manager.privateStorePwd);
			}
			// The temporary store always starts empty, so certificates accepted once are lost on
			// every re-init.
			manager.tmpStore = createStore();
			// Must run after the private store exists, because predefined certificates are added
			// to it and saved.
			manager.addPredefinedCertificates(predefinedCertificatesFolder);
		} catch (IOException | GeneralSecurityException e) {
			log.error("Failed to init the certificate-validation policy", e);
			return false;
		}
		return install(manager);
	}

	/**
	 * Runs only under the class lock, through the init methods. The trust manager is an inner
	 * instance bound to this manager, so it reads this manager's stores and policy. Both the JVM
	 * default SSLContext and the HttpsURLConnection default factory are replaced, so sockets
	 * created afterwards from either use the new policy.
	 */
	private static boolean install(SSLCertificatesManager manager) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Only the trust manager is supplied; key managers and the random source are left to
			// the provider defaults.
			context.init(null, new TrustManager[] { manager.new MsmsTrustManager() }, null);
			SSLContext.setDefault(context);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (GeneralSecurityException e) {
			log.error("Failed to install the SSL context", e);
			return false;
		}
		// Published only after the context has been installed successfully.
		instance = manager;
		log.info("SSL certificates policy: " + (manager.isTrustAll ? "trust all" : "certificate validation"));
		return true;
	}

	/**
	 * Adds the certificate under the alias (an entry with that alias is replaced). PRIVATE and
	 * GLOBAL certificates are written to their truststore file.
	 * 
	 * @return false under the trust-all policy or if the truststore could not be written
	 */
	public boolean addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias, Certificate certificate) {
		// The store edit holds the manager lock, but the session reset in certificatesChanged runs
		// after that lock is released.
		return certificatesChanged(addToStore(type, alias, certificate));
	}

	/**
	 * @return false if there is no such certificate or the truststore could not be written
	 */
	public boolean removeCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias) {
		return certificatesChanged(removeFromStore(type, alias));
	}

	/**
	 * After a change of the trusted certificates, the connections to the systems are made again
	 * with them (outside the lock that their TLS handshakes take).
	 */
	private static boolean certificatesChanged(boolean isChanged) {
		if (isChanged) {
			// Called only when a store really changed, so a failed or refused edit triggers no
			// reconnection.
			SocketSessionCmds.resetSSLContext();
		}
		return isChanged;
	}

	/**
	 * Sets the entry, clears the cached trust manager and saves. If the save fails, the old entry
	 * is restored or the new one deleted, so memory and file agree. A TMP save always succeeds
	 * because save writes nothing for it.
	 */
	private synchronized boolean addToStore(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias,
			Certificate certificate) {
		if (isTrustAll) {
			log.warn("Trust-all policy has no truststore - certificate not added: " + alias);
			return false;
		}
		KeyStore store = getStore(type);
		try {
			// Kept for rollback. If the alias names a key entry, setCertificateEntry throws, and
			// the catch below reports failure.
			Certificate previous = store.isCertificateEntry(alias) ? store.getCertificate(alias) : null;
			store.setCertificateEntry(alias, certificate);
			// Cleared before saving: even after a rollback, the next check rebuilds from whatever
			// the stores then hold.
			validatingTrustManager = null;
			if (!save(type)) {
				if (previous != null) {
					store.setCertificateEntry(alias, previous);
				} else {
					store.deleteEntry(alias);
				}
				return false;
			}
		} catch (KeyStoreException e) {
			log.error("Failed to add certificate " + alias + " to the " + type + " truststore", e);
			return false;
		}
		log.info("Added certificate " + alias + " to the " + type + " truststore");
		return true;
	}

	/**
	 * Mirrors addToStore: delete the entry, drop the cache, save, and put the certificate back if
	 * the save fails. A null alias, or an alias that is not a certificate entry, is reported as
	 * missing.
	 */
	private synchronized boolean removeFromStore(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias) {
		if (isTrustAll) {
			return false;
		}
		KeyStore store = getStore(type);
		try {
			if (alias == null || !store.isCertificateEntry(alias)) {
				log.warn("No certificate " + alias + " in the " + type + " truststore");
				return false;
			}
			Certificate previous = store.getCertificate(alias);
			store.deleteEntry(alias);
			validatingTrustManager = null;
			if (!save(type)) {
				store.setCertificateEntry(alias, previous);
				return false;
			}
		} catch (KeyStoreException e) {
			log.error("Failed to remove certificate " + alias + " from the " + type + " truststore", e);
			return false;
		}
		log.info("Removed certificate " + alias + " from the " + type + " truststore");
		return true;
	}

	/**
	 * @return the trusted certificates of all truststores; empty under the trust-all policy
	 */
	public synchronized List<CertificateHolder> getCertificates() {
		List<CertificateHolder> certificates = new ArrayList<CertificateHolder>();
		if (isTrustAll) {
			return certificates;
		}
		// Walks GLOBAL, PRIVATE and TMP in enum order. A store that fails to list is logged and
		// skipped, so the result may be partial rather than an error. Each holder's type is the
		// constant name, for example "PRIVATE".
		for (MsmsCertificateAlias.CERTIFICATE_TYPE type : MsmsCertificateAlias.CERTIFICATE_TYPE.values()) {
			KeyStore store = getStore(type);
			try {
				for (String alias : Collections.list(store.aliases())) {
					if (store.isCertificateEntry(alias)) {
						certificates.add(new CertificateHolder(type.name(), alias, store.getCertificate(alias)));
					}
				}
			} catch (KeyStoreException e) {
				log.error("Failed to list the " + type + " truststore", e);
			}
		}
		return certificates;
	}

	private KeyStore getStore(MsmsCertificateAlias.CERTIFICATE_TYPE type) {
		// Any type other than GLOBAL or PRIVATE selects the temporary store; a null type throws
		// NullPointerException from the switch.
		switch (type) {
		case GLOBAL:
			return globalStore;
		case PRIVATE:
			return privateStore;
		default:
			return tmpStore;
		}
	}

	private boolean save(MsmsCertificateAlias.CERTIFICATE_TYPE type) {
		try {
			switch (type) {
			case GLOBAL:
				saveStore(globalStore, globalStorePath, globalStorePwd);
				break;
			case PRIVATE:
				saveStore(privateStore, privateStorePath, privateStorePwd);
				break;
			// TMP writes nothing and reports success, which is why TMP edits never roll back.
			default:
				break;
			}
			return true;
		} catch (IOException | GeneralSecurityException e) {
			log.error("Failed to write the " + type + " truststore", e);
			return false;
		}
	}

	/**
	 * Reads each certificate file directly in the folder, not in subfolders. Each certificate not
	 * already in the private store is added under an alias taken from the file name. The store is
	 * written once at the end, and only if something was added.
	 */
	private void addPredefinedCertificates(String folder) throws IOException, GeneralSecurityException {
		// listFiles returns null for a missing path or a non-directory, so both count as no
		// folder.
		File[] files = folder == null ? null : new File(folder).listFiles();
		if (files == null) {
			log.info("No predefined certificates folder: " + folder);
			return;
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		boolean isChanged = false;
		for (File file : files) {
			String name = file.getName();
			String alias = getCertificateFileAlias(name);
			if (!file.isFile() || alias == null) {
				continue;
			}
			Collection<? extends Certificate> certificates;
			try (InputStream in = new FileInputStream(file)) {
				// An X.509 factory reads PEM or DER and may return several certificates from one
				// file.
				certificates = factory.generateCertificates(in);
			} catch (CertificateException e) {
				log.warn("Skip predefined certificate file " + file + ": " + e.getMessage());
				continue;
			}
			// The position in the file decides the alias: three certificates in a.pem get a, a-1
			// and a-2. Certificates already present still advance the count, so if the first is
			// skipped, the second still gets a-1.
			int i = 0;
			for (Certificate certificate : certificates) {
				// Presence is checked by certificate, not by alias, so restarts add no duplicates.
				// An entry with the same alias but another certificate is overwritten.
				if (privateStore.getCertificateAlias(certificate) == null) {
					privateStore.setCertificateEntry(alias + (i == 0 ? "" : "-" + i), certificate);
					log.info("Added predefined certificate " + alias + " from " + file);
					isChanged = true;
				}
				i++;
			}
		}
		if (isChanged) {
			saveStore(privateStore, privateStorePath, privateStorePwd);
		}
	}

	/**
	 * "Root.CRT" gives "Root", keeping the name's original case. ".pem" alone gives null because
	 * the name must be longer than the suffix, and "x.txt" gives null.
	 */
	private static String getCertificateFileAlias(String fileName) {
		String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
		for (String suffix : CERTIFICATE_FILE_SUFFIXES) {
			if (lowerCaseName.endsWith(suffix) && lowerCaseName.length() > suffix.length()) {
				return fileName.substring(0, fileName.length() - suffix.length());
			}
		}
		return null;
	}

	private static KeyStore createStore() throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
		// Loading from null initialises an empty store; a KeyStore cannot be used before it is
		// loaded.
		store.load(null, null);
		return store;
	}

	/**
	 * @return null if the file does not exist
	 */
	private static KeyStore loadStore(String path, char[] password) throws IOException, GeneralSecurityException {
		File file = new File(path);
		// Only a missing or non-regular file gives null; a wrong password or bad content throws
		// instead.
		if (!file.isFile()) {
			return null;
		}
		KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		return store;
	}

	private static void saveStore(KeyStore store, String path, char[] password) throws IOException,
			GeneralSecurityException {
		File file = new File(path);
		// Creates missing parent folders first; a bare file name has no parent and is written
		// relative to the working directory.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password);
		}
	}

	/**
	 * Copies every trusted certificate of the three stores into one fresh store and builds the
	 * platform default trust manager from it. The result is cached until a store change sets it to
	 * null. Any failure becomes a CertificateException, which fails the handshake that asked.
	 */
	private synchronized X509TrustManager getValidatingTrustManager() throws CertificateException {
		if (validatingTrustManager == null) {
			try {
				KeyStore trusted = createStore();
				int i = 0;
				for (KeyStore store : new KeyStore[] { globalStore, privateStore, tmpStore }) {
					for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
						String alias = aliases.nextElement();
						if (store.isCertificateEntry(alias)) {
							// Aliases are renumbered because one alias may occur in several stores
							// and would otherwise overwrite. With two global and one private
							// certificate, the entries become 0, 1 and 2.
							trusted.setCertificateEntry(Integer.toString(i++), store.getCertificate(alias));
						}
					}
				}
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(trusted);
				// If the factory returns several X509 trust managers, the last one wins.
				for (TrustManager trustManager : factory.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager) {
						validatingTrustManager = (X509TrustManager) trustManager;
					}
				}
			} catch (IOException | GeneralSecurityException e) {
				throw new CertificateException("Failed to build the trusted certificates", e);
			}
			// Reached when no X509 trust manager was offered; the cache stays null, so the next
			// call tries again.
			if (validatingTrustManager == null) {
				throw new CertificateException("No X509 trust manager");
			}
		}
		return validatingTrustManager;
	}

	/**
	 * @return true if the certificate is in the private truststore or was accepted once
	 */
	private synchronized boolean isAccepted(X509Certificate certificate) {
		// Looks up only the leaf certificate, by exact match. GLOBAL is not consulted here, so a
		// leaf that is only in the global store must still pass chain validation. A lookup error
		// counts as not accepted, which leaves the decision to chain validation.
		try {
			return privateStore.getCertificateAlias(certificate) != null
					|| tmpStore.getCertificateAlias(certificate) != null;
		} catch (KeyStoreException e) {
			log.error("Failed to look up certificate", e);
			return false;
		}
	}

	/**
	 * The only trust manager of the installed context. Each check reads the policy and the outer
	 * manager's stores at call time, so store changes apply at the next handshake without
	 * reinstalling the context.
	 */
	private class MsmsTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!isTrustAll) {
				// Client chains get no shortcut: under validation they must chain to a stored
				// certificate.
				getValidatingTrustManager().checkClientTrusted(chain, authType);
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (isTrustAll) {
				return;
			}
			// A leaf held in PRIVATE or TMP is trusted as it is, with no chain checks. A null or
			// empty chain goes to the delegate, which throws IllegalArgumentException.
			if (chain != null && chain.length > 0 && isAccepted(chain[0])) {
				return;
			}
			getValidatingTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			if (isTrustAll) {
				return new X509Certificate[0];
			}
			try {
				// This method cannot throw, so a build failure is logged and yields an empty
				// issuer list.
				return getValidatingTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				log.error("Failed to get accepted issuers", e);
				return new X509Certificate[0];
			}
		}
	}
}
