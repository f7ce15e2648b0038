/*
 * Produces the commands one system runs for a 3-way mirror request. getCommands is called per
 * system with that system's id and either delegates to the nested standby operation or builds the
 * master's own command. The same instance serves every system, and the ids in its fields decide
 * which branch each system takes. Only CREATE builds a command; any other type fails when commands
 * are requested.
 */
package com.obtaren.operationsManager.operations;

import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation on a 3-way mirror. The master runs the 3-way mirror command itself; when a standby
 * mirror is to be made, the secondary source (smaster) system runs the standby mirror operation.
 */
public class Mc3WayMirrorOperation extends McOperation<OperationsTypes.XMirrorOperationType> {

	private static final long serialVersionUID = 1L;

	private final String xmirrorName;
	private final String masterVolume;
	private final String masterId;
	private final String smasterId;
	private final String slaveId;
	private final String smasterTarget;
	private final String slaveTarget;
	private final McOperation<?> standbyMirrorOperation;

	/**
	 * @param standbyMirrorOperation run on the smaster system; null when no standby mirror is made
	 */
	public Mc3WayMirrorOperation(OperationsTypes.XMirrorOperationType operationType, String xmirrorName,
			String masterVolume, String masterId, String smasterId, String slaveId, String smasterTarget,
			String slaveTarget, McOperation<?> standbyMirrorOperation) {
		super(operationType);
		this.xmirrorName = xmirrorName;
		this.masterVolume = masterVolume;
		this.masterId = masterId;
		this.smasterId = smasterId;
		this.slaveId = slaveId;
		this.smasterTarget = smasterTarget;
		this.slaveTarget = slaveTarget;
		this.standbyMirrorOperation = standbyMirrorOperation;
	}

	public String getMasterId() {
		return masterId;
	}

	public String getSmasterId() {
		return smasterId;
	}

	public String getSlaveId() {
		return slaveId;
	}

	public McOperation<?> getStandbyMirrorOperation() {
		return standbyMirrorOperation;
	}

	@Override
	public List<String> getCommands(McExecutionService<? extends McExecutor> service, String systemId,
			Object userAuthData) throws Exception {
		// Delegation needs all three conditions: a standby operation exists, the call is for the
		// smaster, and the smaster differs from the master. If smaster and master are the same
		// system, that system builds the master command and the standby operation is not asked.
		if (standbyMirrorOperation != null && systemId.equals(smasterId) && !systemId.equals(masterId)) {
			return standbyMirrorOperation.getCommands(service, systemId, userAuthData);
		}
		List<String> commands = new ArrayList<String>();
		switch (getOperationType()) {
		case CREATE:
			commands.add(buildCommand("xmirror_define", "vol", masterVolume, "xmirror", xmirrorName,
					"smaster_target", smasterTarget, "slave_target", slaveTarget));
			break;
		default:
			throw new UnsupportedOperationException("3-way mirror operation " + getOperationType());
		}
		return commands;
	}
}
