package com.obtaren.msms;

import com.obtaren.core.state.IUserCredentialsProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Test fixture, not a test: the server objects as MishmashRmiServer.initServer makes them, started
 * once per test JVM in a temporary server home (trust-all certificate policy, as its settings say;
 * Mishmash.main sets the policy up before initServer). use() points msms.server.home at that home,
 * release() puts back the value the property had before.
 */
final class TestServer {

	static final String HOME_PROPERTY = "msms.server.home";

	private static File home;
	private static RemoteMishmash mishmash;
	private static MishmashRmiServer server;
	private static String previousHome;

	private TestServer() {
	}

	static synchronized RemoteMishmash use() throws Exception {
		previousHome = System.getProperty(HOME_PROPERTY);
		if (home == null) {
			home = Files.createTempDirectory("msms-home").toFile();
			new File(home, "conf").mkdirs();
			// the stand-in systems have self-signed keys
			Files.write(new File(home, "conf/msms.properties").toPath(), "msms_ssl.is_trust_all=true\n".getBytes("UTF-8"));
			new File(home, "data").mkdirs();
			// a server home holds bin/version.properties (see the README), read for the db schema version
			new File(home, "bin").mkdirs();
			try (InputStream in = TestServer.class.getResourceAsStream("/bin/version.properties")) {
				Files.copy(in, new File(home, "bin/version.properties").toPath());
			}
		}
		System.setProperty(HOME_PROPERTY, home.getPath());
		if (mishmash == null) {
			MishmashRmiServer.initSSLSocketFactory();
			server = new MishmashRmiServer();
			server.initServer(false);
			mishmash = (RemoteMishmash) server.getMishmash();
		}
		return mishmash;
	}

	static synchronized void release() {
		if (previousHome == null) {
			System.clearProperty(HOME_PROPERTY);
		} else {
			System.setProperty(HOME_PROPERTY, previousHome);
		}
	}

	/** The server object that made the mishmash of use(); its RMI part is not started. */
	static synchronized MishmashRmiServer rmiServer() {
		return server;
	}

	static synchronized File home() {
		return home;
	}

	static IUserCredentialsProvider credentials(final String accessCode) {
		return new IUserCredentialsProvider() {
			@Override
			public String getUsername() {
				return "admin";
			}

			@Override
			public String getPassword() {
				return "";
			}

			@Override
			public String getAccessCode() {
				return accessCode;
			}
		};
	}
}
