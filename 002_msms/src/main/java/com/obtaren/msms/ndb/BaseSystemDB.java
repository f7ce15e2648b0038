/*
 * Abstract in-memory store for the objects of one object type within one named system, keyed by
 * object id in a concurrent map. Each read passes every object through the optional
 * dbObjectModifier, which can write per-user fields into the stored object before it is returned
 * or copied out. An update replaces the stored DBObject with a new one built from the old fields
 * merged with the new ones, and keeps the old DomainInfo.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * In-memory management of objects of a specific object-type in a specific system.
 */
public abstract class BaseSystemDB {
    /**
     * Keyed by object id; adding an existing id replaces the stored object.
     */
    protected Map<String, DBObject> allObjects = new ConcurrentHashMap<String, DBObject>();
    private static Logger log = Logger.getLogger(BaseSystemDB.class);
    protected DbObjectTypeEnum objectType;
    /**
     * Null here; while it stays null, reads return objects without any per-user fields added.
     */
    protected IDBObjectModifier dbObjectModifier = null;

    protected String systemName;

    public String getSystemName() {
        return systemName;
    }

    public BaseSystemDB(DbObjectTypeEnum objectType, String systemName) {
        super();
        this.objectType = objectType;
        this.systemName = systemName;
    }

    public boolean deleteObject(String objectId) {
        // Returns true only if an object with that id was present and removed.
        return (this.allObjects.remove(objectId) != null);
    }

    /**
     * The modifier works on the stored object itself, so with DBObjectModifier the added fields
     * stay in the map entry after this call.
     */
    public IDBObject getObject(UserOnSystemPrivileges userPrivileges, String objectId) {
        IDBObject object = allObjects.get(objectId);
        if ( null != object && dbObjectModifier != null ) {
            dbObjectModifier.addAdditionalFields(userPrivileges, object);
        }
        return object;
    }

    /**
     * Each object is modified first and then copied via getAsMap, so the returned inner maps are
     * snapshots that include the added fields, keyed by object id.
     */
    public Map<String, Map<String, String>> getAllObjects(UserOnSystemPrivileges userPrivileges) {
        Map<String, Map<String, String>> objects = new HashMap<String, Map<String, String>>();
        for (DBObject object : allObjects.values()) {
            if (object != null) {
            	if (dbObjectModifier != null) {
            		dbObjectModifier.addAdditionalFields(userPrivileges, object);
            	}
                objects.put(object.getObjectId(), object.getAsMap());
            }
        }
        return objects;
    }
    
    /**
     * userPrivileges plays no part in counting; a null filter returns the map size, otherwise each
     * object is tested against the filter.
     */
    public int getNumberOfObjects(UserOnSystemPrivileges userPrivileges, FilterAttribute filter) {
    	if (null == filter) {
    		return allObjects.size();
    	} else {
    		int count = 0;
            for (DBObject object : allObjects.values()) {
            	if (object != null && filter.isPassFilter(object)) {
            		++count;
                }
            }
            return count;
    	}
    }
    
    /**
     * Returns a new map, but its values are the stored objects themselves, so changes to them
     * affect the store.
     */
    public Map<String, IDBObject> getAllObjectsAsRaw(UserOnSystemPrivileges userPrivileges) {
        Map<String, IDBObject> objects = new HashMap<String, IDBObject>();
        for (DBObject object : allObjects.values()) {
            if (object != null) {
            	if (dbObjectModifier != null) {
            		dbObjectModifier.addAdditionalFields(userPrivileges, object);
            	}
                objects.put(object.getObjectId(), object);
            }
        }
        return objects;
    }    

    public boolean updateObject(UserOnSystemPrivileges userPrivileges, String objectId,  Map<String, String> data) {
        // Going through getObject means the per-user fields are added to the old object first and
        // are carried into the merged map.
        IDBObject old = getObject(userPrivileges, objectId);
        if (old == null) {
            log.warn("Failed to find object. id:" + objectId);
            return false;
        }
        Map<String, String> oldData = old.getAsMap();
        // New values win on shared keys; for example, old {a=1, b=2} with data {b=3} gives {a=1,
        // b=3}.
        oldData.putAll(data);
        allObjects.put(objectId, new DBObject(oldData, objectId, this.objectType, ((DBObject) old).getDomainInfo()));
        return true;
    }

    /**
     * Replaces any object already stored under the same id.
     */
    public void addObject(DomainInfo domainInfo, String objectId, Map<String, String> objectData) {
    	this.allObjects.put(objectId, new DBObject(objectData, objectId, this.objectType, domainInfo));
    }

    public void addObject(String objectId, Map<String, String> objectData) {
    	// Stores the object with no DomainInfo.
    	this.addObject(null, objectId, objectData);
    }

    /**
     * Stores a ready-built DBObject as given, without wrapping it.
     */
    protected void addObject(String objectId, DBObject dbObject) {
    	this.allObjects.put(objectId, dbObject);
    }
}
