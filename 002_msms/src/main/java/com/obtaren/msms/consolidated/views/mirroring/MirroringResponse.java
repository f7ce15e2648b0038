/*
 * Carries the mirroring view's result page plus per-type object counters. It adds typed getters
 * over the superclass counter map for the three row kinds of the mirroring view.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.*;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class MirroringResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 3533556842247449009L;

	public MirroringResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map <CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	/**
	 * Builds a response with no find filter.
	 */
	public MirroringResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map <CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters) {
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	public ObjectCounters get3WayMirroringsCounters() {
		return counters.get(X_3WAY_MIRRORING);
	}

	public ObjectCounters getMirroredConsistencyGroupsCounters() {
		return counters.get(MIRRORED_CG);
	}
	
	/**
	 * Only the MIRRORED_VOLUME_SNAPSHOT counters are read here; the 3-way volume type
	 * X_MIRRORED_VOLUME_SNAPSHOT has no getter.
	 */
	public ObjectCounters getMirroredVolumesCounters() {
		return counters.get(MIRRORED_VOLUME_SNAPSHOT);
	}	

}
