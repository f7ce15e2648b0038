/*
 * Stands in for an existing SystemState under the fixed machine id "CROSS_SYSTEM", with no systems
 * manager and no re-authentication: configuration is taken from the wrapped state once in the
 * constructor, while access code, SSL-failure flag, username and password are read from it on
 * every call.
 */
package com.obtaren.msms.db;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemsManager;

public class AllSystemState extends SystemState {
	SystemState systemState;
	public AllSystemState(SystemState systemState) {
		super(systemState.getSysConfig());
		this.systemState = systemState;
	}

	@Override
	public String getAccessCode() {
		return systemState.getAccessCode();
	}

	@Override
	public boolean _shouldFailWithSslError() {
		return systemState._shouldFailWithSslError();
	}

	protected SystemsManager getSystemsManager() {
		return null;
	}


	protected boolean shouldReAuthenticate() {
		return false;
	}

	@Override
	public String getUsername() {
		return systemState.getUsername();
	}


	@Override
	public String getPassword() {
		return systemState.getPassword();
	}
	
	@Override
	public String getMachineId() {
		return "CROSS_SYSTEM";
	}
	
	@Override
	public SystemResponseData getLastChangesData() {
		// Uses this object's own inherited state, not the wrapped one's.
		return super.getLastChangesData();
	}

}
