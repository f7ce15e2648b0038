package com.obtaren.msms.consolidated;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects classification results, shared objects, filter counters and failed systems for one
 * consolidated run. The per-system map is concurrent. Shared objects and counters are guarded by
 * locking their own map.
 */
public class OrganizedObjects implements ISystemTaskParam {
	/**
	 * Key: "CROSS_SYSTEM" in case of cross System
	 */
	private Map<String, SystemClassifiedObjects> classifiedObjectsBySystem = new ConcurrentHashMap<>();
	/**
	 * Every access goes through synchronized (allSystemsSharedObjects), so new code touching this
	 * map must take the same lock.
	 */
	private Map<CONSOLIDATED_OBJECT_TYPE, Collection<ConsolidatedObject>> allSystemsSharedObjects = new HashMap<>();
	private Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters = new HashMap<CONSOLIDATED_OBJECT_TYPE, ObjectCounters>();
	private Map<String, MishmashError> errorSystems = new HashMap<String, MishmashError>();
	
	public void addClassifiedObjects(String systemId, ObjectsRelationInfo classification,
			@SuppressWarnings("rawtypes") Map<String, AGroupOfObjects> objects) {
		SystemClassifiedObjects systemClassifiedObjects = getClassifiedObjectsOfSystem(systemId, true);
		systemClassifiedObjects.addClassification(classification, objects);
	}
	
	/**
	 * Should be used when the operation is a cross-system one
	 * @param classification
	 * @param objects
	 */
	public void addClassifiedCrossSystemObjects(ObjectsRelationInfo classification,
			@SuppressWarnings("rawtypes") Map<String, AGroupOfObjects> objects) {
		addClassifiedObjects("CROSS_SYSTEM", classification, objects);
	}
	
	public void copyClassifiedObjects(String systemId, ObjectsRelationInfo srcClassification,
			ObjectsRelationInfo targetClassification) {
		// Creates the system entry if it is absent. Copying does nothing when the source
		// classification has no map.
		SystemClassifiedObjects systemClassifiedObjects = getClassifiedObjectsOfSystem(systemId, true);
		if (systemClassifiedObjects != null) {
			systemClassifiedObjects.copyClassifiedObjects(srcClassification, targetClassification);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public AGroupOfObjects getClassifiedGroupOfObjects(String systemId,
			ObjectsRelationInfo classification, String classifiedKey) {
		SystemClassifiedObjects systemClassifiedObjects = getClassifiedObjectsOfSystem(systemId, false);
		if (systemClassifiedObjects != null) {
			return systemClassifiedObjects.getClassifiedGroup(classification, classifiedKey);
		}
		return null;
	}
	
	/**
	 * Should be used when the operation is a cross-system one
	 * @param classification
	 * @param classifiedKey
	 */
	@SuppressWarnings("rawtypes")
	public AGroupOfObjects getClassifiedGroupOfCrossSystemObjects(ObjectsRelationInfo classification,
			String classifiedKey) {
		return getClassifiedGroupOfObjects("CROSS_SYSTEM", classification, classifiedKey);
	}
	
	public Collection<ConsolidatedObject> getSharedObjects(CONSOLIDATED_OBJECT_TYPE objectType) {
		synchronized (allSystemsSharedObjects) {
			// Returns the stored collection itself, not a copy. The lock covers only the lookup,
			// not the caller's later iteration.
			return allSystemsSharedObjects.get(objectType);
		}
	}
	
	public void addSharedObjects(CONSOLIDATED_OBJECT_TYPE objectType, Collection<ConsolidatedObject> objects) {
		synchronized (allSystemsSharedObjects) {
			// Replaces any earlier collection for the type. This collection is the one that later
			// addCollectionToSharedObjects and addObjectToSharedObjects calls append to.
			allSystemsSharedObjects.put(objectType, objects);
		}
	}
	
	/**
	 * Only adds the objects which pass the filters provided by default.
	 * @param objectType
	 * @param objectsToAdd
	 */
	public void addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE objectType, Collection<ConsolidatedObject> objectsToAdd) {
		addCollectionToSharedObjects(objectType, objectsToAdd, true);
	}
	
	/**
	 * @param objectType
	 * @param objectsToAdd
	 * @param onlyPassedFilter - adds only objects which have 'pass filter' as 'true'
	 */
	public void addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE objectType, Collection<ConsolidatedObject> objectsToAdd,
			boolean onlyPassedFilter) {
		synchronized (allSystemsSharedObjects) {
			Collection<ConsolidatedObject> objects = allSystemsSharedObjects.get(objectType);
			// If addSharedObjects was never called for the type, the objects are dropped without
			// notice.
			if (objects != null) {
				for (ConsolidatedObject objectToAdd : objectsToAdd) {
					if (!onlyPassedFilter || objectToAdd.didPassFilter()) {
						objects.add(objectToAdd);
					}
				}
			}
		}
	}
	
	public void addObjectToSharedObjects(CONSOLIDATED_OBJECT_TYPE objectType, ConsolidatedObject objectToAdd) {
		synchronized (allSystemsSharedObjects) {
			Collection<ConsolidatedObject> objects = allSystemsSharedObjects.get(objectType);
			if (objects != null) {
				objects.add(objectToAdd);
			}
		}
	}

	public ObjectCounters getCountersOfObject(CONSOLIDATED_OBJECT_TYPE objectType) {
		return getObjectCounters(objectType, false);
	}

	public void addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE objectType, int total, int passedFilter) {
		// The counter is created on first use. Both values only accumulate, e.g. adding (10, 7)
		// then (5, 2) gives 9/15.
		ObjectCounters counter = getObjectCounters(objectType, true);
		counter.addToPassedFilter(passedFilter);
		counter.addToTotal(total);
	}
	// ----------------Utility Methods----------------//

	public SystemClassifiedObjects getClassifiedObjectsOfSystem(String systemId) {
		return classifiedObjectsBySystem.get(systemId);
	}
	
	public SystemClassifiedObjects getClassifiedCrossSystemObjects() {
		return getClassifiedObjectsOfSystem("CROSS_SYSTEM");
	}

	/**
	 * @param systemId
	 * @param objectsRelation
	 * @return If system doesn't have classifications, returns null
	 */
	public Map<String, AGroupOfObjects> getClassifiedObjects(String systemId,
		ObjectsRelationInfo objectsRelation) {
		SystemClassifiedObjects objectsOfSystem = getClassifiedObjectsOfSystem(systemId);
		if (objectsOfSystem != null) {
			return objectsOfSystem.getClassifications(objectsRelation);
		}
		return null;
	}

	/**
	 * Should be used when the operation is a cross-system one
	 * @param objectsRelation
	 */
	public Map<String, AGroupOfObjects> getClassifiedCrossSystemObjects(
		ObjectsRelationInfo objectsRelation) {
		return getClassifiedObjects("CROSS_SYSTEM", objectsRelation);
	}

	// ----------------Private Methods ----------------//
	/**
	 * @param key
	 * @param isCreate create an object if doesn't exist
	 * @return If exists, returns an object. If doesn't exist and isCreate is
	 *         true, creates a new instance. If doesn't exist and isCreate is
	 *         false, returns null.
	 */
	private ObjectCounters getObjectCounters(CONSOLIDATED_OBJECT_TYPE key,
		boolean isCreate) {
		ObjectCounters counter = null;
		synchronized (counters) {
			counter = counters.get(key);
			// Lookup and creation happen under one lock, so concurrent first calls for a type
			// share a single counter.
			if (counter == null && isCreate) {
				counter = new ObjectCounters();
				counters.put(key, counter);
			}
		}
		return counter;
	}
	
	/**
	 * @param systemId
	 * @param isCreate create an object if doesn't exist
	 * @return If exists, returns an object. If doesn't exist and isCreate is
	 *         true, creates a new instance. If doesn't exist and isCreate is
	 *         false, returns null.
	 */
	private SystemClassifiedObjects getClassifiedObjectsOfSystem(String systemId, boolean isCreate) {
		// "CROSS_SYSTEM" is stored in this same map, next to the real system ids.
		SystemClassifiedObjects systemClassifiedObjects = classifiedObjectsBySystem.get(systemId);
		if (systemClassifiedObjects == null && isCreate) {
			systemClassifiedObjects = new SystemClassifiedObjects();
			classifiedObjectsBySystem.put(systemId, systemClassifiedObjects);
		}
		return systemClassifiedObjects;
	}

	// ----------------Inner Classes----------------//

	/**
	 * Classified objects organized by their container type. (For example, host>luns, then lun is the container) 
	 * Key: classification (means what is the containerType & retrieved objectType) -> Value: map of containers organized by their named (for example) key, with underlying objects
	 */
	public static class SystemClassifiedObjects {
		/**
		 * A plain HashMap with no locking. addClassification replaces any earlier map for the same
		 * classification.
		 */
		private Map<ObjectsRelationInfo, Map<String, AGroupOfObjects>> classifications = 
				new HashMap<ObjectsRelationInfo, Map<String, AGroupOfObjects>>();
		
		public void addClassification(ObjectsRelationInfo classification, Map<String, AGroupOfObjects> classifiedObjects) {
			classifications.put(classification, classifiedObjects);
		}
		
		public AGroupOfObjects getClassifiedGroup(ObjectsRelationInfo classification, String classifiedKey) {
			Map<String, AGroupOfObjects> allClassifications = classifications.get(classification);
			if (allClassifications != null) {
				return allClassifications.get(classifiedKey);
			}
			return null;
		}
		
		public Map<String, AGroupOfObjects> getClassifications(ObjectsRelationInfo classification) {
			return classifications.get(classification);
		}
		
		public void copyClassifiedObjects(ObjectsRelationInfo srcClassification, ObjectsRelationInfo targetClassification) {
			Map<String, AGroupOfObjects> allClassifications = classifications.get(srcClassification);
			if (allClassifications != null) {
				// The target gets the same map instance as the source, not a copy, so a change
				// made through one is seen through the other.
				classifications.put(targetClassification, allClassifications);
			}
		}
		
		public Set<String> getAllKeys(ObjectsRelationInfo classification) {
			Map<String, AGroupOfObjects> allClassifications = classifications.get(classification);
			if (allClassifications != null) {
				// Returns the live key set view. Removing from it removes from the stored map.
				return allClassifications.keySet();
			}
			return null;
		}

	}
	
	public static class ObjectCounters implements Serializable {

		private static final long serialVersionUID = 8130445206306827944L;
		private int total = 0;
		private int passedFilter = 0;
		public int getTotal() {
			return total;
		}
		
		public int getPassedFilter() {
			return passedFilter;
		}
		
		public synchronized void addToTotal(int n) {
			this.total += n;
		}
		
		public synchronized void addToPassedFilter(int n) {
			this.passedFilter += n;
		}
		
		@Override
		public String toString() {
			// For example, 7 of 10 passing gives "7/10".
			return passedFilter + "/" + total;
		}
	}

	/**
	 * Returns the live map, read without the lock that guards it.
	 */
	public Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> getCounters() {
		return counters;
	}

	/**
	 * Systems that returned an error.
	 */
	public Map<String, MishmashError> getErrorSystems() {
		return errorSystems;
	}

	public void addErrorSystem(String systemId, MishmashError error) {
		// A later error for the same system id replaces the earlier one.
		synchronized (errorSystems) {
			errorSystems.put(systemId, error);
		}
	}
}
