/*
 * Static factory methods that turn string request parameters into operations: one builds a
 * cross-system snap group operation, the other a 3-way mirror create, optionally carrying a
 * standby mirror_create command operation built from the same parameters.
 */
package com.obtaren.operationsManager.operations;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds operations from request parameters. The REST configurations name this class as the
 * factory of their actions (action.factory) and its methods in action.&lt;name&gt;.method; every
 * argument is a String, null when the request does not hold it. As a configuration must pass
 * every parameter a request may hold, some arguments are taken and not needed.
 */
public class McOperationsFactory {

	/**
	 * Snapshot of all the CGs of a cross-system CG, as one cross-system snap group. The xcg is
	 * found by its id; its name is not needed.
	 */
	public static McOperation<?> createXcgSnapGroup(String xcgName, String snapshotName, String xcgId) {
		return new McXcgSnapGroupOperation(xcgId, snapshotName);
	}

	/**
	 * A 3-way mirror on the source volume of the master. With createStandby "true" the smaster
	 * also makes the standby mirror from its volume to the slave's volume, of the given mirror
	 * type, schedule, rpo (seconds) and initialization type. The master's name is not needed.
	 */
	public static McOperation<?> create3WayMirror(String xmirrorName, String source, String masterSystemId,
			String masterSystemName, String smasterSystemId, String slaveSystemId, String secondarySourceTarget,
			String destinationTarget, String createStandby, String smasterVolumeName, String slaveVolumeName,
			String mirrorType, String scheduleType, String rpo, String activationType) {
		// Stays null when no standby is wanted, and is passed on to the 3-way mirror operation as
		// is.
		McOperation<?> standby = null;
		// Boolean.valueOf is true only for "true" in any letter case; null or any other text means
		// no standby.
		if (Boolean.valueOf(createStandby)) {
			// Insertion order fixes the argument order of the mirror_create text; any null
			// parameter, such as a missing rpo, is dropped from it by buildCommand.
			Map<String, String> arguments = new LinkedHashMap<String, String>();
			arguments.put("vol", smasterVolumeName);
			arguments.put("slave_vol", slaveVolumeName);
			arguments.put("target", destinationTarget);
			arguments.put("type", mirrorType);
			arguments.put("schedule", scheduleType);
			// The same schedule and rpo are given for the local and the remote side.
			arguments.put("remote_schedule", scheduleType);
			arguments.put("rpo", rpo);
			arguments.put("remote_rpo", rpo);
			arguments.put("init_type", activationType);
			arguments.put("create_slave", "no");
			standby = new McCommandOperation("mirror_create", arguments);
		}
		return new Mc3WayMirrorOperation(OperationsTypes.XMirrorOperationType.CREATE, xmirrorName, source,
				masterSystemId, smasterSystemId, slaveSystemId, secondarySourceTarget, destinationTarget, standby);
	}
}
