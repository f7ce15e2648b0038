/*
 * Carries the paged result of a mapped-volumes request: the start offset, the number of objects to
 * return, and the per-type counters map, all held by the parent response. getCounter picks out the
 * VOLUME_SNAPSHOTS entry. That is the key MappedVolumesProcessor adds its total and passed-filter
 * counts under, so this is where the view's mapped-volume figures are read from.
 */
package com.obtaren.msms.consolidated.views.mapped_volumes;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.Map;

/**
 * This object holds server response for mapping view request.
 * 
 */
public class MappedVolumesResponse extends AConsolidatedResponse {
	private static final long serialVersionUID = 376174064831097533L;

	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * CTOR
	 */
	public MappedVolumesResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters);	
	}

	//////////////////////////////////////////////////////////////////////////////////////
	public OrganizedObjects.ObjectCounters getCounter() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS);
	}

}
