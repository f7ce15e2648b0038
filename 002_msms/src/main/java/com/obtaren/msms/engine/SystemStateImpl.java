/*
 * Exposes one monitored system's state through the SystemStateMXBean interface by forwarding each
 * call to a SystemState that the MsmsMonitor looks up once, at construction, by system ID. Most
 * methods return the wrapped state's value unchanged. queryObjects instead reads objects through
 * the monitor and formats them, and the compression setter also records the change through the
 * Tracer.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemStateMXBean;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.db.DbObjectTypeEnum;

public class SystemStateImpl implements SystemStateMXBean {
	
	private MsmsMonitor msmsMonitor;
	private String systemId;
	private SystemState sys;

	/**
	 * Leaves both the monitor and the wrapped state null, so a bean built this way has no state
	 * for the delegating methods to read.
	 */
	public SystemStateImpl() {
		this(null, null);
	}
	
	public SystemStateImpl(String systemId, MsmsMonitor msmsMonitor) {
		this.systemId = systemId;
		this.msmsMonitor = msmsMonitor;
		// The state is resolved only here and reused by every later call; with a null monitor it
		// stays null.
		this.sys = msmsMonitor != null ? msmsMonitor.getSystem(systemId) : null;
	}

	private SystemState getSystemState() {
		return sys;
	}
	
	public boolean isFailedLoading() {
		return getSystemState().isFailedLoading();
	}

	public boolean isDisabled() {
		return getSystemState().isDisabled();
	}


	@Override
	public String getManagerAddress() {
		return getSystemState().getManagerAddress();
	}

	public String getSystemStatus() {
		return getSystemState().getSystemStatus();
	}


	public long getUpdateLatency() {
		return getSystemState().getUpdateLatency();
	}


	public long getMillisSinceLastUpdate() {
		return getSystemState().getMillisSinceLastUpdate();
	}

	
	public void remove() {
		getSystemState().remove();
	}

	public String getSystemLastState() {
		return getSystemState().getSystemLastState();
	}


	public String getUserDisplayMessageText() {
		return getSystemState().getUserDisplayMessageText();
	}

	public String getSystemConnectionStatus() {
		return getSystemState().getSystemConnectionStatus();
	}

	public String getMachineId() {
		return getSystemState().getMachineId();
	}
	

	@Override
	public long getLoadingStartTime() {
		return getSystemState().getLoadingStartTime();
	}


	@Override
	public long getLoadingEndTime() {
		return getSystemState().getLoadingEndTime();
	}


	public long getLoadingInterval() {
		return getSystemState().getLoadingInterval();
	}


	public int getNGateways() {
		return getSystemState().getNGateways();
	}

	/**
	 * Looks objects up by the wrapped state's machine ID rather than the systemId field, and
	 * returns any exception's message as the result, so a bad type name or a failed read comes
	 * back as text instead of being thrown.
	 */
	public String queryObjects(String objType) {
        try {
            return MsmsMonitor.prettifyMap(msmsMonitor.readObjects(getSystemState().getMachineId(), DbObjectTypeEnum.getObjectType(objType)));
        }
        catch(Exception e) {
            return e.getMessage();
        }
	}
	
	public String getLastSuccessfulConnectionAddress() {
		return getSystemState().getLastSuccessfulConnectionAddress();
	}

	public SystemState.CommandFailure[] getCommandFailures() {
		SystemState.CommandFailure []failures;
		// Holds the lock on the shared failures collection while copying it into a new array, so
		// the caller gets a snapshot that later changes to the collection do not alter.
		synchronized (getSystemState().getFailures()) {
			failures = getSystemState().getFailures().toArray(new SystemState.CommandFailure[0]);	
		}
		return failures;
	}

	public void switchActiveManager() {
		getSystemState().switchActiveManager();
	}


	public int getActiveManager() {
		return getSystemState().getActiveManager();
	}
	
	public String getSessionId() {
		return getSystemState().getSessionID();
	}
	
	@Override
    public String toString() {
		return super.toString() + " / " + getSystemState();
    }
	
	public String getMonitoringState() {
		return getSystemState().getState().name();
	}


    public boolean isCompressionEnabled() {
        return getSystemState().isCompressEnabled();
    }

    /**
     * The flag is set first and then read back through isCompressionEnabled in the trace, so the
     * logged value shows what the state holds after the update.
     */
    public void setCompressionStatus(boolean isEnabled) {
        getSystemState().setCompressEnabled(isEnabled);
        Tracer.info(SystemStateImpl.class).add("Change compression for this machine.")
                .add("machine", sys.getMachineId()).add("value", isEnabled).add(" is-compression-enabled:", isCompressionEnabled()).flush();
    }
}
