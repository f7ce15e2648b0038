package com.obtaren.core.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.MsmsException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.MonitoringState.State;
import com.obtaren.core.state.MonitoringState.Transition;
import com.obtaren.ssl.SSLCertificatesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The state of a system (the stand-in) through loading, changes, refusal and suspension.
 */
public class SystemStateTest {

	private StorageSystemStandIn standIn;
	private SystemThread thread;
	private SystemState system;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// the stand-in's key is self-signed
		SSLCertificatesManager.initWithTrustAllPolicy();
		standIn = new StorageSystemStandIn(null);
		standIn.start(0);
	}

	@After
	public void tearDown() {
		if (system != null) {
			system.closeConnections();
		}
		standIn.stop();
	}

	private void newSystem(final String password) {
		SystemConfigurationState conf = new SystemConfigurationState(new String[] { "127.0.0.1:" + standIn.getPort() });
		thread = new SystemThread(conf, "test") {
			protected String getUserPassword() {
				return password;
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
		};
		system = thread.getSystem();
		system.addStateChangeListener(new ISystemStateChangeListener() {
			public void userChanged(SystemState s) {
			}

			public void updateLoadingProgress(SystemState s, int total, int current, Throwable te) {
			}

			public void systemStateChanged(SystemState s) {
				events.add("id " + s.getMachineId());
			}

			public void resetStaus(SystemState s, String reason) {
			}

			public void refreshedState(SystemState s) {
			}

			public void gotChanges(SystemState s, SystemResponseData data) {
				for (ChangeObject c : data.getChangeObjects()) {
					events.add(c.getChangeType() + " " + c.getData().get("name"));
				}
			}

			public void disabled(SystemState s, boolean stateChanged, boolean force) {
			}

			public void clientConfigurationChanged(SystemState s, String id, String oldName, String newName) {
			}
		});
		system.addMonitor(new IMonitor() {
			public void systemNotAuthorized(SystemState s, String reason, boolean isDuringStartup, boolean shallUpdateOthers) {
				events.add("not authorized " + reason);
			}

			public void updateAuthenticatorId(SystemState s, String old) {
			}
		});
	}

	/** The steps of SystemMonitoringTask.initialSystemConnectionInitialization. */
	private boolean initialize() {
		system.changeConnectionState(Transition.START_LOADING);
		system.fetchVersionFromSystem();
		system.fetchSoftwarePIDFromSystem();
		system.updateUserPermissions();
		system.reset();
		return system.load();
	}

	@Test
	public void loadedSystemFollowsItsChanges() throws Exception {
		newSystem("adminadmin");
		assertTrue(initialize());
		assertEquals("standin-1:7800001:2810:214", system.getMachineId());
		assertEquals("standin-1:7800001:2810:214", system.getSysConfig().getMachineId());
		system.setInitialChangeIndex(standIn.getChangeIndex());
		system.changeConnectionState(Transition.LOADING_FINISHED);
		assertEquals(State.LOADED, system.getState());

		standIn.execute("vol_create vol=v9 pool=p1 size=17");
		CountDownLatch waiter = new CountDownLatch(1);
		thread.addWaiter(waiter);
		thread.processChangesGetOnce();
		standIn.execute("vol_delete vol=v9");
		thread.processChangesGetOnce();
		thread.processChangesGetOnce();

		assertEquals(0, waiter.getCount());
		assertEquals("[id standin-1:7800001:2810:214, ELEMENT_ADDED v9, ELEMENT_REMOVED v9]", events.toString());
		assertEquals(standIn.getChangeIndex() + 1, system.getNextChange());
	}

	@Test
	public void refusedPasswordLeavesTheSystemNotAuthorizedAndNotLoaded() {
		newSystem("wrong");
		try {
			initialize();
		} catch (MsmsException e) {
			system.changeConnectionState(Transition.PROBLEM);
		}
		system.handleCaseUserNotAuthorized();
		system.handleCaseUserNotAuthorized();

		assertFalse(system.isUserAuthorized());
		assertFalse(system.load());
		assertFalse(system.isLoaded());
		assertEquals("Not authorized", system.getUserDisplayMessageText());
		assertEquals("[not authorized " + StorageSystemStandIn.LOGIN_FAILURE + "]", events.toString());
	}

	@Test
	public void suspendedSystemIgnoresFailuresAndIsReloadedAtOnceWhenResumed() {
		newSystem("adminadmin");
		system.changeConnectionState(Transition.SUSPEND);
		system.moveToDisableState("down", Transition.PROBLEM);
		assertEquals(State.SUSPENDED, system.getState());
		assertEquals("Suspended", system.getUserDisplayMessageText());

		system.changeConnectionState(Transition.RESUME);
		assertEquals(State.INIT, system.getState());
		assertTrue(system.isDisabled());
		assertTrue(system.isEnoughTimePassedSinceDisabled());
	}
}
