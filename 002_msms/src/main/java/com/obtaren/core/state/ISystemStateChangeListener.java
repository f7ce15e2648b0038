/*
 * Receives a SystemState's events, each sent after the state's lock is let go. load sends
 * systemStateChanged and clientConfigurationChanged, and reset sends resetStaus.
 * changeConnectionState and moveToDisableState send refreshedState and disabled,
 * updateUserPermissions sends userChanged, and applyChanges hands each fetch to gotChanges.
 */
package com.obtaren.core.state;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;

/**
 * Told by a SystemState about what happens to its system.
 */
public interface ISystemStateChangeListener {

	/** The system's user information (category, group, domains) was read again. */
	void userChanged(SystemState systemState);

	void updateLoadingProgress(SystemState systemState, int total, int current, Throwable te);

	/** The system's machine id changed, so the state must be found under its new id. */
	void systemStateChanged(SystemState systemState);

	/**
	 * SystemState.reset calls it with the reason "reset", after it has cleared the change
	 * tracking.
	 */
	void resetStaus(SystemState systemState, String reason);

	/** The system was loaded and is now followed through its changes. */
	void refreshedState(SystemState systemState);

	/** One fetch of the system's changes; the listener applies them. */
	void gotChanges(SystemState systemState, SystemResponseData changesData) throws UnrecoverableNetworkProblemException;

	/**
	 * The system stopped being polled (disabled or suspended).
	 * @param stateChanged true when the monitoring state changed by this call
	 */
	void disabled(SystemState systemState, boolean stateChanged, boolean forceResetToAllSystemsFrame);

	/** The system's configuration (name and id) changed; machineId is the id it had before. */
	void clientConfigurationChanged(SystemState systemState, String machineId, String oldName, String newName);
}
