/*
 * The response for multi-system single-object-type views. It passes the window offset, the window
 * size and the per-type counters map to AConsolidatedResponse, and keeps no state of its own.
 */
package com.obtaren.msms.consolidated.views.multi_system;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.Map;

public class MultiSystemSingleObjectTypeResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = -2997235436312771029L;

	
	public MultiSystemSingleObjectTypeResponse(int offsetToReturnFrom, int numberObjectsToReturn, 
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters);
	}

}
