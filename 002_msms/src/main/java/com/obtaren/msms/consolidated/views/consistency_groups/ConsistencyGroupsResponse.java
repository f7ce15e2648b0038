/*
 * Holds the result window for the consistency-groups view (starting offset and number of objects)
 * along with per-type object counters and an optional find filter, all kept by the base response.
 * The getters read the counters map for one type each and return null when that type has no entry.
 */
package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class ConsistencyGroupsResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 6248910994307844971L;

	public ConsistencyGroupsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	/**
	 * Builds a response with no find filter by passing null for it.
	 */
	public ConsistencyGroupsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters) {
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * There are no getters for the system-row or dummy volume-set types; their counters, if any,
	 * can only be read through the inherited counters map.
	 */
	public ObjectCounters getSnapshotCounters(){
		return counters.get(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
	}
	
	public ObjectCounters getVolumeCounters(){
		return counters.get(CONSOLIDATED_OBJECT_TYPE.VOLUME);
	}
	
	public ObjectCounters getSnapshotGroupCounters(){
		return counters.get(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP);
	}
	
	public ObjectCounters getConsistencyGroupCounters(){
		return counters.get(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
	}

	
}
