/*
 * Records, for each source system, which target id links it to which other system, keeping two
 * mirrored maps so lookups work in both directions. addTarget fills both maps for a source system
 * at once. The two getters return null when either the source system or the entry is unknown.
 * getTargetIdToTargetSystemIdMap copies only the system-to-target direction, and clear empties
 * both maps.
 */
package com.obtaren.msms.db;

import java.util.HashMap;
import java.util.Map;

/** 
 * Maintaining a map of which system is connected to which target through which other system
 *
 */
public class TargetsToSystemsMapping {
	
	//systemIdToTargetIdBySystemMap.get(src system id).get(target system id) = target id
	Map<String, Map<String, String>> systemIdToTargetIdBySystemMap = new HashMap<String, Map<String, String>>();

	//targetIdToSystemIdBySystemMap.get(src system id).get(target's id) = target's system id
	Map<String, Map<String, String>> targetIdToSystemIdBySystemMap = new HashMap<>();
	
	public void addTarget(String srcSystemId, String targetSystemId, String targetId) {
		Map<String, String> systemToTarget = systemIdToTargetIdBySystemMap.get(srcSystemId);
		Map<String, String> targetToSystem = targetIdToSystemIdBySystemMap.get(srcSystemId);

		// Both inner maps are created as a pair, so checking one of them is enough while entries
		// are added only through addTarget.
		if (systemToTarget == null) {
			//first target of that system
			systemToTarget = new HashMap<String, String>();
			targetToSystem = new HashMap<>();
			
			systemIdToTargetIdBySystemMap.put(srcSystemId, systemToTarget);
			targetIdToSystemIdBySystemMap.put(srcSystemId, targetToSystem);
		}
		
		// Adding the same target system again replaces its target id, but the old id stays in the
		// reverse map: addTarget("s","t","1") then addTarget("s","t","2") leaves {1→t, 2→t}.
		systemToTarget.put(targetSystemId, targetId);

		targetToSystem.put(targetId, targetSystemId);
	}

	public String getTargetIdBySystemId(String srcSystemId, String targetSystemId) {
		Map<String, String> systemToTarget = systemIdToTargetIdBySystemMap.get(srcSystemId);
		
		if (systemToTarget != null) {
			return systemToTarget.get(targetSystemId);
		}
			
		return null;
	}

	public String getSystemIdByTargetId(String srcSystemId, String targetId) {
		Map<String, String> targetToSystem = targetIdToSystemIdBySystemMap.get(srcSystemId);
		
		if (targetToSystem != null) {
			return targetToSystem.get(targetId);
		}
			
		return null;
	}
	
	/**
	 * Returns source id → (target system id → target id), with each inner map newly built, so
	 * callers can change the result without touching this mapping.
	 */
	public Map<String, Map<String, String>> getTargetIdToTargetSystemIdMap() {
		// deep copy
		Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();
		
		for(String srcSystemId : systemIdToTargetIdBySystemMap.keySet()) {
			Map<String, String> srcSystemMappings 		= systemIdToTargetIdBySystemMap.get(srcSystemId);
			Map<String, String> srcSystemMappingsCopy 	= new HashMap<String, String>();
			
			srcSystemMappingsCopy.putAll(srcSystemMappings);
			res.put(srcSystemId, srcSystemMappingsCopy);
		}
		
		return res;
	}
	
	public void clear() {
		this.systemIdToTargetIdBySystemMap.clear();
		this.targetIdToSystemIdBySystemMap.clear();
	}
}
