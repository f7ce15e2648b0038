/*
 * Drives the server's RMI interface end to end: setUp gets the server from TestServer and starts
 * its registry on a port chosen once per JVM run, and each test connects MsmsProxy clients to it.
 * The tests add and query a StorageSystemStandIn, check auditing of a refused remove-all, suspend
 * systems, import certificates from a generated keystore, and take the RMI objects away and back
 * to check that the retrying client reconnects. Every proxy created is recorded so tearDown can
 * stop it, after removing the system a test added.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.audit.Audit;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.ssl.CertificateHolder;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The server's RMI registry, started in-process on a free port, called through the client-side
 * proxy with the stand-in storage system behind the server.
 */
public class RmiServerTest {

	private static final long TIMEOUT_MS = 30000;
	private static final String ACCESS_CODE = "adminadmin";
	/**
	 * The registry names takeServerAway unbinds; each must be bound at that moment, or the
	 * registry's unbind throws NotBoundException.
	 */
	private static final String[] RMI_NAMES = { "MsmsAdministration", "SystemsManagement", "CompatibilityAuth", "MSMSKeepAlive", "MSMS_DEBUG" };

	/**
	 * Picked on the first startRmi and kept for every later start, so clients made earlier still
	 * point at the registry after it is started again.
	 */
	private static int registryPort = 0;

	private MishmashRmiServer server;
	/**
	 * Every proxy a test makes, stopped and cleared in tearDown.
	 */
	private final List<MsmsProxy> proxies = new ArrayList<MsmsProxy>();
	private StorageSystemStandIn standIn;
	private String systemId;

	@Before
	public void setUp() throws Exception {
		TestServer.use();
		server = TestServer.rmiServer();
		// a disconnected proxy tries again at its next call
		MSMSConf.getConf().setProperty("proxy_reconnect_interval", "0");
		// Returns at once if the server is already up from an earlier test.
		startRmi(server);
	}

	@After
	public void tearDown() throws Exception {
		if (systemId != null) {
			// Uses the first proxy made; a test that sets systemId must have made one first.
			proxies.get(0).removeMachineByIdFromMonitor(systemId);
		}
		if (standIn != null) {
			standIn.stop();
		}
		for (MsmsProxy proxy : proxies) {
			proxy.stopMonitorAndClear();
		}
	}

	@Test
	public void standInIsAddedReadAndCommandedThroughTheRegistry() throws Exception {
		standIn = TestServer.startStandIn(data -> data);
		MsmsProxy proxy = newProxy();
		assertTrue(proxy.isOnline());
		// The access code is checked before robot credentials are set and a system is added.
		assertTrue(proxy.authenticateManagerAccessCode(ACCESS_CODE));
		proxy.setServerRobotCredentials("admin", "adminadmin", null, ACCESS_CODE);

		systemId = proxy.addMachineByAddressToMonitor("127.0.0.1:" + standIn.getPort());
		assertNotNull(systemId);
		waitUntilConnected(proxy, systemId);
		assertNotNull(proxy.getSystemsMonitoringStates(Collections.singletonList(systemId)).get(systemId));
		// the changes are kept once fetched: the index read afterwards is not outdated
		proxy.waitForChangesGet(systemId);

		MishmashMapResponse volumes = proxy.performCall(systemId, DbObjectTypeEnum.VOLUME);
		assertTrue(volumes.toString(), volumes.isSuccess());
		assertTrue(names(volumes, DbObjectTypeEnum.VOLUME.getDescriptiveName()).contains("vol3"));
		// The change index of this read becomes the starting point of the changes request below.
		long index = Long.parseLong(volumes.getStringByPath("last_change_index"));

		Map<String, String> query = new HashMap<String, String>();
		query.put("_is_query", "true");
		MishmashMapResponse reply = proxy.performCall(systemId, "vol_list", Collections.singletonMap("vol", "vol2"), query);
		assertTrue(reply.toString(), reply.isSuccess());
		assertEquals(Collections.singletonList("vol2"), names(reply, "volume"));
		MishmashMapResponse version = proxy.performCall(systemId, "version_get", Collections.<String, String>emptyMap(), query);
		assertEquals(version.toString(), "11.5.1", version.getStringByPath("system_version"));

		// Asks only for volume changes since the index read above; the reply's index must not go
		// back and must not be flagged as outdated.
		IChangesGetRequest request = new ChangesGetRequest(systemId, index, false, Collections.singletonList(DbObjectTypeEnum.VOLUME));
		MishmashMapResponse changes = proxy.changesGet(Collections.singletonList(request)).get(systemId);
		assertTrue(changes.toString(), changes.isSuccess());
		assertTrue(changes.toString(), Long.parseLong(changes.getStringByPath("last_change_index")) >= index);
		assertEquals(changes.toString(), "false", changes.getStringByPath(MsmsProxy.INDEX_OUTDATED));
	}

	@Test
	public void removingAllSystemsThatIsRefusedIsAuditedAsAFailureOnly() throws Exception {
		final List<String> audited = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Keeps only audit messages that start with the remove-all event id and a bar, so
				// other audit events do not count.
				if (event.getRenderedMessage().startsWith(Audit.REMOVE_ALL.getEventId() + "|")) {
					audited.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// Attached to the audit logger for this call only; the finally block detaches it so it
		// collects nothing in other tests.
		Logger.getLogger("AuditLog").addAppender(appender);
		try {
			newProxy().removeAllSystemsFromMonitor();
			fail("removing all systems is not supported");
		} catch (MsmsException e) {
			// Exactly one remove-all record may be written for the refused call.
			assertEquals(audited.toString(), 1, audited.size());
		} finally {
			Logger.getLogger("AuditLog").removeAppender(appender);
		}
	}

	@Test
	public void suspendAllSuspendsEverySystemThoughOneWasSuspendedBefore() throws Exception {
		standIn = TestServer.startStandIn(data -> data);
		// The second StorageSystemStandIn's data has its two identifying strings replaced so the
		// server sees a different system.
		StorageSystemStandIn second = TestServer.startStandIn(data -> data.replace("7800001", "7800002").replace("standin-1", "standin-2"));
		MsmsProxy proxy = newProxy();
		assertTrue(proxy.authenticateManagerAccessCode(ACCESS_CODE));
		systemId = proxy.addMachineByAddressToMonitor("127.0.0.1:" + standIn.getPort());
		String secondId = proxy.addMachineByAddressToMonitor("127.0.0.1:" + second.getPort());
		try {
			TestServer.waitUntilLoaded(systemId, secondId);
			RemoteMishmash mishmash = TestServer.use();
			// The ids come from the manager itself, and the first is suspended beforehand so
			// suspend-all meets one system already suspended.
			List<String> ids = mishmash.monitor.getManagerInstance().getSystemsIds(null);
			assertTrue(proxy.suspendMachineByIdFromMonitor(ids.get(0)));

			proxy.suspendAllSystemsFromMonitor();

			for (String id : ids) {
				assertEquals(id, MonitoringState.State.SUSPENDED, mishmash.monitor.getSystem(id).getState());
			}
		} finally {
			// The second system is cleaned up here; the first is removed in tearDown through
			// systemId.
			proxy.removeMachineByIdFromMonitor(secondId);
			second.stop();
		}
	}

	@Test
	public void keyStoreCertificatesAreImportedThroughTheProxy() throws Exception {
		MsmsProxy proxy = newProxy();
		assertTrue(proxy.authenticateManagerAccessCode(ACCESS_CODE));
		File store = new File(TestServer.home(), "two-certificates.jks");
		// keytool writes one RSA key pair per alias into the same JKS file, so the store holds two
		// private entries; a non-zero exit fails the test.
		for (String alias : new String[] { "first-cert", "second-cert" }) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
					"-keyalg", "RSA", "-dname", "CN=" + alias, "-storetype", "JKS", "-keystore", store.getPath(), "-storepass",
					"changeit", "-keypass", "changeit").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// the certificate-validation policy, which has a private truststore
		MSMSConf.getConf().setProperty("msms_ssl.is_trust_all", "false");
		assertTrue(MishmashRmiServer.initSSLSocketFactory());
		try {
			try {
				// With the wrong store password the import must throw and leave the first entry
				// out of the truststore.
				proxy.importCertificates(store.getPath(), "wrong");
				fail("the store password is wrong");
			} catch (MsmsException e) {
				assertFalse(privateAliases(proxy.getCertificates()).contains("first-cert"));
			}

			assertTrue(proxy.importCertificates(store.getPath(), "changeit"));
			assertTrue(privateAliases(proxy.getCertificates()).containsAll(Arrays.asList("first-cert", "second-cert")));
		} finally {
			// Restores the trust-all setting and rebuilds the socket factory, whether or not the
			// checks passed.
			MSMSConf.getConf().setProperty("msms_ssl.is_trust_all", "true");
			MishmashRmiServer.initSSLSocketFactory();
		}
	}

	/**
	 * Aliases of the holders whose type is PRIVATE, in the order given.
	 */
	private static List<String> privateAliases(List<CertificateHolder> certificates) {
		List<String> aliases = new ArrayList<String>();
		for (CertificateHolder holder : certificates) {
			if ("PRIVATE".equals(holder.getType())) {
				aliases.add(holder.getAlias());
			}
		}
		return aliases;
	}

	@Test
	public void retryDecoratorReconnectsAfterTheServerWasAway() throws Exception {
		// The factory's client is the retrying decorator; its inner proxy is recorded so tearDown
		// stops it.
		RetryMsmsProxyDecorator client = (RetryMsmsProxyDecorator) MishmashProxyFactory.createSystemsManagementProxy("admin", "adminadmin",
				"127.0.0.1:" + registryPort);
		proxies.add(client.getMsmsProxyForTesting());
		final AtomicInteger reconnecting = new AtomicInteger();
		final AtomicInteger reconnected = new AtomicInteger();
		// Counts how often the client reports losing and regaining the server.
		client.setResilientListener(new IResilientSystemsManagementListener() {
			@Override
			public void reconnectingToServer() {
				reconnecting.incrementAndGet();
			}

			@Override
			public void serverReconnected() {
				reconnected.incrementAndGet();
			}
		});
		assertEquals(Mishmash.getMishmashVersion(), client.getServerVersion());

		takeServerAway(server);
		// Two failing calls in a row: each must report the server unavailable rather than busy,
		// yet the reconnecting event fires only once for both.
		for (int call = 0; call < 2; call++) {
			try {
				client.getServerVersion();
				fail("the server is away");
			} catch (RemoteServerUnavailableException e) {
				assertFalse(e instanceof RemoteServerBusyException);
			}
		}
		assertFalse(client.isOnline());
		assertEquals(1, reconnecting.get());

		// The registry comes back on the same port; the next call succeeds at once because setUp
		// set the reconnect interval to zero, and the reconnection is reported once.
		startRmi(server);
		assertTrue(client.getServerTime() > 0);
		assertTrue(client.isOnline());
		assertEquals(1, reconnected.get());
	}

	private MsmsProxy newProxy() {
		MsmsProxy proxy = new MsmsProxy("admin", "adminadmin", "127.0.0.1:" + registryPort);
		proxies.add(proxy);
		return proxy;
	}

	/**
	 * Collects the name field of each entry in the list under listName; the reply must hold a
	 * collection there, and a missing name shows as the string null.
	 */
	private static List<String> names(MishmashMapResponse response, String listName) {
		List<String> names = new ArrayList<String>();
		IMsmsParameterValue list = response.get(listName);
		assertTrue(response.toString(), list instanceof MsmsCollectionValue);
		for (Map<String, IMsmsParameterValue> object : (MsmsCollectionValue) list) {
			names.add(String.valueOf(object.get("name")));
		}
		return names;
	}

	/**
	 * Polls the managed systems every 100 ms until the one with this id reports connected, failing
	 * once TIMEOUT_MS has passed.
	 */
	private static void waitUntilConnected(MsmsProxy proxy, String systemId) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			for (SystemIdentifier system : proxy.getAllManagedSystems()) {
				if (systemId.equals(system.getMachineId()) && system.isConnected()) {
					return;
				}
			}
			assertTrue("system not connected: " + systemId, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * Static and synchronized so tests never start the registry twice at once; the port is found
	 * by opening a socket on port 0 and reading the port it got.
	 */
	private static synchronized void startRmi(final MishmashRmiServer server) throws Exception {
		if (server.isUp()) {
			return;
		}
		if (registryPort == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				registryPort = socket.getLocalPort();
			}
		}
		// The server runs in a daemon thread so it does not keep the JVM alive, and the method
		// returns only once the server reports it has started.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				server.runRmiServer(registryPort);
			}
		}, "rmi-server-test");
		thread.setDaemon(true);
		thread.start();
		assertTrue(server.waitForRmiServerToStart(TIMEOUT_MS));
	}

	/** Takes the server objects off RMI without stopping the monitor (the server shared by all tests). */
	private static synchronized void takeServerAway(MishmashRmiServer server) throws Exception {
		// Forced unexport drops the objects even if calls are in progress; then the names are
		// unbound.
		for (Remote exported : new Remote[] { server.admin, server.manager, server.comp, server.keepAlive, server.getMishmash() }) {
			UnicastRemoteObject.unexportObject(exported, true);
		}
		for (String name : RMI_NAMES) {
			MishmashRmiServer.registry.unbind(name);
		}
		// isUp is cleared under the server's lock and waiters are woken, so the next startRmi sees
		// the server down and starts it again.
		synchronized (server) {
			server.isUp = false;
			server.notifyAll();
		}
	}
}
