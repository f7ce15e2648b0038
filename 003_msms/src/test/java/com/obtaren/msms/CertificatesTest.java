package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.ssl.CertificateHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StorageSystemStandIn;

public class CertificatesTest {

	/**
	 * Password for both the PKCS12 store and its key.
	 */
	private static final String STORE_PASSWORD = "changeit";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RemoteMishmash mishmash;
	private SSLContext previousContext;
	private SSLSocketFactory previousHttpsFactory;
	private SSLServerSocket tlsServer;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		// initSSLSocketFactory sets up the certificate-validation policy
		MSMSConf.getConf().setProperty("msms_ssl.is_trust_all", "false");
		// Saved so tearDown can undo what initSSLSocketFactory installs, which keeps later tests
		// on the old defaults.
		previousContext = SSLContext.getDefault();
		previousHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	@After
	public void tearDown() throws Exception {
		if (tlsServer != null) {
			// Closing the server socket also ends the acceptor loop, whose pending accept then
			// throws.
			tlsServer.close();
		}
		SSLContext.setDefault(previousContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousHttpsFactory);
	}

	@Test
	public void importedCertificateIsTrustedListedAndRemoved() throws Exception {
		IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
		KeyStore p12 = keytoolPkcs12("CN=storage.test");
		startTlsServer(p12);
		// PEM text of the generated certificate, Base64 MIME lines between the standard markers,
		// as importCertificates takes it.
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(p12.getCertificate("storage").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";

		assertTrue(MishmashRmiServer.initSSLSocketFactory());
		// The self-signed certificate chains to nothing trusted, so the handshake fails.
		assertFalse(handshakeSucceeds());

		// isListed later checks only PRIVATE entries, so the import is expected to land in the
		// private truststore.
		assertTrue(mishmash.importCertificates(admin, "storage-test", pem));
		assertTrue(handshakeSucceeds());
		// the private truststore is read again, as after a restart
		assertTrue(MishmashRmiServer.initSSLSocketFactory());
		assertTrue(isListed(mishmash.getCertificates(admin), "storage-test"));
		assertTrue(handshakeSucceeds());

		assertTrue(mishmash.removeCertificate(admin, "storage-test", false));
		assertFalse(isListed(mishmash.getCertificates(admin), "storage-test"));
		assertFalse(handshakeSucceeds());
	}

	@Test
	public void systemWithAnUntrustedCertificateLoadsOnceItIsAccepted() throws Exception {
		IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
		assertTrue(MishmashRmiServer.initSSLSocketFactory());
		StorageSystemStandIn standIn = TestServer.startStandIn(data -> data);
		String systemId = mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort());
		try {
			List<CertificateErrorHolder.CertificateError> problems = mishmash.getSystemCertificateError(admin, systemId);
			assertEquals(1, problems.size());
			assertEquals(problems, mishmash.getAllCertificatesProblems(admin).get(systemId));
			assertNull(connectedSystem());

			// Accepts the first certificate of the reported chain under the alias standin. The
			// system then loads asynchronously, hence the polling for up to 30 seconds.
			assertTrue(mishmash.acceptCertificate(admin, problems.get(0).getCertificates()[0], "standin", true));
			long end = System.currentTimeMillis() + 30000;
			while (connectedSystem() == null) {
				assertTrue("system not loaded", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			// Read again from the connected system, so the checks and the cleanup use the id it
			// now has.
			systemId = connectedSystem();
			assertNull(mishmash.getSystemCertificateError(admin, systemId));
		} finally {
			mishmash.removeMachineByIdFromMonitor(admin, systemId);
			standIn.stop();
		}
	}

	/**
	 * Returns the id of the first connected managed system, or null when none is connected.
	 */
	private String connectedSystem() throws Exception {
		for (SystemIdentifier system : mishmash.getAllManagedSystems(new UserAuthData("admin", "adminadmin"))) {
			if (system.isConnected()) {
				return system.getMachineId();
			}
		}
		return null;
	}

	/**
	 * Runs the JDK's keytool to create an RSA 2048 key pair with a 30-day self-signed certificate
	 * under the alias storage, then loads the PKCS12 file. inheritIO sends keytool's output to
	 * this process's console.
	 */
	private KeyStore keytoolPkcs12(String dname) throws Exception {
		File file = new File(tmp.getRoot(), "storage.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "storage", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", dname,
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass",
				STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			fail("keytool failed");
		}
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keystore.load(in, STORE_PASSWORD.toCharArray());
		}
		return keystore;
	}

	/**
	 * Serves TLS on a free port, chosen by passing 0, using the given key. The daemon acceptor
	 * only completes each handshake and closes the connection, and it does not keep the JVM alive.
	 */
	private void startTlsServer(KeyStore keystore) throws Exception {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keystore, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tlsServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
		Thread acceptor = new Thread("tls-test-server") {
			@Override
			public void run() {
				while (!tlsServer.isClosed()) {
					try (SSLSocket socket = (SSLSocket) tlsServer.accept()) {
						socket.startHandshake();
					} catch (Exception e) {
						// refused handshake or server closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** connects with the default SSL context, as the server's connections to the systems do */
	private boolean handshakeSucceeds() throws Exception {
		try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1",
				tlsServer.getLocalPort())) {
			// The read timeout makes a stalled handshake end rather than hang. A timeout is not an
			// SSLException, so it propagates and fails the test.
			socket.setSoTimeout(5000);
			socket.startHandshake();
			return true;
		} catch (SSLException e) {
			return false;
		}
	}

	/**
	 * Matches only PRIVATE entries with exactly this alias.
	 */
	private static boolean isListed(List<CertificateHolder> certificates, String alias) {
		for (CertificateHolder holder : certificates) {
			if ("PRIVATE".equals(holder.getType()) && alias.equals(holder.getAlias())) {
				return true;
			}
		}
		return false;
	}
}
