/*
 * Collects changes to monitored objects and queues them as flat string maps for a search index
 * consumer. The constructor fills two static maps: searchTypes, from an object type's DB name to
 * the field holding its searchable name, and searchParentTypes, from a type to the field holding
 * its parent's name. addChange drops types missing from searchTypes, builds a map with system, id,
 * object_type, name and an optional parent, adds type-specific attributes, and queues it with the
 * change type and user context. Consumers take entries with getNextChangeObject, which waits up to
 * a timeout, and the two remove-message methods queue bulk removals that carry only the system
 * and, for types, the object type.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.Util;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.consolidated.infras.FieldConstants;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SearchEngineChangesQueue {

    Logger log = Logger.getLogger(SearchEngineChangesQueue.class);

    // Types, which aren't in this list, won't be searchable
    static final Map<String, String> searchTypes = new HashMap<String, String>();

    /**
     * Maps an object type's DB name to the raw field whose value becomes the entry's "parent";
     * types without an entry get no parent from this map, though the per-type step may still set
     * one.
     */
    static final Map<String, String> searchParentTypes = new HashMap<String, String>();
    // Queue of changes to be updated in the search engine
    BlockingQueue<SearchChangeObject> changesQueue;
    // The parent object
    ISearchEngine parentSearchEngine = null;
    /**
     * Used only to read the XMIRROR object behind an asynchronous volume remote mirror.
     */
    private MsmsMonitor msmsMonitor;

    /**
     * The maps are static but filled here, so each new instance re-puts the same keys with the
     * same values. Remote mirrors and data migrations read their name from
     * Constants.LOCAL_NAME_TAG entries and ports from "port_name"; every other listed type uses
     * "name".
     */
    public SearchEngineChangesQueue(SearchEngine parentSearchEngine, MsmsMonitor msmsMonitor) {
        searchTypes.put(DbObjectTypeEnum.POOL.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.VOLUME.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.USER.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.USER_GROUP.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.HOST.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.CLUSTER.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.CONSISTENCY_GROUP.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.REMOTE_MIRROR.getDBName(), Constants.LOCAL_NAME_TAG[1]);
        searchTypes.put(DbObjectTypeEnum.DATA_MIGRATION.getDBName(), Constants.LOCAL_NAME_TAG[0]);
        searchTypes.put(DbObjectTypeEnum.OLVM.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.TARGET.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.PORT.getDBName(), "port_name");
        searchTypes.put(DbObjectTypeEnum.PERF_CLASS.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.SNAPSHOT_GROUP.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.IPINTERFACE.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.THREE_WAY_MIRROR.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.DOMAIN.getDBName(), "name");
        searchTypes.put(DbObjectTypeEnum.GLOBAL_DOMAIN.getDBName(), "name");
        searchTypes.put(PersistentDbObjectTypeEnum.CS_CONS_GROUP.getRelatedDbObjectType().getDBName(), "name");
        searchTypes.put(PersistentDbObjectTypeEnum.CS_SNAP_GROUP.getRelatedDbObjectType().getDBName(), "name");
        searchParentTypes.put(DbObjectTypeEnum.VOLUME.getDBName(), "pool_name");
        searchParentTypes.put(DbObjectTypeEnum.USER.getDBName(), "group");
        searchParentTypes.put(DbObjectTypeEnum.HOST.getDBName(), "cluster");
        searchParentTypes.put(DbObjectTypeEnum.PORT.getDBName(), "host");
        searchParentTypes.put(DbObjectTypeEnum.SNAPSHOT_GROUP.getDBName(), "cg");
        searchParentTypes.put(DbObjectTypeEnum.REMOTE_MIRROR.getDBName(), "cg");
        changesQueue = new LinkedBlockingQueue<SearchChangeObject>();
        this.parentSearchEngine = parentSearchEngine;
        this.msmsMonitor = msmsMonitor;
    }


    /**
     * Check if an object type is in the list of searchable types.
     * Note that if this function returns false, the object type is never searchable.
     * However, if it returns true, this doesn't mean that the object type is searchable.
     * It also depends on the search configuration for each specific user.
     *
     * @param objectType
     * @return true if the object type can be searchable (but it also depends on user's search configuration), otherwise false.
     */
    public boolean isSearchable(String objectType) {
        return searchTypes.containsKey(objectType);
    }

    // Helper function for adding new changes
    public void addChange(Map<String, String> updatedObject,
                          String systemName, String objectType, String objectId, SEARCH_CHANGE_TYPE changeType, UserContext userContext) {
        // Types absent from searchTypes are dropped without a log, so for example an XMIRROR
        // change never reaches the queue.
        if (searchTypes.containsKey(objectType)) {
            Map<String, String> searchObjectMap = createSearchObjectMap(updatedObject, objectType, systemName, objectId, userContext);
            if (searchObjectMap != null) {
                SearchChangeObject searchObject = new SearchChangeObject(
                        searchObjectMap, changeType, userContext);
                // The LinkedBlockingQueue is created without a capacity, so add does not block or
                // fail for lack of room.
                changesQueue.add(searchObject);
            }
        }
    }

    // Get the next available change object if there is something in the queue
    public SearchChangeObject getNextChangeObject(long timeToWaitInMillis)
            throws InterruptedException {
        // size() is only called when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("Number of changes to update search DB: " + changesQueue.size());
        }
        // Returns null when nothing arrives within the timeout; an interrupt while waiting is
        // thrown to the caller.
        return changesQueue.poll(timeToWaitInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The "name" value is looked up through searchTypes: for a port, searchTypes gives
     * "port_name", so object.get("port_name") becomes "name". Any exception is logged and the
     * partly filled map is still returned, so the change is queued with the fields set before the
     * failure.
     */
    private Map<String, String> createSearchObjectMap(
            Map<String, String> object, String objectType, String systemName, String objectId, UserContext userContext) {
        Map<String, String> searchObject = new HashMap<String, String>();
        try {
            searchObject.put("system", systemName);
            searchObject.put("id", objectId);
            searchObject.put("object_type", objectType);
            searchObject.put("name", object.get(searchTypes.get(objectType)));

            // This generic parent may be overwritten below: snapshots, remote mirrors, three-way
            // mirrors and CS snap groups each set "parent" themselves.
            String parentObjectElementName = getParentObjectElementName(objectType);
            if (parentObjectElementName != null) {
                searchObject.put("parent", object.get(parentObjectElementName));
            }

            // Converts the DB name back to the enum so the switch below can pick type-specific
            // attributes.
            DbObjectTypeEnum objectTypeEnum = DbObjectTypeEnum.getObjectType(objectType);
            // Add more attributes to the object based on the object type
            updateObjectAttributesByObjectType(objectTypeEnum, searchObject, object, userContext);
        } catch (Exception e) {
            log.error("Failed to create search object map", e);
        }
        return searchObject;
    }

    /**
     * A null result makes createSearchObjectMap leave "parent" out of the map.
     */
    private String getParentObjectElementName(String objectType) {
        if (searchParentTypes.containsKey(objectType)) {
            return searchParentTypes.get(objectType);
        }

        return null;
    }

    /**
     * Adds fields that depend on the object type to searchObject, reading from the raw object;
     * types without a case get nothing extra.
     */
    private void updateObjectAttributesByObjectType(DbObjectTypeEnum objectType,
                                                    Map<String, String> searchObject, Map<String, String> object,
                                                    UserContext userContext) {
        switch (objectType) {
            case VOLUME:
                // Add the SSD caching flag
                searchObject.put("ssd_caching",
                        object.get("ssd_caching") == null ? "disabled" : object
                                .get("ssd_caching"));
                // Any master_id other than "0" is treated as a snapshot, whose parent becomes
                // master_name instead of the pool_name set earlier.
                boolean isSnapshot = !object.get("master_id").equals("0");
                if (isSnapshot) {
                    searchObject.put("is_snapshot", "true");
                    searchObject.put("parent",
                            object.get("master_name"));
                    searchObject.put("second_parent",
                            object.get("cg_name"));
                    searchObject.put("internal",
                            object.get("internal"));
                }
                // Missing values get defaults, "no" here and "disabled" for ssd_caching, so these
                // keys are present for every volume.
                String compressinStatus = object.get("compressed");
                searchObject.put("compressed", compressinStatus == null ? "no" : compressinStatus);
                break;
            case PORT:
                searchObject.put("type", object.get("type"));
                break;
            case TARGET:
                // Target entries take their type from the "xiv_target" field, not from "type".
                searchObject.put("type", object.get("xiv_target"));
                break;
            case IPINTERFACE:
                searchObject.put("type", object.get("type"));
                break;
            case REMOTE_MIRROR:
                try {
                    // The mirror_object field tells whether this mirrors a volume or a CG
                    String mirrorObjectType = object.get("mirror_object");
                    // Without mirror_object the entry keeps only the generic fields, including the
                    // parent taken from "cg".
                    if (mirrorObjectType == null) {
                        break;
                    }

                    // Blanks the parent that createSearchObjectMap copied from "cg".
                    searchObject.put("parent", "");
                    searchObject.put("target_id", object.get("target_id"));
                    searchObject.put("target_name", object.get("target_name"));
                    searchObject.put("remote_mirror_id", object.get("remote_mirror_id"));
                    searchObject.put("designation", object.get("designation"));
                    searchObject.put("current_role", object.get("current_role"));
                    searchObject.put("mirror_object", object.get("mirror_object"));
                    if ("Volume".equals(mirrorObjectType)) {
						// Tries the first LOCAL_ID_TAG field and falls back to the second when the
						// first is absent.
						String volumeId = object.get(Constants.LOCAL_ID_TAG[0]);
						if (volumeId == null) {
							volumeId = object.get(Constants.LOCAL_ID_TAG[1]);
						}
                        searchObject.put("local_volume_id", volumeId);

                        // Async mirror related attributes
                        String xMirrorId = object.get("xmirror_uid");
                        // A missing xmirror_uid or the value "-1" leaves the switch here, so the
                        // xmirror fields are not added.
                        if (xMirrorId == null || xMirrorId.equals("-1")) {
                            break;
                        }

                        String machineId = searchObject.get("system");
                        // Reads the XMIRROR on the same system as the mirror; a null or empty
                        // result leaves the xmirror fields out.
                        IDBObject xmirror = msmsMonitor.readRawObjects(userContext, machineId, DbObjectTypeEnum.XMIRROR, xMirrorId);
                        if (xmirror == null || xmirror.isEmpty()) {
                            break;
                        }

                        searchObject.put("xmirror", "yes");
                        searchObject.put("xmirror_global_id", xmirror.getFieldValue("xmirror_global_id"));
                        searchObject.put("xmirror_uid", xmirror.getFieldValue("id"));
                    }
                } catch (Exception e) {
                    // A failure only loses the attributes not yet put; the entry is still queued
                    // with what was set before it.
                    log.error("Exception while handling REMOTE_MIRROR change", e);
                }
                break;
            case THREE_WAY_MIRROR:
                searchObject.put("parent", "");
                String defaultSystem = null;

                StringBuilder defaultSystems = new StringBuilder();
                // Each non-empty system id is appended with a trailing comma and defaultSystem
                // keeps the last one: values "A", "", "B" give "A,B," and "B". With no non-empty
                // value defaultSystem stays null.
                for (String key : FieldConstants.THREE_WAY_SYSTEMS_SYSTEM_IDS) {
                    String value = object.get(key);
                    if (!Util.isEmpty(value)) {
                        defaultSystem = value;
                        defaultSystems.append(defaultSystem).append(",");
                    }
                }
                // When AuthenticationCenter reports enabled, the whole list is stored; otherwise
                // only the last non-empty id.
                boolean isInServerMode = AuthenticationCenter.instance().isEnabled();
                searchObject.put(" systems", isInServerMode ? defaultSystems.toString() : defaultSystem);
                break;
            case CS_SNAP_GROUP:
                // CS snap groups take their parent from cscg_id.
                searchObject.put("parent",
                        object.get("cscg_id"));
                break;
            default:
                // We don't require any modifications
                break;
        }
    }

    /**
     * The map holds only "system", so a SearchKey built from it has null id and name and the
     * object type "_na_".
     */
    public void addMachineRemovedMessage(String systemName) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("system", systemName);
        SearchChangeObject machineRemovedMessage = new SearchChangeObject(fields, SEARCH_CHANGE_TYPE.REMOVE_SYSTEM, UserContext.getContext(null));
        changesQueue.add(machineRemovedMessage);
    }

    /**
     * Queues a removal of every entry of one object type on one system; only system and
     * object_type are set.
     */
    public void addTypeRemoveMessage(String systemName, DbObjectTypeEnum objectType, UserContext userContext) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("system", systemName);
        fields.put("object_type", objectType.getDBName());
        SearchChangeObject machineRemovedMessage = new SearchChangeObject(fields, SEARCH_CHANGE_TYPE.REMOVE_TYPE, userContext);
        changesQueue.add(machineRemovedMessage);
    }

    // The queue type (add, change, remove, remove system, remove type)
    public enum SEARCH_CHANGE_TYPE {
        ADD, CHANGE, REMOVE, REMOVE_SYSTEM, REMOVE_TYPE
    }

    // The structure of change objects
    public static class SearchChangeObject {
        Map<String, String> properties;
        SEARCH_CHANGE_TYPE changeType;
        UserContext userContext;

        public SearchChangeObject(Map<String, String> updatedObject,
                                  SEARCH_CHANGE_TYPE changeType, UserContext userContext) {
            super();
            properties = updatedObject;
            this.changeType = changeType;
            this.userContext = userContext;
        }

        @Override
        public String toString() {
            // Lists the change type followed by each property as key:value, in the map's iteration
            // order.
            String result = "change type: " + changeType.toString();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                result += ", " + entry.getKey() + ":" + entry.getValue();
            }
            return result;
        }
    }
}
