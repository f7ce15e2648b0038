/*
 * Wraps the window offset, window size, per-object-type counters and optional find filter of a
 * storage-pools result in the parent response, and exposes the counters recorded for the POOL
 * type.
 */
package com.obtaren.msms.consolidated.views.storage_pools;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class StoragePoolsResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = -7364178879656147026L;
	
	public StoragePoolsResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, 
			IObjectFilter findFilter)
	{
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public StoragePoolsResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters)
	{
		// This constructor leaves the find filter null.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Reads the inherited counters map, so it yields null when no POOL entry was recorded.
	 */
	public OrganizedObjects.ObjectCounters getPoolCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL);
	}
}
