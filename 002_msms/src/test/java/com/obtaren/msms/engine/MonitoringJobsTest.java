/*
 * Runs one MsmsMonitor for the whole class against a StorageSystemStandIn started for each test.
 * It drives the monitor's operations: add, read objects, follow changes, suspend, resume, rename,
 * remove, restart, refuse a wrong password and raise alerts. Credentials come from overridden
 * getters, and the password is read from a static field that a test may change before it adds a
 * system. Setup restores the password and starts a new StorageSystemStandIn; teardown removes
 * every machine the monitor lists and then stops it. Work in the monitor is asynchronous, so the
 * tests poll every 50 ms up to TIMEOUT.
 */
package com.obtaren.msms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.state.MonitoringState.State;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.TestHome;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The monitor's jobs against the storage-system stand-in: add a system and read its objects, follow
 * its changes, suspend / resume / remove it, refuse a wrong password, raise alerts.
 */
public class MonitoringJobsTest {

	/**
	 * The id the monitor is expected to report for the system at address(); it is compared as a
	 * literal string.
	 */
	private static final String SYSTEM_ID = "standin-1:7800001:2810:214";
	/**
	 * Polling limit in milliseconds for every wait in this class.
	 */
	private static final long TIMEOUT = 20000;

	@ClassRule
	public static TestHome home = new TestHome();

	private static MsmsMonitor monitor;
	/**
	 * Volatile so that a value set by a test is seen by whichever thread calls getPassword.
	 */
	private static volatile String password;

	private StorageSystemStandIn standIn;

	@BeforeClass
	public static void startMonitor() throws Exception {
		monitor = new MsmsMonitor() {
			@Override
			public String getUsername() {
				return "admin";
			}

			@Override
			public String getPassword() {
				return password;
			}

			@Override
			public String getAccessCode() {
				return null;
			}
		};
		// Must run before any test adds a system; stopMonitor in the class teardown undoes it.
		monitor.initMonitor();
	}

	@AfterClass
	public static void stopMonitor() {
		monitor.stopMonitor();
	}

	@Before
	public void setUp() throws Exception {
		// Reset before every test because the wrong-password test changes it.
		password = "adminadmin";
		standIn = home.startStandIn(0);
	}

	@After
	public void tearDown() {
		// Removing every listed machine here means each test starts with no systems left over from
		// an earlier one.
		for (String id : monitor.getMachines()) {
			monitor.removeSystem(id);
		}
		standIn.stop();
	}

	private String address() {
		// The port is read on each call from the StorageSystemStandIn started for the current
		// test.
		return "127.0.0.1:" + standIn.getPort();
	}

	/**
	 * Polls every 50 ms until the state matches or TIMEOUT passes, then asserts, so a timeout
	 * fails showing the expected and actual state. getSystem is called once, so the loop waits on
	 * that same SystemState object to change; an unknown id gives null and a NullPointerException.
	 */
	private static SystemState waitForState(String id, State state) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		SystemState system = monitor.getSystem(id);
		while (system.getState() != state && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(state, system.getState());
		return system;
	}

	private static Map<String, IMsmsParameterValue> object(String id, DbObjectTypeEnum type, String objectId) throws Exception {
		// Rows are keyed by system id + "~" + object id. For example, volume 1002 is found under
		// SYSTEM_ID + "~1002". The result is null when the row is absent.
		return monitor.readObjects(id, type).get(id + "~" + objectId);
	}

	/**
	 * The alert's row, or null when it is not there within TIMEOUT.
	 */
	private static Map<String, IMsmsParameterValue> waitForAlert(String id, String alertId) throws Exception {
		Map<String, IMsmsParameterValue> alert;
		// The assignment in the loop condition re-reads the alert rows on every pass. The loop
		// stops as soon as the row exists or the deadline passes, and the body only sleeps.
		for (long end = System.currentTimeMillis() + TIMEOUT; (alert = object(id, DbObjectTypeEnum.ALERT, alertId)) == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		return alert;
	}

	@Test
	public void addedSystemIsLoadedWithItsVolumes() throws Exception {
		String id = monitor.addSystem(address());

		assertEquals(SYSTEM_ID, id);
		waitForState(id, State.LOADED);
		assertEquals(id, monitor.getMachineIdBySysConfigAddress(address()));
		// The system is expected to start with four volumes, vol2 among them with id 1002.
		assertEquals(4, monitor.readObjects(id, DbObjectTypeEnum.VOLUME).size());
		assertEquals("vol2", object(id, DbObjectTypeEnum.VOLUME, "1002").get("name").getValue());
	}

	@Test
	public void volumeCreatedAndDeletedOnTheSystemReachesTheDbThroughChanges() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
		monitor.waitForChangesGet(id);
		// Taken after a completed changes poll, so index is one past the last change already seen
		// and the query below returns only changes from vol_create onward.
		long index = standIn.getChangeIndex() + 1;

		standIn.execute("vol_create vol=v9 pool=p1 size=34");
		monitor.waitForChangesGet(id);
		// The new volume is expected under id 10000, and it must be readable right after one more
		// changes poll.
		assertEquals("v9", object(id, DbObjectTypeEnum.VOLUME, "10000").get("name").getValue());
		SystemsChanges.SystemChangesResponse changes = (SystemsChanges.SystemChangesResponse) SystemsChanges.instance()
				.getSystemChanges("admin", id, index, null, false);
		// The changes query runs for user "admin" starting at index. Its VOLUME entry must hold
		// exactly the new volume, marked ELEMENT_ADDED.
		assertEquals(Collections.singletonMap("10000", "ELEMENT_ADDED"), changes.getChangedObjects().get("VOLUME"));

		standIn.execute("vol_delete vol=v9");
		monitor.waitForChangesGet(id);
		assertNull(object(id, DbObjectTypeEnum.VOLUME, "10000"));
	}

	@Test
	public void addressAddedAgainLeavesTheSystemListedOnce() throws Exception {
		String id = monitor.addSystem(address());
		SystemState first = waitForState(id, State.LOADED);

		// Adding the same address a second time must replace the first SystemState. The first one
		// becomes removed, and the id is still listed exactly once.
		monitor.addSystem(address());
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!first.isRemoved() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(first.isRemoved());
		assertEquals(Collections.singletonList(id), monitor.getMachines());
	}

	@Test
	public void suspendedSystemIsResumedAndRemoved() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);

		assertTrue(monitor.suspendMachine(id));
		// Checked at once without polling, so suspending must take effect before suspendMachine
		// returns.
		assertEquals(State.SUSPENDED, monitor.getSystem(id).getState());
		assertTrue(monitor.resumeMachine(id));
		waitForState(id, State.LOADED);
		assertTrue(monitor.removeSystem(id));

		// After removal the system, its address mapping and its volume rows must all be gone.
		assertNull(monitor.getSystem(id));
		assertNull(monitor.getMachineIdBySysConfigAddress(address()));
		assertTrue(monitor.readObjects(id, DbObjectTypeEnum.VOLUME).isEmpty());
	}

	@Test
	public void suspendedSystemStaysSuspendedWhenRenamed() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);

		assertTrue(monitor.suspendMachine(id));
		monitor.changeSystemName(id, "renamed");
		assertEquals(State.SUSPENDED, monitor.getSystem(id).getState());
	}

	@Test
	public void removedSystemHasNoDomainAssociations() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
		assertTrue(monitor.removeSystem(id));

		// After removal the counters must still hold VOLUME with 0 for domain "d1", not an empty
		// map.
		assertEquals(Collections.singletonMap(DbObjectTypeEnum.VOLUME, 0),
				monitor.getAssociationsCounters(id, "d1", Collections.singletonList(DbObjectTypeEnum.VOLUME)));
	}

	@Test
	public void restartedMonitorLoadsSystemsAgain() throws Exception {
		// Restarts the shared class-level monitor; later tests and the class teardown use this
		// restarted instance.
		monitor.stopMonitor();
		monitor.initMonitor();

		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
	}

	@Test
	public void wrongPasswordLeavesTheSystemNotAuthorizedAndNotLoaded() throws Exception {
		password = "wrong";
		String id = monitor.addSystem(address());

		// With a wrong password, the id returned is the address string itself, not SYSTEM_ID.
		assertEquals(address(), id);
		SystemState system = waitForState(id, State.PROBLEM);
		assertFalse(system.isUserAuthorized());
		assertEquals("Not authorized", system.getUserDisplayMessageText());
	}

	@Test
	public void failedDiskGivesAnAlertRow() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
		monitor.waitForChangesGet(id);

		standIn.execute("disk_modify disk=1:Disk:2:1 status=Failed");
		monitor.waitForChangesGet(id);

		Map<String, Map<String, IMsmsParameterValue>> alerts = monitor.readObjects(id, DbObjectTypeEnum.ALERT);
		// Exactly one alert row is expected, so loading the system must not have raised any alert
		// of its own.
		assertEquals(1, alerts.size());
		Map<String, IMsmsParameterValue> alert = alerts.values().iterator().next();
		assertEquals("DISK_FAILED", alert.get("code").getValue());
		assertEquals("CRITICAL", alert.get("severity").getValue());
		assertEquals("Disk 1:Disk:2:1 status is Failed", alert.get("description").getValue());
	}

	@Test
	public void fullPoolGivesAUtilizationAlertAndTheSystemStaysLoaded() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
		monitor.waitForChangesGet(id);

		// p1 holds 1013 GB, 17 of them used by snapshots: past the Critical usage threshold (98%)
		standIn.execute("pool_modify pool=p1 used_by_volumes=996");
		monitor.waitForChangesGet(id);

		// raised by the status update that follows the poll
		Map<String, IMsmsParameterValue> alert = waitForAlert(id, "p1POOL_UTILIZATION_ALERT");
		// waitForAlert returns null on timeout, so this assertion is what reports a missing alert.
		// The alert id is the pool name followed by "POOL_UTILIZATION_ALERT".
		assertNotNull(alert);
		assertEquals("CRITICAL", alert.get("severity").getValue());
		assertEquals("Pool p1 volume usage is 100%", alert.get("description").getValue());
		// Raising the alert must leave the system LOADED.
		assertEquals(State.LOADED, monitor.getSystem(id).getState());
	}

	@Test
	public void poolNamedWithADollarGivesAUtilizationAlert() throws Exception {
		String id = monitor.addSystem(address());
		waitForState(id, State.LOADED);
		monitor.waitForChangesGet(id);

		// a dollar sign in a name is text in the alert's description, not a group reference
		standIn.execute("pool_create pool=p$1 used_by_volumes=996 used_by_snapshots=17");
		monitor.waitForChangesGet(id);

		Map<String, IMsmsParameterValue> alert = waitForAlert(id, "p$1POOL_UTILIZATION_ALERT");
		assertNotNull(alert);
		// The description must carry the pool name "p$1" exactly as written.
		assertEquals("Pool p$1 volume usage is 100%", alert.get("description").getValue());
	}
}
