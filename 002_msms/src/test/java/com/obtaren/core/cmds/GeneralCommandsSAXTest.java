/*
 * Runs GeneralCommandsSAX.authenticateUser against a StorageSystemStandIn started on a free port
 * and read as admin. The returned map carries either the user's category, group, global-domain
 * flag and domain uids, or an error code.
 */
package com.obtaren.core.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.common.Constants;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.TestHome;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A user's category, group and domains are asked of the system (the stand-in) with the user's
 * own credentials.
 */
public class GeneralCommandsSAXTest {

	@Rule
	public TestHome home = new TestHome();

	private SystemState system;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the StorageSystemStandIn pick a free port; TestHome stops it and closes the
		// system after each test.
		system = home.newSystem(home.startStandIn(0), "adminadmin");
	}

	@Test
	public void userOfTheSystemIsAuthorizedWithCategoryGroupAndDomains() throws Exception {
		Map<String, String> result = GeneralCommandsSAX.authenticateUser(system, "alice", "alice-pw");

		assertNull(result.get("error"));
		assertEquals("storageadmin", result.get("category"));
		assertEquals("g1", result.get("user_group"));
		assertEquals("no", result.get("global_domain_access"));
		HashSet<String> domains = new HashSet<String>();
		// Domain uids arrive under several keys that all end in domain_uid, so they are collected
		// by suffix and compared as a set, ignoring order.
		for (Map.Entry<String, String> e : result.entrySet()) {
			if (e.getKey().endsWith("domain_uid")) {
				domains.add(e.getValue());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("d1", "d2")), domains);
	}

	@Test
	public void wrongPasswordGivesANotAuthenticatedCode() throws Exception {
		Map<String, String> result = GeneralCommandsSAX.authenticateUser(system, "alice", "wrong");

		assertNull(result.get("category"));
		// The error code doubles as the failure message, so an unexpected code shows in the
		// report.
		assertTrue(result.get("error"), Constants.NOT_AUTH_CODES.contains(result.get("error")));
	}
}
