/*
 * Starts and stops an RMI server that exposes one shared mishmash instance through five remote
 * objects. A run builds the mishmash once and wraps it in logging and limiting decorators. It then
 * exports each wrapper, with optional TLS, and rebinds the stubs in a registry shared by every
 * instance in the JVM. The isUp flag is guarded by the instance monitor: runRmiServer sets it and
 * notifies waiters, then parks its thread in keepServerUp until shutdown clears the flag and
 * notifies again. Threads elsewhere use the waitFor methods to block on those two transitions.
 */
package com.obtaren.msms;

import com.obtaren.babysitter.IBabysitterKeepAlive;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Pair;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.engine.tasks.distributedSystems.ISharedSystemsHandler;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.IMsmsDebugAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.ssl.SSLCertificatesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * this class will start the server
 * 
 */
public class MishmashRmiServer {
	/**
	 * These limits are read once, when the class loads; a non-numeric property makes
	 * Integer.parseInt throw, and class initialization fails. This one is handed to the manager's
	 * limiting decorator, and the rest are client socket timeouts in milliseconds.
	 */
	private static final int MAX_CONCURRENT_REQUESTS = Integer.parseInt(MSMSConf.getConf().getProperty("maxConcurrentRequests", "300"));
	private static final int SOCKET_SO_TIMEOUT = Integer.parseInt(MSMSConf.getConf().getProperty("socketSoTimeout", "120000"));
	private static final int CONNECT_TIMEOUT = Integer.parseInt(MSMSConf.getConf().getProperty("connectTimeout", "10000"));
	/**
	 * The keep-alive stub gets its own shorter timeouts (defaults 3000 and 5000) instead of the
	 * 120000 and 10000 used by the other stubs.
	 */
	private static final int KEEP_ALIVE_SOCKET_SO_TIMEOUT = Integer.parseInt(MSMSConf.getConf().getProperty("KeepAlivesocketSoTimeout", "3000"));
	private static final int KEEP_ALIVE_CONNECT_TIMEOUT = Integer.parseInt(MSMSConf.getConf().getProperty("KeepAliveconnectTimeout", "5000"));
	
	final static Logger log = Logger.getLogger(MishmashRmiServer.class);

	/**
	 * if true then server is up
	 */
	boolean isUp = false;

	/**
	 * This is static, so the first run in the JVM creates the registry and every later run or
	 * instance reuses it; a later run with another port still binds into this first registry.
	 */
	static Registry registry = null;
	IMsmsAdministrationAuth admin = null;
	ISystemsManagementAuth manager = null;
	ICompatibilityAuth comp = null;
	IBabysitterKeepAlive keepAlive = null;
	/**
	 * When isStubUsingDefaultPorts is false, the exported objects take the consecutive ports after
	 * this one.
	 */
	private int rmiRegitryPort = MSMSConf.getConf().getPropertyAsInt("rmi_registry_port", 1199);
	private boolean isStubUsingDefaultPorts = false;
	private Mishmash mishmash;
	public static String CASSANDRA_CLUSTER = "Cluster";

	public static void configureLogger() {

		String home = MSMSConf.getMsmsServerHome();
		// a home without its own logger configuration logs as configured on the class path
		if (home != null && new File(home + "/conf/mishmash_log4j.xml").isFile()) {
			String loggerResource = home + "/conf/mishmash_log4j.xml";
			System.err.println("Configure logger from file:" + loggerResource);
			DOMConfigurator.configure(loggerResource);
		} else {
			URL url = MishmashRmiServer.class.getResource("/mishmash_log4j_internal.xml");
			System.err.println(url);
			DOMConfigurator.configure(url);
		}
	}

	/**
	 * Builds and initializes the mishmash without exporting anything, so a later runRmiServer
	 * finds mishmash set and skips its own first-run setup. Only IOException is turned into false;
	 * other exceptions propagate.
	 */
	public boolean initServer(boolean isWithCassandra) {
		configureLogger();
		try {
			MsAdminAuthentication instance = MsAdminAuthentication.getInstance();
			instance.init(false);

			mishmash = createRemoteMishmashWithoutCassandra("admin", "adminadmin");
			mishmash.init();
		} catch (IOException e) {
			log.error("Failed to init server", e);
			return false;
		}
		return true;
	}

	private static SSLContext createSSLContextForRMI() throws Exception {

		// The left value is the keystore path, and the right value is the password for both the
		// store and its keys.
		Pair<String, String> keystoreParams = MsAdminAuthentication.getKeystoreAndPassword();

		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(new FileInputStream(keystoreParams.left), keystoreParams.right.toCharArray());

		SSLContext ctx = SSLContext.getInstance("SSL");

		KeyManagerFactory keyMngrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyMngrFactory.init(keystore, keystoreParams.right.toCharArray());
		// Null trust managers and a null random source make JSSE use its defaults; the server side
		// needs only the key manager built from the keystore.
		ctx.init(keyMngrFactory.getKeyManagers(), null, null);

		ctx.getServerSocketFactory();

		return ctx;
	}

	/**
	 * Sets up process-wide client certificate handling, either with trust-all or with validation
	 * against a global truststore plus a private truststore and a folder of predefined
	 * certificates. It returns whatever the chosen SSLCertificatesManager call reports.
	 */
	public static boolean initSSLSocketFactory() {

		boolean isTrustAll = MSMSConf.getConf().getPropertyAsBoolean("msms_ssl.is_trust_all", false);
		boolean isSucceeded = false;
		if (isTrustAll) {
			log.warn("MSMS server starts with trust-all policy.");
			isSucceeded = SSLCertificatesManager.initWithTrustAllPolicy();
		} else { // validation
			String rootcacert = MSMSConf.getConf().getProperty("msms_ssl.global_truststore_path", System.getProperty("java.home") + "/lib/security/cacerts");
			String cacertPwd = MSMSConf.getConf().getProperty("msms_ssl.global_truststore_password", "changeit");
			String msmsHome = MSMSConf.getMsmsServerHome();
			String privateTrusttore = "";
			String defaultPredefinedCertificatesFolder = null;
			// With a server home H, the private truststore is H/data/.truststore and the
			// certificates folder is H/data/; without a home, both fall back to the user's home
			// directory.
			if (msmsHome != null) {
				privateTrusttore = msmsHome + "/data/.truststore";
				defaultPredefinedCertificatesFolder = msmsHome + "/data/";
			} else {
				privateTrusttore = System.getProperty("user.home") + "/" + ".truststore"; // ~/.truststore
				defaultPredefinedCertificatesFolder = System.getProperty("user.home") + "/predefined/";
			}
			String predefinedCertificatesFolder = MSMSConf.getConf().getProperty("msms_ssl.predefined_certificates_folder", defaultPredefinedCertificatesFolder);
			isSucceeded = SSLCertificatesManager.initWithCertificateValidationPolicy(rootcacert, cacertPwd, privateTrusttore, "xivmskeystore", predefinedCertificatesFolder);
		}

		return isSucceeded;
	}

	/**
	 * Exports the decorated services and binds them, then blocks the calling thread until
	 * shutdown. All setup runs under the monitor so that concurrent callers cannot export twice.
	 */
	public void runRmiServer(boolean withCassandra) {
		try {
			synchronized (this) {
				// A second call while the server is up returns at once instead of blocking.
				if (isUp)
					return;

				if (mishmash == null) { // first run
					MsAdminAuthentication instance = MsAdminAuthentication.getInstance();
					instance.init(false);

					mishmash = createRemoteMishmashWithoutCassandra("admin", "adminadmin");

					mishmash.init();
				}

				// Every remote object wraps the same mishmash instance, so all five services share
				// its state.
				admin = new LoggingAdminDecorator(new MishmashAdministration(mishmash));

				// The inner decorator receives the cap, and the logging decorator sees every call
				// before it.
				manager = new LoggingMishmashDecorator(new LimitedMishmashDecorator(mishmash, MAX_CONCURRENT_REQUESTS));
				comp = new LoggingCompatibilityDecorator(new MishmashCompatibility(mishmash));
				keepAlive = new KeepAliveWrapper();

				log.info("Remote mishmash created.");

				IMsmsAdministrationAuth adminStub = null;
				ISystemsManagementAuth managerStub = null;
				ICompatibilityAuth compStub = null;
				IBabysitterKeepAlive keepAliveStub = null;
				IMsmsDebugAuth debugStub = null;

				boolean isRMIOverSSLEnabled = MSMSConf.getConf().getPropertyAsBoolean("is_rmi_over_ssl_enabled", false);
				// port 0 lets RMI pick any free port; otherwise stubs use consecutive ports after the registry
				int startPort = isStubUsingDefaultPorts ? 0 : rmiRegitryPort + 1;
				if (isRMIOverSSLEnabled) {
					SSLContext ctx = createSSLContextForRMI();

					TimeoutSslRMIClientSocketFactory socketFactory = new TimeoutSslRMIClientSocketFactory(SOCKET_SO_TIMEOUT, CONNECT_TIMEOUT);
					String[] enabledProtocols = { "TLSv1.2" };
					// Null cipher suites leave the context's defaults in place, only TLSv1.2 is
					// enabled, and clients are not asked for certificates.
					RMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory(ctx, null, enabledProtocols, false);
					TimeoutSslRMIClientSocketFactory keepAliveSocketFactory = new TimeoutSslRMIClientSocketFactory(KEEP_ALIVE_SOCKET_SO_TIMEOUT, KEEP_ALIVE_CONNECT_TIMEOUT);
					// The port is taken before the increment; with registry port 1199, the admin,
					// manager, compatibility, keep-alive and debug objects export on 1200 to 1204
					// in that order. With startPort 0, every object gets 0 and RMI chooses free
					// ports.
					adminStub = (IMsmsAdministrationAuth) UnicastRemoteObject.exportObject(admin, startPort == 0 ? 0 : startPort++, socketFactory, serverSocketFactory);
					managerStub = (ISystemsManagementAuth) UnicastRemoteObject.exportObject(manager, startPort == 0 ? 0 : startPort++, socketFactory, serverSocketFactory);
					compStub = (ICompatibilityAuth) UnicastRemoteObject.exportObject(comp, startPort == 0 ? 0 : startPort++, socketFactory, serverSocketFactory);
					keepAliveStub = (IBabysitterKeepAlive) UnicastRemoteObject.exportObject(keepAlive, startPort == 0 ? 0 : startPort++, keepAliveSocketFactory, serverSocketFactory);
					// The mishmash itself is exported as the debug service, with no decorator.
					debugStub = (IMsmsDebugAuth) UnicastRemoteObject.exportObject(mishmash, startPort == 0 ? 0 : startPort++, socketFactory, serverSocketFactory);
				} else {
					adminStub = (IMsmsAdministrationAuth) UnicastRemoteObject.exportObject(admin, startPort == 0 ? 0 : startPort++);
					managerStub = (ISystemsManagementAuth) UnicastRemoteObject.exportObject(manager, startPort == 0 ? 0 : startPort++);
					compStub = (ICompatibilityAuth) UnicastRemoteObject.exportObject(comp, startPort == 0 ? 0 : startPort++);
					keepAliveStub = (IBabysitterKeepAlive) UnicastRemoteObject.exportObject(keepAlive, startPort == 0 ? 0 : startPort++);
					debugStub = (IMsmsDebugAuth) UnicastRemoteObject.exportObject(mishmash, startPort == 0 ? 0 : startPort++);
				}

				if (registry == null) {
					registry = LocateRegistry.createRegistry(rmiRegitryPort);
				}

				// rebind replaces any stub left under the same name by an earlier run.
				registry.rebind("MsmsAdministration", adminStub);
				registry.rebind("SystemsManagement", managerStub);
				registry.rebind("CompatibilityAuth", compStub);
				registry.rebind("MSMSKeepAlive", keepAliveStub);
				registry.rebind("MSMS_DEBUG", debugStub);
				log.info("Remote mishmash binded.");
				isUp = true;
				// Wakes threads blocked in waitForRmiServerToStart.
				notifyAll();

			}
			System.out.println("-------------------------------- Server is up --------------------------------");
			// The monitor is released here and taken again inside keepServerUp, so shutdown can
			// run meanwhile.
			keepServerUp();
		} catch (Exception e) {
			log.error("Failed to start server, shutting down...", e);
			// Any failure in setup or while waiting undoes the exports and bindings made so far.
			shutdown();
		}

	}

	public void runRmiServer(int rmiPort, boolean isWithCassandra) {
		this.rmiRegitryPort = rmiPort;
		runRmiServer(isWithCassandra);
	}

	/**
	 * Stubs use RMI-chosen ports here, and only the registry port is fixed.
	 */
	public void runRmiServer(int rmiPort) {
		this.rmiRegitryPort = rmiPort;
		this.isStubUsingDefaultPorts = true;
		runRmiServer();
	}

	public void runRmiServer() {
		runRmiServer(true);
	}

	/**
	 * override this method to make mishmash not to use cassandra.
	 */
	protected RemoteMishmash createRemoteMishmashWithoutCassandra(String username, String password) throws IOException {
		// The anonymous subclass replaces the shared-systems handler with an in-memory set, so
		// addresses last only as long as this object.
		RemoteMishmash mishmash = new RemoteMishmash(username, password) {
			@Override
			protected ISharedSystemsHandler createSharedSystemsHandler() {
				return new ISharedSystemsHandler() {
					// The set merges duplicate addresses, and every add and remove reports true
					// whatever changed.
					private Set<String> addresses = new HashSet<>();

					public boolean remove(List<String> ips) {
						addresses.removeAll(ips);
						return true;
					}

					public List<String> getAllIPs() {
						// Callers get a copy in the set's unspecified order, so changing the
						// returned list leaves the set untouched.
						return new LinkedList<>(addresses);
					}

					public boolean addIPs(List<String> ips) {
						addresses.addAll(ips);
						return true;
					}

					@Override
					public boolean addIP(String ips) {
						addresses.add(ips);
						return true;
					}
				};
			}
		};

		return mishmash;
	}

	/**
	 * Blocks until a notifyAll on this instance, normally the one from shutdown. The notifyAll in
	 * runRmiServer runs before this wait starts, so it cannot end the wait.
	 */
	private void keepServerUp() throws InterruptedException {
		synchronized (this) {
			log.info("***** Remote mishmash running...");
			wait();
		}
		log.info("***** Remote mishmash stopped running...");
	}

	/**
	 * Forces unexport even while calls are in progress, then removes the bindings and stops the
	 * mishmash. The first exception skips the remaining steps.
	 */
	public void shutdown() {
		synchronized (this) {
			log.info("***** Remote mishmash shutting down...");
			try {
				UnicastRemoteObject.unexportObject(admin, true);
				UnicastRemoteObject.unexportObject(manager, true);
				UnicastRemoteObject.unexportObject(comp, true);
				UnicastRemoteObject.unexportObject(keepAlive, true);
				UnicastRemoteObject.unexportObject(mishmash, true);
				registry.unbind("MsmsAdministration");
				registry.unbind("SystemsManagement");
				registry.unbind("CompatibilityAuth");
				registry.unbind("MSMSKeepAlive");
				registry.unbind("MSMS_DEBUG");
				mishmash.stopMonitorAndClear();

			} catch (Exception e1) {
				log.error("Msms Monitor exception:", e1);
			} finally {
				// This runs even after a failure, so waiters always see the server as down and
				// keepServerUp always wakes.
				isUp = false;
				notifyAll();
			}
		}

	}

	/**
	 * Loops on the flag so that a wake-up from an unrelated notifyAll does not end the wait early.
	 * It returns the flag as read under the monitor, so a true result means the stubs are already
	 * bound.
	 */
	public boolean waitForRmiServerToStart(long timeoutInMillis) throws InterruptedException {
		log.info("***** Waiting for remote mishmash to start...");
		long start = System.currentTimeMillis();
		boolean isTimeUp = false;

		boolean isUp;
		synchronized (this) {
			while (!this.isUp && !isTimeUp) {
				wait(timeoutInMillis);
				isTimeUp = (System.currentTimeMillis() - start) >= timeoutInMillis;
				timeoutInMillis -= System.currentTimeMillis() - start;
			}
			isUp = this.isUp;
		}
		return isUp;
	}

	/**
	 * Mirrors waitForRmiServerToStart; true here means the server was still up when the wait
	 * ended.
	 */
	public boolean waitForRmiServerToShutdown(long timeoutInMillis) throws InterruptedException {
		log.info("***** Waiting for remote mishmash to shut down...");
		long start = System.currentTimeMillis();
		boolean isTimeUp = false;

		boolean isUp;
		synchronized (this) {
			while (this.isUp && !isTimeUp) {
				wait(timeoutInMillis);
				isTimeUp = (System.currentTimeMillis() - start) >= timeoutInMillis;
				timeoutInMillis -= System.currentTimeMillis() - start;
			}
			isUp = this.isUp;
		}
		return isUp;
	}

	public boolean isUp() {
		return isUp;
	}

	public Mishmash getMishmash() {
		return mishmash;
	}

	/**
	 * Answers every keep-alive probe with 0; any reply proves the RMI endpoint is reachable.
	 */
	private static class KeepAliveWrapper implements IBabysitterKeepAlive {
		@Override
		public int isAlive() throws RemoteException {
			return 0;
		}
	}

}
