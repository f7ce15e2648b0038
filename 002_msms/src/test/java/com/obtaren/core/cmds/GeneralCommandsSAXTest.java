package com.obtaren.core.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.common.Constants;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.SystemsManager;
import com.obtaren.ssl.SSLCertificatesManager;

import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * A user's category, group and domains are asked of the system (the stand-in) with the user's
 * own credentials.
 */
public class GeneralCommandsSAXTest {

	private StorageSystemStandIn standIn;
	private SystemState system;

	@Before
	public void setUp() throws Exception {
		// the stand-in's key is self-signed
		SSLCertificatesManager.initWithTrustAllPolicy();
		standIn = new StorageSystemStandIn(null);
		standIn.start(0);
		SystemConfigurationState conf = new SystemConfigurationState(new String[] { "127.0.0.1:" + standIn.getPort() });
		system = new SystemThread(conf, "test") {
			protected String getUserPassword() {
				return "adminadmin";
			}

			protected String getUsername() {
				return "admin";
			}

			protected String getAccessCode() {
				return null;
			}

			protected boolean _shouldFailWithSslError() {
				return false;
			}

			protected SystemsManager getSystemsManager() {
				return null;
			}

			protected void doStuffDuringStateUpdateInterval(long interval) {
			}

			protected void handleSystemDeath() {
			}

			protected void refreshSystemStatus() {
			}
		}.getSystem();
	}

	@After
	public void tearDown() {
		system.closeConnections();
		standIn.stop();
	}

	@Test
	public void userOfTheSystemIsAuthorizedWithCategoryGroupAndDomains() throws Exception {
		Map<String, String> result = GeneralCommandsSAX.authenticateUser(system, "alice", "alice-pw");

		assertNull(result.get("error"));
		assertEquals("storageadmin", result.get("category"));
		assertEquals("g1", result.get("user_group"));
		assertEquals("no", result.get("global_domain_access"));
		HashSet<String> domains = new HashSet<String>();
		for (Map.Entry<String, String> e : result.entrySet()) {
			if (e.getKey().endsWith("domain_uid")) {
				domains.add(e.getValue());
			}
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("d1", "d2")), domains);
	}

	@Test
	public void wrongPasswordGivesANotAuthenticatedCode() throws Exception {
		Map<String, String> result = GeneralCommandsSAX.authenticateUser(system, "alice", "wrong");

		assertNull(result.get("category"));
		assertTrue(result.get("error"), Constants.NOT_AUTH_CODES.contains(result.get("error")));
	}
}
