package com.obtaren.msms.persistent_database;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class that keeps and control the change index of persistent DB objects.
 * 
 * <br> Singleton implementation
 */
public class ChangeIndexesManager{

	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ------------------------------------- Data --------------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	
	private static ChangeIndexesManager instance = new ChangeIndexesManager();
	
	/**
	 * Last index of all objects
	 */
	private long lastChangeIndex = 0l;
	
	/**
	 * Map with last index for each type of persistent DB object (map key is persistent objects type, map value is last index)
	 */
	private Map<PersistentDbObjectTypeEnum, Long> chengeIndexesMap = new HashMap<PersistentDbObjectTypeEnum, Long>();
	
	/**
	 * Read write lock for concurrent access to last index and all map
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * Lock for read access
	 */
	private final Lock readLock = readWriteLock.readLock();
	
	/**
	 * Lock for write access
	 */
	private final Lock writeLock = readWriteLock.writeLock();
	
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------- Public methods -------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */

	/**
	 * Get singleton instance  
	 *
	 * @return
	 */
	public static ChangeIndexesManager instance() {
		
		// Created eagerly when the class loads, so this never returns null.
		return instance;
	}

	/**
	 * Get change index for a given object type
	 * 
	 * @param type
	 * @return
	 */
	public long getIndex(PersistentDbObjectTypeEnum type) {
		
		// A type that has never been increased reports 0.
		long index = 0;
		// The read lock covers only the map lookup; unboxing the result needs no lock.
		readLock.lock();
		Long mapValue = chengeIndexesMap.get(type);
		readLock.unlock();
		// The stored value is the global counter at this type's latest change, not a count of its
		// own changes. For example, increasing A, then B, then A gives A=3, B=2, last=3.
		if (mapValue != null) {
			index = mapValue.longValue();
		}
		return index;
	}
	
	/**
	 * Increase by one the changes index of given persistent DB object type<br>
	 * Also increase the last index and update it in the map.
	 * 
	 * @param type
	 */
	public void increaseIndex(PersistentDbObjectTypeEnum type) {
		
		writeLock.lock();
		// The modulo keeps the counter non-negative: at Long.MAX_VALUE - 1 the next step gives 0,
		// not an overflow.
		lastChangeIndex = (lastChangeIndex + 1) % Long.MAX_VALUE;
		// The counter and the map entry are updated under one write lock, so readers never see a
		// map value newer than the counter.
		chengeIndexesMap.put(type, lastChangeIndex);
		writeLock.unlock();
	}
	
	/**
	 * get last change index for all objects
	 * @return
	 */
	public long getLastChangeIndex() {
		
		// Equals the index most recently stored for any type.
		return lastChangeIndex;
	}
	
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------- Private methods ------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */

	/**
	 * Private constructor to prevent from instantiating it several times (singleton)
	 */
	private ChangeIndexesManager() {
	}

}
