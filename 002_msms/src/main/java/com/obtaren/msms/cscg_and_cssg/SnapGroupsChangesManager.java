/*
 * Keeps track, for each storage system, of which snapshots belong to snapshot groups, and flags
 * the system when a member snapshot leaves its group so stale groups can be cleaned up later. A
 * singleton created by init holds a concurrent map from system ID to a per-system tracker.
 * addSystem picks a real or a do-nothing tracker based on CSCG support, and snapshot events are
 * routed to it by system ID. afterPeriodicUpdate runs the cleanup only when the tracker's flag is
 * set. Events for systems that are not registered are logged at debug level and dropped.
 */
package com.obtaren.msms.cscg_and_cssg;

import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SnapGroupsChangesManager {

    private final static Logger log = Logger.getLogger(SnapGroupsChangesManager.class);

    public MsmsMonitor msmsMonitor = null;
    private UserContext userContext = UserContext.getContext(null);
    private Map<String, SystemSnapGroupsManager>  managersPerSystem = new ConcurrentHashMap<>();
    /**
     * Stays null until init runs, so callers of instance() must not run before init.
     */
    private static SnapGroupsChangesManager instance = null;



    public static SnapGroupsChangesManager instance() {
        return instance;
    }

    public static void init(MsmsMonitor msmsMonitor) {
        instance = new SnapGroupsChangesManager(msmsMonitor);
    }

    private SnapGroupsChangesManager(MsmsMonitor msmsMonitor) {
        this.msmsMonitor = msmsMonitor;
    }

    /**
     * The tracker is put in the map before its init runs, so if init fails the system stays
     * registered with an empty ID set. Events are still routed to it, and later add events still
     * fill the set.
     */
    public void addSystem(String systemID) {
        SystemSnapGroupsManager sysManager = null;
        if (isSkipSystem(systemID)) {
            sysManager = new SystemDisabledSnapGroupsManager(systemID);
        } else {
            sysManager = new SystemSnapGroupsManager(systemID);
        }
        managersPerSystem.put(systemID, sysManager);
        try {
            sysManager.init();
        } catch (DbException | SQLException e) {
            log.error("Failed to add system " + systemID + " to SnapGroupsChangesManager", e);
        }


    }

    /**
     * Dropping the tracker also drops any pending change flag, so a later afterPeriodicUpdate for
     * this system only logs that the system was not found.
     */
    public void removeSystem(String systemID) {
        if (log.isDebugEnabled()) {
            log.debug("System removed: " + systemID);
        }
        managersPerSystem.remove(systemID);
    }

    public void snapshotAdded(Map<String, String> snapshot, String systemID) {
        SystemSnapGroupsManager sysManager = managersPerSystem.get(systemID);
        if (sysManager == null) {
            if (log.isDebugEnabled()) {
                log.debug("System not found " + systemID);
            }
            return;
        } else {
            sysManager.snapshotAdded(snapshot);
        }
    }

    public void snapshotRemoved(Map<String, String> snapshot, String systemID) {
        SystemSnapGroupsManager sysManager = managersPerSystem.get(systemID);
        if (sysManager == null) {
            if (log.isDebugEnabled()) {
                log.debug("System not found " + systemID);
            }
            return;
        } else {
            sysManager.snapshotRemoved(snapshot);
        }
    }

    public void snapshotChanged(Map<String, String> snapshot, String systemID) {
        if (log.isDebugEnabled()) {
            log.debug("System added: " + systemID);
        }
        SystemSnapGroupsManager sysManager = managersPerSystem.get(systemID);
        if (sysManager == null) {
            if (log.isDebugEnabled()) {
                log.debug("System not found " + systemID);
            }
            return;
        } else {
            sysManager.snapshotChanged(snapshot);
        }
    }

    public void afterPeriodicUpdate(String systemID) {
        SystemSnapGroupsManager sysManager = managersPerSystem.get(systemID);
        if (sysManager == null) {
            if (log.isDebugEnabled()) {
                log.debug("System not found " + systemID);
            }
        } else {
            sysManager.afterPeriodicUpdate();
        }
    }

    private boolean isSkipSystem(String systemID) {
        return ! CscgAndCssgManager.instance().isCSCGSupported(systemID);
    }


    /**
     * Returns false for unknown systems. It also always returns false for the disabled tracker,
     * because that tracker never sets the flag.
     */
    public boolean isHandleChanges(String systemID) {
        SystemSnapGroupsManager sysManager = managersPerSystem.get(systemID);
        if (sysManager == null) {
            return false;
        }
        return sysManager.isHandleChanges();
    }

    private class SystemSnapGroupsManager {
        private String systemID = null;
        /**
         * Only group members are tracked, so removing or changing a snapshot that is not in a
         * group never raises the flag.
         */
        private Set<String> snapGroupsSnapshotIDs = new HashSet<>();
        /**
         * Set when a member is removed or its group is disbanded. It is cleared only after a
         * successful cleanup in afterPeriodicUpdate.
         */
        private boolean handleSnapshotGroupsChange = false;

        public SystemSnapGroupsManager(String systemID) {
            this.systemID = systemID;
        }

        public void init() throws SQLException, DbException {
            if (log.isDebugEnabled()) {
                log.debug("Initiating Snapshots belonging to Snapshot Groups on system " + systemID);
            }
            Collection<IDBObject> volumes = msmsMonitor.readRawObjects(userContext, systemID, DbObjectTypeEnum.VOLUME);
            for (IDBObject vol : volumes) {
                // only snapshots (volumes with a master) that are part of a snapshot group
                String masterID = vol.getFieldValue("master_id");
                if (!"0".equals(masterID)) {
                    String sgName = vol.getFieldValue("sg_name");
                    // A missing (null) sg_name also passes this test, so only an explicit empty
                    // string excludes the volume.
                    if (!"".equals(sgName)) {
                        String ID = vol.getFieldValue("id");
                        snapGroupsSnapshotIDs.add(ID);
                    }
                }
            }
        }

        /**
         * Unlike init, this does not check master_id, so it relies on callers passing only
         * snapshots. A new member never sets the flag, because adding does not require cleanup.
         * For example, id "17" with sg_name "sgA" is tracked, while sg_name "" is ignored.
         */
        public void snapshotAdded(Map<String, String> snapshotFields) {
            String ID = snapshotFields.get("id");
            String sgName = snapshotFields.get("sg_name");
            if (!"".equals(sgName)) {
                if (log.isDebugEnabled()) {
                    log.debug("Snapshot added id=" + ID + ",sgName=" + sgName + ",system " + systemID);
                }
                snapGroupsSnapshotIDs.add(ID);
            }
        }

        public void snapshotRemoved(Map<String, String> snapshotFields) {
            String ID = snapshotFields.get("id");
            // remove returns true only if the ID was tracked. A duplicate remove event, or the
            // removal of an ungrouped snapshot, therefore leaves the flag untouched.
            if (snapGroupsSnapshotIDs.remove(ID)) {
                if (log.isDebugEnabled()) {
                    log.debug("Snapshot removed " + ID + " on system " + systemID);
                }
                handleSnapshotGroupsChange = true;
            }
        }

        public void snapshotChanged(Map<String, String> snapshotFields) {
            String ID = snapshotFields.get("id");
            // A snapshot that was not a member and now reports a group name is not added here.
            // Only add events and init put IDs into the set.
            if ( ! snapGroupsSnapshotIDs.contains(ID)) {
                return;
            }
            String sgName = snapshotFields.get("sg_name");
            // Moving from one non-empty group name to another keeps the snapshot tracked and
            // raises no flag. Only an empty name counts as leaving the group.
            if ("".equals(sgName)) {
                 if (log.isDebugEnabled()) {
                     log.debug("Snapshot group of Snapshot " + ID + " on system " + systemID + " was disbanded");
                }
                snapGroupsSnapshotIDs.remove(ID);
                handleSnapshotGroupsChange = true;
            }
        }


        public void afterPeriodicUpdate() {

            if (handleSnapshotGroupsChange) {
                if (log.isDebugEnabled()) {
                    log.debug("Handling Snapshot Group changes on system " + systemID);
                }

                try {
                    // delete snapshot groups known to the database but no longer present on the system
                    Set<String> msmsSnapGroupsIDs = CscgAndCssgManager.instance().getMsmsSnapGroupsIDsOnSystem(systemID);
                    Set<String> databaseSnapGroupsIDs = CscgAndCssgManager.instance().getCrossSystemSGsSnapGroupsIDsOnSystem(systemID);
                    // Set difference done in place on the returned set. For example, database
                    // {a,b,c} minus system {b} leaves {a,c} to delete, and an empty result skips
                    // the delete call.
                    databaseSnapGroupsIDs.removeAll(msmsSnapGroupsIDs);
                    if (! databaseSnapGroupsIDs.isEmpty()) {
                        CscgAndCssgManager.instance().deleteSnapGroupsFromSystem(databaseSnapGroupsIDs, systemID);
                    }
                    // Reached only when both reads and any deletion succeed. On an exception the
                    // flag stays set, so the next periodic update tries again.
                    handleSnapshotGroupsChange = false;
                } catch (DbException | SQLException e) {
                    log.error("Failed to fetch Snapshot Groups from MSMS on system " + systemID);
                }
            }
        }


        public boolean isHandleChanges() {
            return handleSnapshotGroupsChange;
        }
    }

    // Used for systems without CSCG support: ignores all snapshot events
    private class SystemDisabledSnapGroupsManager extends SystemSnapGroupsManager {

        public SystemDisabledSnapGroupsManager(String systemID) {
            super(systemID);
        }

        /**
         * Reads nothing, so the ID set stays empty and the flag stays false for the life of this
         * tracker.
         */
        @Override
        public void init() throws DbException {}

        @Override
        public void snapshotAdded(Map<String, String> snapshotFields) {}

        @Override
        public void snapshotRemoved(Map<String, String> snapshotFields) {}

        @Override
        public void snapshotChanged(Map<String, String> snapshotFields) {}

        /**
         * Combined with the no-op handlers above, the flag can never be set, so no cleanup ever
         * runs for these systems.
         */
        @Override
        public void afterPeriodicUpdate() {}

    }

}
