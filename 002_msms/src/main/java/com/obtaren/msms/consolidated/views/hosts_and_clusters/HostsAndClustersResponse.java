/*
 * Returns results for the hosts-and-clusters view. Constructors hand the window, the per-type
 * counters map and an optional find filter to the base response. Each getter looks up the
 * inherited counters map for one type.
 */
package com.obtaren.msms.consolidated.views.hosts_and_clusters;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class HostsAndClustersResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 6609423106389647963L;

	public HostsAndClustersResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters, IObjectFilter findFilter) {
		
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	/**
	 * Same as the four-argument form with a null find filter.
	 */
	public HostsAndClustersResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters) {
		
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Map.get returns null when the counters map has no entry for the type; the host and port
	 * getters behave the same way.
	 */
	public ObjectCounters getClusterCounters() {
		return counters.get(CONSOLIDATED_OBJECT_TYPE.CLUSTER);
	}
	
	public ObjectCounters getHostCounters() {
		return counters.get(CONSOLIDATED_OBJECT_TYPE.HOST);
	}
	
	public ObjectCounters getPortCounters() {
		return counters.get(CONSOLIDATED_OBJECT_TYPE.PORT);
	}
	
}
