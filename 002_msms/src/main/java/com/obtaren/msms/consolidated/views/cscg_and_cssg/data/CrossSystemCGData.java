package com.obtaren.msms.consolidated.views.cscg_and_cssg.data;

import com.obtaren.msms.db.IDBObject;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The class is used to collect data on CS-CG. It collects empirical data on the CG belongs to
 * the CS-CG only.
 * Note that fact is that there could be more systems to the CS-CG, each could have its own
 * CG in the CS-CG. Those systems and CGs are not registered in oss SystemCGsDataCollection.
 * We do not register them anyway.
 */

public class CrossSystemCGData {
    private static Logger log = Logger.getLogger(CrossSystemCGData.class);
    
    private String crossSystemCGName = null;
    /**
     * Keyed by system ID. A later call for the same system replaces the stored name. The TreeMap
     * keeps the IDs sorted.
     */
    private TreeMap<String, String> systemIDsWithNamesMap = new TreeMap<>();
    private TreeSet<String> missingInMsmsSystemsPersistentIDs = new TreeSet<>();
    private TreeSet<String> systemsNotSelectedByGUI = new TreeSet<>();
    private TreeSet<String> systemsNotMonitoredByGUI = new TreeSet<>();
    
    private boolean hasSelectedSystemsWithPrivilegedCGs = false;
    private int totalCGsCount = 0;
    private int privilegedCGsCount = 0;
    
    
    // ========================================================================
    // ------------------------ Public methods. Start -------------------------
    // ========================================================================
    
    public CrossSystemCGData(String crossSystemCGName) {
        this.crossSystemCGName = crossSystemCGName;
    }
    
    
    /**
     * Called once per CG row of this CS-CG. Every call counts toward the total, including CGs on
     * systems MSMS does not know. Those CGs only record their persistent ID and never affect the
     * selected, monitored or privileged state.
     */
    public void handleCG(IDBObject cscgCG,
                         String systemID, String systemName,
                         boolean systemIsSelectedByGUI,
                         boolean systemIsMonitoredByGUI,
                         boolean userIsPrivilegedToSeeCG) {
        totalCGsCount++;
        
        if (systemID != null) { // If systemID == null this means that the CG belongs to system for which we do not have MSMS
            systemIDsWithNamesMap.put(systemID, systemName);
            
            if (!systemIsSelectedByGUI) {
                systemsNotSelectedByGUI.add(systemID);
            }
            if (!systemIsMonitoredByGUI) {
                systemsNotMonitoredByGUI.add(systemID);
            }
            // A CG counts as privileged only on a monitored system. The flag also needs the system
            // to be selected, so privileged CGs on unselected systems raise the count but leave
            // the flag false.
            if (userIsPrivilegedToSeeCG && systemIsMonitoredByGUI) {
                privilegedCGsCount++;
                if (systemIsSelectedByGUI) {
                    hasSelectedSystemsWithPrivilegedCGs = true;
                }
            }
        } else {
            // The persistent ID is read from the row itself because there is no MSMS system ID to
            // record.
            String systemPersistentID = cscgCG.getFieldValue("system");
            missingInMsmsSystemsPersistentIDs.add(systemPersistentID);
        }
    }
    
    
    public String getCrossSystemCGName() {
        return crossSystemCGName;
    }
    
    public Set<String> getSystemIDs() {
        return systemIDsWithNamesMap.keySet();
    }
    
    public TreeMap<String, String> getSystemNamesByIDs() {
        return systemIDsWithNamesMap;
    }
    
    public TreeSet<String> getMissingInMsmsSystemsPersistentIDs() {
        return missingInMsmsSystemsPersistentIDs;
    }
    
    public TreeSet<String> getSystemsNotSelectedByGUI() {
        return systemsNotSelectedByGUI;
    }
    
    
    public TreeSet<String> getSystemsNotMonitoredByGUI() {
        return systemsNotMonitoredByGUI;
    }
    
    
    public boolean hasSelectedSystemsWithPrivilegedCGs() {
        return hasSelectedSystemsWithPrivilegedCGs;
    }
    
    public long getTotalCGsCount() {
        return totalCGsCount;
    }
    
    public long getPriviligedCGsCount() {
        return privilegedCGsCount;
    }
    
    // ========================================================================
    // ------------------------- Public methods. End --------------------------
    // ========================================================================
}
