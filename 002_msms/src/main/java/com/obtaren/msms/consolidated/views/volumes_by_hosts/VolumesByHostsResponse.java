/*
 * Holds a volumes-by-hosts result window: the offset, count, per-object-type counters and optional
 * find filter, all passed to the parent. It exposes the counters for clusters, hosts and volumes.
 */
package com.obtaren.msms.consolidated.views.volumes_by_hosts;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class VolumesByHostsResponse extends AConsolidatedResponse{

	private static final long serialVersionUID = -3996407400890923892L;
	
	public VolumesByHostsResponse(int offsetToReturnFrom,
			int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters,
			IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public OrganizedObjects.ObjectCounters getClusterCounters() {
		return this.counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER);
	}	
	
	public VolumesByHostsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE,OrganizedObjects.ObjectCounters> counters) {
		// Delegates with a null find filter.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	public OrganizedObjects.ObjectCounters getHostCounters() {
		return this.counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST);
	}	
	
	public OrganizedObjects.ObjectCounters getVolumeCounters() {
		// Volume counters are read under VOLUME_SNAPSHOTS, the same type the request uses for
		// volume sorting and filtering.
		return this.counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS);
	}	
}
