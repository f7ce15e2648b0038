/*
 * Follows a SystemState built by TestHome over a StorageSystemStandIn along two paths. The first
 * is a refused password during the startup sequence, with the monitor's notices recorded. The
 * second is a suspended system that meets a failure and is then resumed.
 */
package com.obtaren.core.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.MonitoringState.State;
import com.obtaren.core.state.MonitoringState.Transition;
import com.obtaren.msms.TestHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The state of a system (the stand-in) through refusal and suspension.
 */
public class SystemStateTest {

	@Rule
	public TestHome home = new TestHome();

	@Test
	public void refusedPasswordIsToldToTheMonitorOnceAndStopsLoading() throws Exception {
		SystemState system = home.newSystem(home.startStandIn(0), "wrong");
		// Every notice the monitor gets is recorded, so a repeated notice would show in the final
		// list.
		final List<String> events = new ArrayList<String>();
		system.addMonitor(new IMonitor() {
			public void systemNotAuthorized(SystemState s, String reason, boolean isDuringStartup, boolean shallUpdateOthers) {
				events.add("not authorized " + reason);
			}

			public void updateAuthenticatorId(SystemState s, String old) {
			}
		});
		// the steps of SystemMonitoringTask.initialSystemConnectionInitialization
		try {
			// Any step may throw once the login is refused; the catch then applies PROBLEM as the
			// startup task does.
			system.changeConnectionState(Transition.START_LOADING);
			system.fetchVersionFromSystem();
			system.fetchSoftwarePIDFromSystem();
			system.updateUserPermissions();
			system.reset();
			system.load();
		} catch (MsmsException e) {
			system.changeConnectionState(Transition.PROBLEM);
		}
		// Called twice to show that the monitor hears of it only once.
		system.handleCaseUserNotAuthorized();
		system.handleCaseUserNotAuthorized();

		// load keeps returning false while the password stays refused.
		assertFalse(system.load());
		assertEquals("[not authorized " + StorageSystemStandIn.LOGIN_FAILURE + "]", events.toString());
	}

	@Test
	public void suspendedSystemIgnoresFailuresAndIsReloadedAtOnceWhenResumed() throws Exception {
		SystemState system = home.newSystem(home.startStandIn(0), "adminadmin");
		system.changeConnectionState(Transition.SUSPEND);
		// A PROBLEM while suspended leaves the state SUSPENDED and the message Suspended.
		system.moveToDisableState("down", Transition.PROBLEM);
		assertEquals(State.SUSPENDED, system.getState());
		assertEquals("Suspended", system.getUserDisplayMessageText());

		system.changeConnectionState(Transition.RESUME);
		assertEquals(State.INIT, system.getState());
		// After RESUME the state is INIT, yet the system counts as disabled with its waiting time
		// already over, so a reload can start at once.
		assertTrue(system.isDisabled());
		assertTrue(system.isEnoughTimePassedSinceDisabled());
	}
}
