/*
 * Carries a hosts-connectivity answer: a window into the results, given by an offset and a count,
 * plus per-object-type counters and an optional find filter, all passed on to the
 * hosts-and-clusters response it extends; it adds no state of its own.
 */
package com.obtaren.msms.consolidated.views.hosts_connectivity;

import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.views.hosts_and_clusters.HostsAndClustersResponse;

import java.util.Map;

public class HostsConnectivityResponse extends HostsAndClustersResponse {
    private static final long serialVersionUID = -3196107415530492754L;

    public HostsConnectivityResponse(int offsetToReturnFrom, int numberObjectsToReturn,
            Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
        super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
    }

    /**
     * Short form for callers with no find filter; it passes null as the filter.
     */
    public HostsConnectivityResponse(int offsetToReturnFrom, int numberObjectsToReturn,
            Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
        this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
    }

}
