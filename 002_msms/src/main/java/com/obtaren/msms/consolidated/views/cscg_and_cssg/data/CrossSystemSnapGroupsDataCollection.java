/*
 * Builds, during construction, a per-cross-system-snapshot-group data table and a
 * system-to-snapshot-group-to-cross-system-snapshot-group ID map, using two database passes. The
 * first pass reads the cross-system snapshot groups and keeps only those whose cross-system CG
 * already has a name in the CG collection. The second pass reads the member rows, maps each member
 * on a known system, and counts every member into its group's data. Once built,
 * handleSnapshotGroup routes per-system snapshot groups to their group's data through that map,
 * and isSkipCrossSystemSnapGroup defers to the CG collection's skip rule, so that collection must
 * be fully built before it is passed in.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.data;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The class in used to collect data on empirical cross-systems snapshot group. It builds map between
 * internal SG_ID to cross-system SG ID.
 */
public class CrossSystemSnapGroupsDataCollection {
    private static Logger log = Logger.getLogger(CrossSystemSnapGroupsDataCollection.class);
    
    private AbstractObjectFetcher.IDBAccess dbAccessor = null;
    
    private Set<String> systemsSelectedByGUI = null;
    private Set<String> systemsMonitoredByGUI = null;
    
    private CrossSystemCGsDataCollection crossSystemCGsDataCollection = null;
    
    private Map<String, CrossSystemSnapGroupData> dataPerCssgID = new ConcurrentHashMap<>();
    /**
     * Inner maps are created on demand in init, one per system that has at least one mapped
     * member.
     */
    private Map<String/*system ID*/,
                Map<String/*snapshot group ID*/,
                    String/*cross system Snapshot Group ID*/>> snapGroupIdToCrossSystemSnapGroupIdMap = new ConcurrentHashMap<>();
    
    
    
    public CrossSystemSnapGroupsDataCollection(AbstractObjectFetcher.IDBAccess dbAccessor, 
                                               CrossSystemCGsDataCollection crossSystemCGsDataCollection, 
                                               Collection<String> selectedSystems,
                                               Collection<String> allPrivilegedSystems) {
        this.dbAccessor = dbAccessor;
        this.crossSystemCGsDataCollection = crossSystemCGsDataCollection;
        systemsSelectedByGUI = selectedSystems != null ? new HashSet<String>(selectedSystems) : new HashSet<String>();
        systemsMonitoredByGUI = allPrivilegedSystems != null ? new HashSet<String>(allPrivilegedSystems) : new HashSet<String>();
        
        // Loading happens inside the constructor so lookups work as soon as the object exists; a
        // database failure is only logged, which can leave the maps empty or partly filled.
        init();
    }
    
    
    public CrossSystemSnapGroupData getCrossSystemSnapGroupData(String crossSystemSnapGroupID) {
        return dataPerCssgID.get(crossSystemSnapGroupID);
    }
    
    
    /**
     * Returns null when the system has no entry or the snapshot group is not a member of any kept
     * cross-system group; systemID must be non-null, because ConcurrentHashMap rejects null keys.
     */
    public String getCrossSystemSnapGroupID(String snapGroupID, String systemID) {
        String res = null;
        Map<String, String> systemSnapGroups = snapGroupIdToCrossSystemSnapGroupIdMap.get(systemID);
        if (systemSnapGroups != null) {
            res = systemSnapGroups.get(snapGroupID);
        }
        return res;
    }
    
    
    /**
     * The snapshot group is matched by its snap_group_descriptor field together with its system
     * ID; groups that belong to no tracked cross-system group are ignored without any log entry.
     */
    public void handleSnapshotGroup(ConsolidatedObject snapGroup) {
        String snapGroupID = snapGroup.getFieldValue("snap_group_descriptor");
        String systemID = snapGroup.getSystemId();
        
        String crossSystemSnapGroupID = getCrossSystemSnapGroupID(snapGroupID, systemID);
        if (crossSystemSnapGroupID != null) {
            CrossSystemSnapGroupData crossSystemSnapGroupData = getCrossSystemSnapGroupData(crossSystemSnapGroupID);
            if (crossSystemSnapGroupData != null) {
                crossSystemSnapGroupData.handleSystemSnapGroup(snapGroup);
            }
        }
    }
    
    
    /**
     * A null or unknown ID is skipped; otherwise the answer is that of the owning cross-system CG,
     * e.g. a CG whose privileged members all sit on unselected systems makes every snapshot group
     * on it skipped.
     */
    public boolean isSkipCrossSystemSnapGroup(String crossSystemSnapGroupID) {
        if (crossSystemSnapGroupID == null) {
            return true;
        }
        
        CrossSystemSnapGroupData crossSystemSnapGroupData = getCrossSystemSnapGroupData(crossSystemSnapGroupID);
        if (crossSystemSnapGroupData != null) {
            String crossSystemCGID = crossSystemSnapGroupData.getCrossSystemCGID();
            return crossSystemCGsDataCollection.isSkipCrossSystemCG(crossSystemCGID);
        }
        
        return true;
    }
    
    
    
    private void init() {
        
        // Must run first: the member pass below drops rows whose cross-system snapshot group is
        // not already in the table.
        initCrossSystemSnapGroupsData();
        
        if (log.isDebugEnabled()) {
            log.debug("Processing CGs belonging to oss System CGs");
        }
        try {
            Collection<IDBObject> cssgSGs = dbAccessor.getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG, false);
             
            for (IDBObject sg: cssgSGs) {
                
                String crossSystemSnapGroupID = sg.getFieldValue("cssg_id");
                
                CrossSystemSnapGroupData crossSystemSnapGroupData = dataPerCssgID.get(crossSystemSnapGroupID);
                if (crossSystemSnapGroupData == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cross System Snapshot Group does not exists. ID="+crossSystemSnapGroupID);
                    }
                    // Members of groups dropped by the first pass, including those whose CG was
                    // unknown, end up here and are skipped.
                    continue;
                }
                
                String systemPersistentID = sg.getFieldValue("system");
                String systemID = dbAccessor.getSystemIDByPersistentID(systemPersistentID);
                
                String snapGroupID = sg.getFieldValue("sg_id");
                
                // Members on a system that does not resolve get no map entry, yet still raise the
                // group's total below.
                if (systemID != null) {
                    Map<String, String> systemSnapGroups = snapGroupIdToCrossSystemSnapGroupIdMap.get(systemID);
                    if (systemSnapGroups == null) {
                        systemSnapGroups = new ConcurrentHashMap<>();
                        snapGroupIdToCrossSystemSnapGroupIdMap.put(systemID, systemSnapGroups);
                    }
                    
                    // A repeated system and snapshot group pair overwrites the earlier mapping, so
                    // the last row read wins.
                    systemSnapGroups.put(snapGroupID, crossSystemSnapGroupID);
                }
                
                crossSystemSnapGroupData.handleSnapGroup(sg, systemID);
            }
        } catch (Exception e) {
            log.error("Failed getting "+PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG+" objects from database.", e);
        }
    }
    
    
    private void initCrossSystemSnapGroupsData() {
        if (log.isDebugEnabled()) {
            log.debug("Fetching "+PersistentDbObjectTypeEnum.CS_SNAP_GROUP+" from persistent database.");
        }
        try {
            Collection<IDBObject> crossSystemSnapGroups = dbAccessor.getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, false);
            for (IDBObject cssg: crossSystemSnapGroups) {
                String crossSystemSnapGroupID   = cssg.getFieldValue("id");
                String crossSystemSnapGroupName = cssg.getFieldValue("name");
                String crossSystemCGID = cssg.getFieldValue("cscg_id");
                
                String crossSystemCGName = crossSystemCGsDataCollection.getCrossSystemCGName(crossSystemCGID);
                if (crossSystemCGName == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cross System CG does not exists. ID="+crossSystemCGID);
                    }
                    // Without a known CG name the group is left out of the table entirely, so
                    // later lookups return null and isSkipCrossSystemSnapGroup reports it as
                    // skipped.
                    continue;
                }
                
                CrossSystemSnapGroupData cssgData = new CrossSystemSnapGroupData(crossSystemSnapGroupName, 
                                                                                 crossSystemCGID, 
                                                                                 crossSystemCGName);
                // A repeated cross-system snapshot group ID replaces the earlier entry.
                dataPerCssgID.put(crossSystemSnapGroupID, cssgData);
            }
        } catch (Exception e) {
            log.error("Failed to fetch "+PersistentDbObjectTypeEnum.CS_SNAP_GROUP+" from persistent database.", e);
        }
    }
}
