package com.obtaren.msms.persistent_database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to cache data from persistent DB
 */
public class PersistentDBCachedData {

	/**
	 * Singleton instance
	 */
	public static PersistentDBCachedData instance = new PersistentDBCachedData();

	/**
	 * Map of all CS CG name by ID 
	 */
	private Map<String, String> CSCGsNameByID = new ConcurrentHashMap<String, String>();

	/**
	 * Get instance
	 * @return
	 */
	public static PersistentDBCachedData instance() {
		
		// Created eagerly, so this never returns null.
		return instance;
	}
	
	/**
	 * Object of persistent DB was added 
	 *  
	 * @param type type of the object added
	 * @param objectData attribures map for the object added
	 */
	public void objectAdded(PersistentDbObjectTypeEnum type, Map<String, String> objectData) {

		// Only cross-system consistency groups are tracked. Every other type is ignored here and
		// in the change and remove handlers.
		if (PersistentDbObjectTypeEnum.CS_CONS_GROUP.equals(type)) {
			handleCrossSystemCgAddOrChange(objectData);
		}
		
	}

	public void objectChanged(PersistentDbObjectTypeEnum type, Map<String, String> objectData) {

		if (PersistentDbObjectTypeEnum.CS_CONS_GROUP.equals(type)) {
			handleCrossSystemCgAddOrChange(objectData);
		}
	}

	public void objectRemoved(PersistentDbObjectTypeEnum type, String objectID) {
		
		if (PersistentDbObjectTypeEnum.CS_CONS_GROUP.equals(type)) {
			// Unknown IDs are ignored. A null ID makes ConcurrentHashMap throw
			// NullPointerException.
			CSCGsNameByID.remove(objectID);
		}
		
	}

	public String getCscgName(String cscgID) {
		
		// Null when the ID was never added or has been removed.
		return CSCGsNameByID.get(cscgID);
	}

	private void handleCrossSystemCgAddOrChange(Map<String, String> objectData) {

		// Expects the keys "id" and "name". If either is missing, the null value makes
		// ConcurrentHashMap.put throw NullPointerException.
		String id = objectData.get("id");
		String name = objectData.get("name");
		CSCGsNameByID.put(id, name);
	}

	/**
	 * Private ctor for singleton
	 */
	private PersistentDBCachedData() {
	}
}
