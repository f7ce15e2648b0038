/*
 * Before each test, points the server's robot credentials at an account the StorageSystemStandIn
 * does not have yet, starts a fresh StorageSystemStandIn and adds it, so the system begins
 * unauthorized. The test then adds the robot user with the system's admin user and
 * re-authenticates. Next it designates the robot once the system is known by its machine id, and
 * changes the robot's password, checking logins after each step. tearDown removes whatever id
 * systemIds holds at the end.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.engine.UserAuthData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The server's robot account on the storage systems: added, designated and updated through the
 * server with the system's admin user, against a stand-in system.
 */
public class SystemsAccountUsersTest {

	private RemoteMishmash mishmash;
	private final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	private final UserAuthData user = new UserAuthData("admin", "adminadmin");
	private StorageSystemStandIn standIn;
	/**
	 * A one-element list, passed as-is to the account calls; the test replaces it when the
	 * system's id changes.
	 */
	private List<String> systemIds;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		user.setAccessCode("adminadmin");
		// the robot account does not exist on the system yet: the system is not authorized
		mishmash.setServerRobotCredentials(admin, null, null, "msm_robot", "robot-pw1");
		standIn = TestServer.startStandIn(data -> data);
		systemIds = Collections.singletonList(mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		mishmash.removeMachineByIdFromMonitor(admin, systemIds.get(0));
		standIn.stop();
	}

	@Test
	public void robotAccountIsAddedDesignatedAndItsPasswordUpdated() throws Exception {
		// The add call creates msm_robot with the password currently set as the robot credentials.
		MishmashMapResponse added = reply(mishmash.performAddSystemsAccountUser("add", systemIds, "admin", "adminadmin", true, user));
		assertTrue(added.toString(), added.isSuccess());
		assertTrue(canLogIn("robot-pw1"));

		// loaded as the robot, the system tells that the robot is not its designated user; it is
		// known by its machine id (name:serial:type:model of the stand-in's data) from then on
		mishmash.reauthNotAuthorizedSystems(admin);
		// From here on tearDown and reply use the machine id, so the system removed and the reply
		// read are those under the new id.
		systemIds = Collections.singletonList("standin-1:7800001:2810:214");
		TestServer.waitUntilLoaded(systemIds.get(0));
		MishmashMapResponse designated = reply(mishmash.performDesignateSystemsAccountUser("designate", systemIds, "admin", "adminadmin", true, user));
		assertTrue(designated.toString(), designated.isSuccess());
		// The system's own reply must name msm_robot as its designated user.
		assertTrue(standIn.execute("designate_msm_user_get").contains("\"msm_robot\""));

		mishmash.setServerRobotCredentials(admin, null, null, "msm_robot", "robot-pw2");
		// After the robot credentials change, the update call must push the new password to the
		// system, so the old password no longer logs in.
		MishmashMapResponse updated = reply(mishmash.performUpdateSystemsAccountUser("update", systemIds, "admin", "adminadmin", true, user));
		assertTrue(updated.toString(), updated.isSuccess());
		assertTrue(canLogIn("robot-pw2"));
		assertFalse(canLogIn("robot-pw1"));
	}

	private MishmashMapResponse reply(MishmashRmiResponse<?> response) {
		// The inner data is a map keyed by system id; this picks the entry for the current first
		// id.
		return (MishmashMapResponse) ((Map<?, ?>) response.getInnerData()).get(systemIds.get(0));
	}

	/** A command of its own on the system with the robot's name and this password. */
	private boolean canLogIn(String password) throws Exception {
		Map<String, String> msmsParams = new HashMap<String, String>();
		msmsParams.put("_username", "msm_robot");
		msmsParams.put("_user_password", password);
		msmsParams.put("_is_query", "true");
		// The command runs as msm_robot with the given password, taken from the MSMS parameters,
		// so success shows whether that login works.
		return mishmash.performCall("login", systemIds.get(0), "version_get", null, msmsParams, user).isSuccess();
	}
}
