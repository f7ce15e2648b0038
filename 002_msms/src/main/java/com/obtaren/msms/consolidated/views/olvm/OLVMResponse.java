/*
 * The response for the OLVM view. It carries the window, the counters map and an optional find
 * filter to AConsolidatedResponse, and gives typed access to the OLVM counters.
 */
package com.obtaren.msms.consolidated.views.olvm;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class OLVMResponse extends AConsolidatedResponse {
	private static final long serialVersionUID = -7120298171243200792L;

	public OLVMResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public OLVMResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		// Without a find filter, null is passed on to the parent.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Looks up the entry for CONSOLIDATED_OBJECT_TYPE.OLVM in the inherited counters.
	 */
	public OrganizedObjects.ObjectCounters getOLVMCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.OLVM);
	}
}
