/*
 * Callbacks for a SystemState's authorization events: handleCaseUserNotAuthorized calls
 * systemNotAuthorized once per refusal, and updateAuthenticatorId calls the other method only when
 * the id really changed.
 */
package com.obtaren.core.state;

/**
 * A monitor registered with a SystemState (SystemState.addMonitor). The state tells it when the
 * system's user is not authorized and when the system's authenticator id changes.
 */
public interface IMonitor {

	/**
	 * @param isDuringStartup true when the failure was known before the system's first
	 *            initialization finished (for example from the persisted auth data)
	 * @param shallUpdateOtherSystems true when the failure was found by this system itself, so
	 *            other systems of the same authenticator may be told; false when it was passed on
	 *            from another system
	 */
	void systemNotAuthorized(SystemState state, String reason, boolean isDuringStartup, boolean shallUpdateOtherSystems);

	/**
	 * oldAuthenticatorId is the id before the change and may be null; the new one is read from the
	 * state.
	 */
	void updateAuthenticatorId(SystemState state, String oldAuthenticatorId);
}
