/*
 * Holds the two enums of SystemState's state machine: State is where a system stands, and
 * Transition is what changeConnectionState is asked to do; its switch maps each transition to a
 * state.
 */
package com.obtaren.core.state;

/**
 * The states a monitored system goes through and the transitions SystemState.changeConnectionState
 * is asked to make between them.
 */
public class MonitoringState {

	public static enum State {
		/** Added or reset: not connected yet, nothing loaded. */
		INIT,
		/** Connected; its objects are being loaded. */
		LOADING,
		/** All objects loaded; changes are followed. */
		LOADED,
		/** Not monitored until resumed. */
		SUSPENDED,
		/** The system refused the credentials, or there are none: not authorised, not loaded. */
		NO_PASSWORD,
		/** A failure that needs the configuration or the system to change before trying again. */
		ERROR,
		/** A failure (connection, loading) that is retried. */
		PROBLEM
	}

	public static enum Transition {
		/** Start over: connect and load again. */
		RESET,
		/** Start over because the robot user's password changed. */
		RESET_PW,
		/**
		 * Only this transition clears a system's disabled flag, so a load must begin with it to be
		 * able to finish.
		 */
		START_LOADING,
		LOADING_PROGRESS,
		LOADING_FINISHED,
		SUSPEND,
		RESUME,
		NO_PASSWORD,
		ERROR,
		PROBLEM
	}
}
