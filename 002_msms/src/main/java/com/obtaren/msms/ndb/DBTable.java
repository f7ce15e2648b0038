/*
 * Top-level in-memory table for one object type, split into per-system stores keyed by system
 * name. The handler type given at construction decides which BaseSystemDB subclass is built when a
 * system is first written to. Reads, updates and deletes never create a store and return null,
 * false or 0 when the system is absent. Queries across systems merge each system's results.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbHandlerType;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DBTable implements Serializable {
    private static Logger logger = Logger.getLogger(DBTable.class);
    private static final long serialVersionUID = 6842088270830324759L;
    /**
     * Concurrent so several threads can add and remove systems; new stores are published with
     * putIfAbsent in getSystemDB.
     */
    private ConcurrentHashMap<String, BaseSystemDB> systems = 
                new ConcurrentHashMap<String, BaseSystemDB>();
    private DbObjectTypeEnum objectType;
    private DbHandlerType handlerType;

    public DBTable(DbObjectTypeEnum objectType, DbHandlerType handlerType) {
        this.objectType = objectType;
        this.handlerType = handlerType;
    }

    /**
     * Drops the whole store and every object in it; returns true only if the system existed.
     */
    public boolean deleteSystem(String systemName) {
        return (null != systems.remove(systemName));
    }

    public boolean deleteObject(String systemName, String objectId) {
        // Looks up without creating, so deleting from an unknown system returns false.
        BaseSystemDB system = getSystemDB(systemName, false);
        if (system == null) {
            return false;
        }
        return system.deleteObject(objectId);
    }

    /**
     * The result nests system name, then object id, then field map. Each system gets the
     * privileges mapped to its own name; a system with no entry passes null down, which DBObject
     * treats as fully managed.
     */
    public Map<String, Map<String, Map<String, String>>> getAllObjects(Map<String, UserOnSystemPrivileges> userPrivileges) {
        Map<String, Map<String, Map<String, String>>> tableObjects = new HashMap<String, Map<String, Map<String, String>>>();
        for (BaseSystemDB system : systems.values()) {
            if (system != null) {
                Map<String, Map<String, String>> systemObjects = 
                		system.getAllObjects(userPrivileges.get(system.getSystemName()));
                if (systemObjects != null) {
                    tableObjects.put(system.getSystemName(), systemObjects);
                }
            }
        }
        return tableObjects;
    }

    /**
     * Returns the stored object itself after per-user fields are added, or null if the system or
     * object is missing.
     */
    public IDBObject getRawObjectById(UserOnSystemPrivileges userPrivileges, String systemName, String objectId) {
        BaseSystemDB system = getSystemDB(systemName, false);
        if (system == null) {
            return null;
        }
        return system.getObject(userPrivileges, objectId);
    }

    public int getNumberOfObjectsInSystem(UserOnSystemPrivileges userPrivileges, String systemName, FilterAttribute filter) {
        BaseSystemDB system = getSystemDB(systemName, false);
        if (system == null) {
            // An unknown system counts as 0 objects.
            return 0;
        }
        return system.getNumberOfObjects(userPrivileges, filter);
    }

    public void addObject(String systemName, String objectId, Map<String, String> objectData) {
    	// Adds the object with no DomainInfo.
    	this.addObject(null, systemName, objectId, objectData);
    }
    
    public void addObject(DomainInfo domainInfo, String systemName, String objectId, Map<String, String> objectData) {
        // The only write path that creates a system store on demand; the object replaces any
        // existing one with the same id.
        BaseSystemDB system = getSystemDB(systemName, true);
        system.addObject(domainInfo, objectId, objectData);
    }

    /**
     * Get all objects of all systems or of the specified system
     * @param systemName - if empty or null, all objects for all systems are returned.
     * @return Map host_name, Map column_name, column_value
     */
    public Map<String, Map<String, String>> getSystemObjects(UserOnSystemPrivileges userPrivileges, 
                                                             String systemName) {
        // Null or "" selects all systems; a named system that does not exist returns null rather
        // than an empty map.
        if (null != systemName
            && !systemName.isEmpty()) {
            BaseSystemDB system = getSystemDB(systemName, false);
            if (system == null){
                return null;
            }
            return system.getAllObjects(userPrivileges);
        } else {
            Map<String, Map<String, String>> allSystemObjects = new HashMap<String, Map<String,String>>();
            for ( BaseSystemDB system : systems.values() ){
                if (system != null){
                    Map<String, Map<String, String>> systemObjects = system.getAllObjects(userPrivileges);
                    if (systemObjects != null){
                        // Merged by object id alone, so an id present in two systems keeps the
                        // entry from whichever system is iterated last.
                        allSystemObjects.putAll(systemObjects);
                    }
                }
            }
            return allSystemObjects;
        }
    }    

    /**
     * Returns the stored objects themselves, no copy of the objects is made.
     */
    public Map<String, IDBObject> getObjectsOfSystemRaw(UserOnSystemPrivileges userPrivileges, 
                                                        String systemName) {
        // Same selection as getSystemObjects, but the values are the stored objects rather than
        // copies.
        if (null != systemName
            && !systemName.isEmpty()) {
            BaseSystemDB system = getSystemDB(systemName, false);
            if (system == null){
                return null;
            }
            return system.getAllObjectsAsRaw(userPrivileges);
        } else {
            Map<String, IDBObject> allSystemObjects = new HashMap<String, IDBObject>();
            for ( BaseSystemDB system : systems.values() ){
                if (system != null){
                    Map<String, IDBObject> systemObjects = system.getAllObjectsAsRaw(userPrivileges);
                    if (systemObjects != null){
                        // Entries with the same object id in different systems overwrite each
                        // other here too.
                        allSystemObjects.putAll(systemObjects);
                    }
                }
            }
            return allSystemObjects;
        }
    }    
    
    public void clear(){
        // Removes every system store and all their objects.
        systems.clear();
    }
    
    public boolean updateObject(UserOnSystemPrivileges userPrivileges, String groupName, String objectId, Map<String, String> data) {
        // groupName is used as the system-name key.
        BaseSystemDB system = getSystemDB(groupName, false);
        if (system == null) {
            logger.warn("group was not found. group:" + groupName);
            return false;
        }
        return system.updateObject(userPrivileges, objectId, data);
    }    

    private BaseSystemDB getSystemDB(String systemName, boolean shallCreateIfNotExist){
    	// Looks up without locking. When asked to create, it builds a store according to
    	// handlerType, with SimpleSystemDB for any unlisted type, and publishes it with
    	// putIfAbsent. If two threads race on the same name, both end up sharing one store and the
    	// losing instance is dropped.
    	BaseSystemDB system = systems.get(systemName);
        if ((system == null) && shallCreateIfNotExist) {
        	switch  (handlerType) {
        	case SINGLE_DOMAIN : system = new SingleDomainSystemDB(objectType, systemName); break;
        	case MULTI_DOMAIN : system = new MultiDomainSystemDB(objectType, systemName); break;
        	case MULTI_TENANT_SECURITY_ADMIN : system = new MultiDomainSecurityAdminDB(objectType, systemName); break; 
        	default :system = new SimpleSystemDB(objectType, systemName); break;
        	}

            BaseSystemDB oldSystem = systems.putIfAbsent(systemName, system);
            if (oldSystem != null) {
                // some other thread created the system instance already... we'll use it
                system = oldSystem;
            }
        }
        return system;
    }
}
