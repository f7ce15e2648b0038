/*
 * Carries one windowed result frame of the pools view, with the counters for each object type and
 * an optional find filter held by the base response. The three getters each read one type's entry
 * from the inherited counters, and the three-argument constructor passes null for the find filter.
 */
package com.obtaren.msms.consolidated.views.volumes_by_pools;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class VolumesByPoolsResponse extends AConsolidatedResponse {
	private static final long serialVersionUID = -6544426228665007248L;
	
	public VolumesByPoolsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE,OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public VolumesByPoolsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	/**
	 * Pool, volume and snapshot counters are each looked up by their type key.
	 */
	public OrganizedObjects.ObjectCounters getPoolCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL);
	}
	
	public OrganizedObjects.ObjectCounters getVolumeCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME);
	}
	
	public OrganizedObjects.ObjectCounters getSnapshotCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
	}
}
