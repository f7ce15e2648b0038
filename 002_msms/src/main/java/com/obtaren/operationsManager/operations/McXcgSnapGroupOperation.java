/*
 * Produces, for one system, the xcli commands that snapshot each of that system's consistency
 * groups belonging to a cross-system CG. The CG rows come from the persistent table, matched on
 * the xcg id and the system's persistent id; each CG id is turned into a name through the service,
 * and three commands per CG follow in a fixed order.
 */
package com.obtaren.operationsManager.operations;

import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutor;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCG_CGs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Takes a snapshot of each consistency group of a cross-system CG, as one cross-system snap
 * group. On each system, for each of the xcg's CGs there: the CG snapshot into a snap group, the
 * listing of that snap group (its reply carries the new snap group) and the setting of a unique
 * descriptor on it (written as descriptor="..."), which identifies the snap group afterwards.
 */
public class McXcgSnapGroupOperation extends McOperation<OperationsTypes.XcgOperationType> {

	private static final long serialVersionUID = 1L;

	static final String CONSISTENCY_GROUP_TYPE = "consistency_group";

	private final String xcgId;
	private final String crossSnapGroupName;

	public McXcgSnapGroupOperation(String xcgId, String crossSnapGroupName) {
		super(OperationsTypes.XcgOperationType.CREATE_SNAP_GROUP);
		this.xcgId = xcgId;
		this.crossSnapGroupName = crossSnapGroupName;
	}

	public String getXcgId() {
		return xcgId;
	}

	public String getCrossSnapGroupName() {
		return crossSnapGroupName;
	}

	@Override
	public List<String> getCommands(McExecutionService<? extends McExecutor> service, String systemId,
			Object userAuthData) throws Exception {
		// Without a persistent id the CG rows cannot be looked up, so the call fails instead of
		// returning an empty list.
		String persistentId = service.getSystemPersistentId(systemId);
		if (persistentId == null) {
			throw new IllegalStateException("No persistent id for system " + systemId);
		}
		Map<String, Object> condValues = new HashMap<String, Object>();
		// xcgId must be a decimal number; null or other text makes Long.valueOf throw
		// NumberFormatException.
		condValues.put(DBTableCSCG_CGs.CSCG_ID, Long.valueOf(xcgId));
		condValues.put(DBTableCSCG_CGs.SYSTEM, persistentId);
		List<Map<String, Object>> cgs = service.getPersistentObjects(DBTableCSCG_CGs.TABLE_NAME, condValues);

		List<String> commands = new ArrayList<String>();
		// No matching rows gives an empty command list.
		for (int i = 0; i < cgs.size(); i++) {
			String cgId = (String) cgs.get(i).get(DBTableCSCG_CGs.CG_ID);
			String cgName = service.getObjectNameById(userAuthData, systemId, CONSISTENCY_GROUP_TYPE, cgId);
			// a system holding several CGs of the xcg gets one snap group per CG
			String snapGroup = (i == 0) ? crossSnapGroupName : crossSnapGroupName + "_" + (i + 1);
			commands.add(buildCommand("cg_snapshots_create", "cg", cgName, "snap_group", snapGroup));
			commands.add(buildCommand("snap_group_list", "snap_group", snapGroup));
			// A new random UUID is drawn on every call, so two calls for the same system give
			// different descriptors.
			commands.add(buildCommand("snap_group_set_descriptor", "snap_group", snapGroup,
					"descriptor", "\"" + UUID.randomUUID().toString() + "\""));
		}
		return commands;
	}
}
