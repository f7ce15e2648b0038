/*
 * Gathers, for one cross-system snapshot group, its name, its owning cross-system CG, a count of
 * member rows and the IDs of known member systems, and then folds in delete priorities and lock
 * state taken from each system's own snapshot group. handleSnapGroup is fed while the collection
 * is being built from persistent rows, and handleSystemSnapGroup is fed afterwards with per-system
 * consolidated objects, so the priorities and lock state reflect only the system snapshot groups
 * handled so far.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.data;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.IDBObject;

import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The class in used to collect data on cross-systems snapshot group.
 */
public class CrossSystemSnapGroupData {
    private static Logger log = Logger.getLogger(CrossSystemSnapGroupData.class);
    
    
    
    private String crossSystemSnapGroupName = null;
    private String crossSystemCGID = null;
    private String crossSystemCGName = null;
    private int totalSnapGroupsCount = 0;
    private TreeSet<String> systemIDs = new TreeSet<>();
    private TreeSet<String> deletePriorities = new TreeSet<>();
    /**
     * Starts true and is only ever AND-ed, so it stays true while no system snapshot group has
     * been handled and turns false for good once one reports anything but "yes".
     */
    private boolean isLocked = true;
    
    
    // ========================================================================
    // ------------------------ Public methods. Start -------------------------
    // ========================================================================
    
    public CrossSystemSnapGroupData(String crossSystemSnapGroupName,
                                    String crossSystemCGID, String crossSystemCGName) {
        this.crossSystemSnapGroupName = crossSystemSnapGroupName;
        this.crossSystemCGID = crossSystemCGID;
        this.crossSystemCGName = crossSystemCGName;
    }
    
    
    /**
     * Every row raises the total, even when systemID is null because the system is unknown; only
     * known IDs enter the set, and duplicates collapse there, so the total can be larger than the
     * set's size.
     */
    public void handleSnapGroup(IDBObject cssgSG,
                                String systemID) {
        totalSnapGroupsCount++;
        
        if (systemID != null) {
            systemIDs.add(systemID);
        }
    }
    
    
    /**
     * Synchronized so that concurrent calls on the same object do not interleave their updates to
     * the set and the lock flag.
     */
    public synchronized void handleSystemSnapGroup(ConsolidatedObject snapGroup) {
        String deletePriority = snapGroup.getFieldValue("delete_priority");
        if (deletePriority != null) {
            deletePriorities.add(deletePriority);
        }
        String locked = snapGroup.getFieldValue("locked");
        // Example: locked values "yes", "yes", "no" leave true, true, then false; a missing (null)
        // value also counts as not locked.
        isLocked = isLocked && "yes".equals(locked);
    }
    
    
    public String getCrossSystemSnapGroupName() {
        return crossSystemSnapGroupName;
    }
    
    public String getCrossSystemCGID() {
        return crossSystemCGID;
    }
    
    public String getCrossSystemCGName() {
        return crossSystemCGName;
    }
    
    
    public TreeSet<String> getSystemIDs() {
        return systemIDs;
    }
    
    
    public long getTotalSnapGroupsCount() {
        return totalSnapGroupsCount;
    }
    
    
    public TreeSet<String> getDeletePriorities() {
        return deletePriorities;
    }
    
    
    public boolean isLocked() {
        return isLocked;
    }
    
    // ========================================================================
    // ------------------------- Public methods. End --------------------------
    // ========================================================================
}
