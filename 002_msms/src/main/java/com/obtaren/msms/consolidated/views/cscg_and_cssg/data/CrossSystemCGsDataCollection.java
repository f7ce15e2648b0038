package com.obtaren.msms.consolidated.views.cscg_and_cssg.data;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The class is used to collect data on empirical cross-systems CGs. It builds map between
 * internal CG_ID to cross-sytem CG ID. 
 * <p>
 * Special cases are defined when a system or a CG that belongs to CS-CG is removed from MSMS -- 
 * it would not be possible to pull data of the system in that case.
 * <p>
 * Note, that there might be a case when user is not privileged to CG of a cross-system CG. In this case 
 * we wold not be able to calculate data of the snapshot group in the cross-system SG.
 * <p>
 * CGs of systems that are missing in MSMS are returned as not accessible consolidated objects.
 */
public class CrossSystemCGsDataCollection {
    private static Logger log = Logger.getLogger(CrossSystemCGsDataCollection.class);

    private AbstractObjectFetcher.IDBAccess dbAccessor = null;
    
    private Set<String> systemsSelectedByGUI = null;
    private Set<String> systemsMonitoredByGUI = null;
    
    private Map<String, CrossSystemCGData> dataPerCscgID = new ConcurrentHashMap<>();
    private Map<String/*system ID*/,
                Map<String/*consistency group ID*/, 
                    String/*cross system CG ID*/>> cgToCrossSystemCgIdMap = new ConcurrentHashMap<>();
    
    private List<ConsolidatedObject> returnedNotAccessibleCGs = new ArrayList<>();
    
    
    // ========================================================================
    // ------------------------ Public methods. Start -------------------------
    // ========================================================================
    
    public CrossSystemCGsDataCollection(AbstractObjectFetcher.IDBAccess dbAccessor, 
                                        Collection<String> selectedSystems,
                                        Collection<String> allPrivilegedSystems) {
        this.dbAccessor = dbAccessor;
        // Copied into sets so later changes to the caller's collections do not alter lookups. A
        // null collection is treated as no systems.
        systemsSelectedByGUI = selectedSystems != null ? new HashSet<String>(selectedSystems) : new HashSet<String>();
        systemsMonitoredByGUI = allPrivilegedSystems != null ? new HashSet<String>(allPrivilegedSystems) : new HashSet<String>();
        
        // Everything is loaded from the database during construction. Failures are logged inside
        // init, so the object is always built, possibly with partial or empty maps.
        init();
    }
    
    
    public String getCrossSystemCGName(String crossSystemCGID) {
        CrossSystemCGData data = dataPerCscgID.get(crossSystemCGID);
        return (data != null) ? data.getCrossSystemCGName() : null;
    }
    
    
    public CrossSystemCGData getCrossSystemCGData(String crossSystemCGID) {
        return dataPerCscgID.get(crossSystemCGID);
    }
    
    
    public List<ConsolidatedObject> getRetrurnedNotAccessibleCGs() {
        return returnedNotAccessibleCGs;
    }
    
    
    /**
     * Returns null when the CG was not mapped. That happens for CGs on unmonitored systems, CGs
     * the user cannot read, and CGs not in any CS-CG.
     */
    public String getCrossSystemCGID(String cgID, String systemID) {
        String res = null;
        Map<String, String> systemCGs = cgToCrossSystemCgIdMap.get(systemID);
        if (systemCGs != null) {
            res = systemCGs.get(cgID);
        }
        return res;
    }
    
    /**
     * A look up method, returns whether certain cross-system Consistency Group should be skipped from any report
     */
    public boolean isSkipCrossSystemCG(String crossSystemCGID) {
        // Required before the lookup, because ConcurrentHashMap.get throws NullPointerException on
        // a null key. A CG that maps to no CS-CG is always skipped.
        if (crossSystemCGID == null) {
            return true;
        }
        
        CrossSystemCGData data = dataPerCscgID.get(crossSystemCGID);
        if (data != null) {
            // A CS-CG that includes a system missing from MSMS is always shown, regardless of
            // selection or privileges.
            if (!data.getMissingInMsmsSystemsPersistentIDs().isEmpty()) {
                return false;
            }
            // Otherwise it is skipped only when it has CGs but none is privileged on a selected,
            // monitored system. Example: 3 CGs, all on unselected systems, gives skip; 0 CGs gives
            // no skip.
            long totalCGsCount = data.getTotalCGsCount();
            return totalCGsCount != 0 
                    && !data.hasSelectedSystemsWithPrivilegedCGs();
        }
           
        // No data on the certain CS-CG - skip it
        return true;
    }
    
    // ========================================================================
    // ------------------------- Public methods. End --------------------------
    // ========================================================================
    
    
    
    private void init() {
        
        // Must run first. CG rows are attached to entries created here, and every row whose CS-CG
        // is absent is dropped by the continue below.
        initCrossSystemCGsData();
        
        if (log.isDebugEnabled()) {
            log.debug("Processing CGs belonging to oss System CGs");
        }
        try {
            Collection<IDBObject> cscgCGs = dbAccessor.getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, false);
             
            for (IDBObject cg: cscgCGs) {
                
                String cscgID = cg.getFieldValue("cscg_id");
                
                CrossSystemCGData cscgData = dataPerCscgID.get(cscgID);
                if (cscgData == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cross System CG does not exist. ID="+cscgID);
                    }
                    continue;
                }
                
                
                String systemName = null;
                boolean systemIsSelectedByGUI = false;
                boolean systemIsMonitoredByGUI = false;
                boolean userIsPrivilegedToSeeCG = false;
                
                String cgId   = cg.getFieldValue("cg_id");

      
                String systemPersistentID = cg.getFieldValue("system");
                // A null system ID means the persistent system is not registered in MSMS. Such CGs
                // go to the not-accessible list.
                String systemID = dbAccessor.getSystemIDByPersistentID(systemPersistentID);

                if (systemID != null) { // This is case when the cross-system CG belongs to the system that we collect data from Add cg<->cs_cg
                    systemName = dbAccessor.getSystemNameBySystemID(systemID);
                    systemIsSelectedByGUI = systemsSelectedByGUI.contains(systemID);
                    systemIsMonitoredByGUI = systemsMonitoredByGUI.contains(systemID);
                    
                    if (systemIsMonitoredByGUI) {
                        // Only monitored systems are queried. A null result is taken to mean the
                        // user cannot see this CG.
                        IDBObject msmsCG = dbAccessor.getObjectFromDB(systemID, DbObjectTypeEnum.CONSISTENCY_GROUP, cgId);
                        userIsPrivilegedToSeeCG = (msmsCG != null);
                    }
                     
                    // Only privileged CGs enter the CG-to-CS-CG map, so the reverse lookup never
                    // resolves a CG the user cannot read. If one CG appears under two CS-CGs, the
                    // later row wins.
                    if (userIsPrivilegedToSeeCG) {
                        Map<String, String> systemCGs = cgToCrossSystemCgIdMap.get(systemID);
                        if (systemCGs == null) {
                            systemCGs = new ConcurrentHashMap<>();
                            cgToCrossSystemCgIdMap.put(systemID, systemCGs);
                        }
                        systemCGs.put(cgId, cscgID);
                    }
                } else { // The cscg cg is related to a system that was removed from MSMS, abort collecting data from the system. Create returned object of this type instead
                    // Placeholder for a CG on a system missing in MSMS. The name is N/A and the
                    // persistent system ID is kept so the row can still be listed under its CS-CG.
                    ConsolidatedObject consolidatedCG = new ConsolidatedObject(cg, systemPersistentID,
                                                                               CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
                    consolidatedCG.setAdditionalFieldValue("CSCG_CGS_PARENT_ID_ATTR", cscgID);
                    consolidatedCG.setAdditionalFieldValue("name", "N/A");
                    consolidatedCG.setAdditionalFieldValue("id", cgId);
                    consolidatedCG.setAdditionalFieldValue("CSCG_CGS_UNMONITORED_SYSTEM_PERSISTENT_ID", systemPersistentID);
                    consolidatedCG.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", cscgData.getCrossSystemCGName());
                    
                    returnedNotAccessibleCGs.add(consolidatedCG);
                }
                
                // Called for every row with a known CS-CG, whether or not its system is in MSMS.
                cscgData.handleCG(cg, systemID, systemName,
                                  systemIsSelectedByGUI, systemIsMonitoredByGUI, userIsPrivilegedToSeeCG);
            }
        } catch (Exception e) {
            // Any failure stops processing of the remaining rows. Entries handled so far are kept.
            log.error("Failed getting "+PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG+" objects from database.", e);
        }
    }
    
    
    private void initCrossSystemCGsData() {
        if (log.isDebugEnabled()) {
            log.debug("Fetching "+PersistentDbObjectTypeEnum.CS_CONS_GROUP+" from persistent database.");
        }
        try {
            Collection<IDBObject> crossSystemCGs = dbAccessor.getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_CONS_GROUP, false);
            for (IDBObject cscg: crossSystemCGs) {
                String cscgID   = cscg.getFieldValue("id");
                String cscgName = cscg.getFieldValue("name");
                
                CrossSystemCGData cscgData = new CrossSystemCGData(cscgName);
                
                // A repeated CS-CG id replaces the earlier entry.
                dataPerCscgID.put(cscgID, cscgData);
            }
        } catch (Exception e) {
            log.error("Failed to fetch "+PersistentDbObjectTypeEnum.CS_CONS_GROUP+" from persistent database.", e);
        }
    }
    
    
}
