/*
 * Builds a per-type lookup from attribute values to objects out of one SystemObjectsResponse, so
 * callers can find objects by a field other than their id. The constructor indexes everything up
 * front, and getObjectByTypeAndId only reads the result.
 */
package com.obtaren.msms;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 
 * @Description Holds a map containing object type and a an inner 
 *              hash-map structure which maps fields and the object's id. 
 *
 */
public class IndexedAdditionalTypes {

	/**
	 * Type, then indexed attribute value, then every object of that type holding that value.
	 */
	Map<DbObjectTypeEnum,Map<String,Collection<IDBObject>>> objectsMappingByType = new HashMap<DbObjectTypeEnum, Map<String,Collection<IDBObject>>>();
	
	public IndexedAdditionalTypes(SystemObjectsResponse additionalObjects,Map<DbObjectTypeEnum,String[]> attribsToIndexBy) {
		Map<DbObjectTypeEnum, Collection<IDBObject>> allObjects = additionalObjects.getObjects();
	
		for (DbObjectTypeEnum type : allObjects.keySet()){
			HashMap<String, Collection<IDBObject>> idToObjectMapping = new HashMap<String, Collection<IDBObject>>();
			Collection<IDBObject> collection = allObjects.get(type);
			for (IDBObject dbObject : collection) {
				String otherId = null;
				// Attributes are tried in order: with ["a","b"], an object whose "a" is null is
				// keyed by its "b" value.
				String[] typeAttribsList = attribsToIndexBy.get(type);
				// Index by the first attribute in the list that yields a value
				for (int i = 0; i < typeAttribsList.length && otherId == null; otherId = typeAttribsList[i] != null ? dbObject.getFieldValue(typeAttribsList[i]) : null, i++){}				
				// Objects with no value for any listed attribute are left out of the index.
				if (otherId != null){
					// Objects sharing a value accumulate in one list rather than overwriting each
					// other.
					Collection<IDBObject> mappedObjects = idToObjectMapping.get(otherId);
					if (mappedObjects == null){
						mappedObjects = new LinkedList<IDBObject>();
					}
					mappedObjects.add(dbObject);
					idToObjectMapping.put(otherId, mappedObjects);
				}
			}	
			objectsMappingByType.put(type,idToObjectMapping);
		}
	}
	
	/**
	 * Returns null both for a type absent from the response and for a value no object holds.
	 */
	public Collection<IDBObject> getObjectByTypeAndId(DbObjectTypeEnum type,String id){
		Collection<IDBObject> object = null;
		Map<String, Collection<IDBObject>> idsObjectsMapping = objectsMappingByType.get(type);
		if (idsObjectsMapping != null){
			object = idsObjectsMapping.get(id);
		}
		return object;
	}
}
