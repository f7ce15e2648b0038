/*
 * Extends the base fetcher with two sets of system IDs, the systems a request targets and all
 * monitored systems, which subclasses can read as protected fields; both start empty and are
 * replaced through setSystems.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AMultiSystemObjectsFetcher extends AbstractObjectFetcher {
    
    protected Set<String> requestSystemIDsSet = new HashSet<>();
    protected Set<String> allGUIMonitoredSystems = new HashSet<>();
    
    public AMultiSystemObjectsFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type,
            DbObjectTypeEnum dbObjectType) {
        super(type, dbObjectType);
    }

    /**
     * Each argument is copied into a new set, which drops duplicates and keeps later changes to
     * the caller's collection out; a null argument leaves the current set, empty by default or
     * from an earlier call, unchanged.
     */
    public void setSystems(Collection<String> requestSystemIDs,
            Collection<String> allMonitoredSystems) {
        if (requestSystemIDs != null) {
            requestSystemIDsSet = new HashSet<>(requestSystemIDs);
        }
        if (allMonitoredSystems != null) {
            allGUIMonitoredSystems = new HashSet<>(allMonitoredSystems);
        }
    }

}
