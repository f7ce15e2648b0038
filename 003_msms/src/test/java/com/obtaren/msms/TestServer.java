/*
 * Keeps one server per JVM in static fields, created lazily by use(). The first call builds a
 * temporary installation root, whose server/ home gets conf, data and bin folders, and registers a
 * shutdown hook that deletes the root. Every later call only points the home property there again
 * and resets the robot credentials. The other helpers return a credentials provider, start a
 * StorageSystemStandIn from edited default data, and wait for systems to be loaded. Accessors of
 * the shared fields are synchronized on the class.
 */
package com.obtaren.msms;

import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Scanner;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.StorageSystemStandIn;

/**
 * Test fixture, not a test: the server objects as MishmashRmiServer.initServer makes them, started
 * once per test JVM in a temporary server home (trust-all certificate policy, as its settings say;
 * Mishmash.main sets the policy up before initServer). use() points msms.server.home at that home
 * for good (each test class runs in a JVM of its own, and the server's threads keep saving there)
 * and makes admin the server's robot user, which reads the systems.
 */
final class TestServer {

	static final String HOME_PROPERTY = "msms.server.home";
	private static final long TIMEOUT_MS = 30000;

	/**
	 * Null until the first use(); every test class reaches the server home through this field.
	 */
	private static File home;
	private static RemoteMishmash mishmash;
	private static MishmashRmiServer server;

	private TestServer() {
	}

	static synchronized RemoteMishmash use() throws Exception {
		if (home == null) {
			// the home is the folder "server" of an installation root, which holds server/logs and upgrade_logs
			final Path root = Files.createTempDirectory("msms");
			home = new File(root.toFile(), "server");
			// removed when the test JVM ends, after the server's last writes
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Stream<Path> paths = Files.walk(root)) {
					// Paths are deleted in reverse order so files go before their folders, because
					// File.delete does not remove a folder that still has contents.
					paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				} catch (IOException e) {
					// left to the system's temporary files cleanup
				}
			}));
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
		// Set on every call, not only the first one.
		System.setProperty(HOME_PROPERTY, home.getPath());
		if (mishmash == null) {
			// The socket factory is built before initServer, from the conf/msms.properties written
			// above.
			MishmashRmiServer.initSSLSocketFactory();
			server = new MishmashRmiServer();
			server.initServer(false);
			mishmash = (RemoteMishmash) server.getMishmash();
		}
		// Called on every use(), so robot credentials that an earlier test changed do not carry
		// over.
		mishmash.setServerRobotCredentials(credentials("adminadmin"), null, null, "admin", "adminadmin");
		return mishmash;
	}

	/** The server object that made the mishmash of use(); its RMI part is not started. */
	static synchronized MishmashRmiServer rmiServer() {
		return server;
	}

	static synchronized File home() {
		return home;
	}

	/**
	 * Each call returns a new provider with user admin, an empty password and the given access
	 * code.
	 */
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

	/** A stand-in on a free port whose data is its default data file changed by edit. */
	static StorageSystemStandIn startStandIn(UnaryOperator<String> edit) throws Exception {
		String data;
		try (InputStream in = StorageSystemStandIn.class.getResourceAsStream(StorageSystemStandIn.DEFAULT_DATA_RESOURCE);
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// With the "\\A" delimiter the whole stream is read as one token; next() throws if the
			// resource is empty.
			data = scanner.useDelimiter("\\A").next();
		}
		// The data file lives in the server home, so the shutdown hook deletes it too.
		File file = File.createTempFile("standin", ".xml", home);
		Files.write(file.toPath(), edit.apply(data).getBytes("UTF-8"));
		StorageSystemStandIn standIn = new StorageSystemStandIn(file.getPath());
		standIn.start(0);
		return standIn;
	}

	/** Waits until the server has loaded each of the systems. */
	static void waitUntilLoaded(String... systemIds) throws Exception {
		// One deadline covers all the ids together: 30 seconds in total, not 30 seconds for each
		// system.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		for (String systemId : systemIds) {
			while (true) {
				SystemState system = mishmash.monitor.getSystem(systemId);
				if (system != null && system.isLoaded()) {
					break;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("system not loaded: " + systemId);
				}
				Thread.sleep(100);
			}
		}
	}
}
