package com.obtaren.msms.persistent_database;

import com.obtaren.msms.db.IDBObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local persisted database cache<br> 
 * Holds lists of persistent DB objects by type in memory.
 *
 *<br><br>Concurrent access is performed using ConcurrentHashMap instances
 */
public class PersistentDBCache {

	/**
	 * Cache data map of persistent DB objects<br>
	 * For each type of persistent DB object we have a list of objects of this type.<br>
	 * ConcurrentHashMap used to allow concurrent access
	 */
	private Map<PersistentDbObjectTypeEnum, List<IDBObject>> objectsMap = new ConcurrentHashMap<PersistentDbObjectTypeEnum, List<IDBObject>>();
	
	/**
	 * Get all persistent objects from cache by type
	 * 
	 * @param type object type to get
	 * @return objects from cache - might be null
	 */
	public List<IDBObject> get(PersistentDbObjectTypeEnum type) {
		
		// Null for a type that was never put. The stored list itself is returned, so changes to it
		// show up in the cache.
		List<IDBObject> res = objectsMap.get(type);
		return res;
	}

	/**
	 * Put all persistent objects of given type in cache
	 *  
	 * @param type objects type
	 * @param objects list of objects to insert to cache
	 */
	public void put(PersistentDbObjectTypeEnum type, List<IDBObject> objects) {
		
		// Replaces any earlier list for this type. ConcurrentHashMap throws NullPointerException
		// on a null type or a null list.
		objectsMap.put(type, objects);
	}
	
	
}
