/*
 * Holds a volumes-and-snapshots result window: the offset and count to return from,
 * per-object-type counters and an optional find filter, all passed to the parent. Its getters look
 * up the counters stored under VOLUME and under SNAPSHOT.
 */
package com.obtaren.msms.consolidated.views.volumes_and_snapshots;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class VolumesAndSnapshotsResponse extends AConsolidatedResponse{

	private static final long serialVersionUID = -4214621435219999876L;

	public VolumesAndSnapshotsResponse(int offsetToReturnFrom,
			int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters,
			IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public VolumesAndSnapshotsResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE,OrganizedObjects.ObjectCounters> counters) {
		// Delegates with a null find filter.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	public OrganizedObjects.ObjectCounters getVolumeCounters() {
		// Looked up by the VOLUME key, the same type the request uses for volume sorting and
		// filtering.
		return this.counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME);
	}
	
	public OrganizedObjects.ObjectCounters getSnapshotCounters() {
		return this.counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
	}	
}
