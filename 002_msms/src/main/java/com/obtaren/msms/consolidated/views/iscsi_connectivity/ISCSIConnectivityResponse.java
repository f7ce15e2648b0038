/*
 * Holds an iSCSI-connectivity answer: the result window, the per-object-type counters and the
 * optional find filter are handed to the base response, and a getter picks out the IP interface
 * counters.
 */
package com.obtaren.msms.consolidated.views.iscsi_connectivity;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class ISCSIConnectivityResponse extends AConsolidatedResponse {
    private static final long serialVersionUID = 7959741231649440574L;

    public ISCSIConnectivityResponse(int offsetToReturnFrom, int numberObjectsToReturn,
            Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
        super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
    }

    public ISCSIConnectivityResponse(int offsetToReturnFrom, int numberObjectsToReturn,
            Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
        // Used when no find filter applies; null is passed in its place.
        this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
    }

    /**
     * Looks up the IP interface entry in the inherited counters map; if no such key is present,
     * Map.get gives null.
     */
    public OrganizedObjects.ObjectCounters getIPInterfaceCounters() {
        return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE);
    }
}
