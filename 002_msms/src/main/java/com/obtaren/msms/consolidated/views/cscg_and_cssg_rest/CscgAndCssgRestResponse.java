/*
 * Response for the cross-system consistency group view; it adds nothing to the base response and
 * forwards the window offset, the window size and the per-type object counters.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg_rest;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.Map;

public class CscgAndCssgRestResponse extends AConsolidatedResponse {
	
	private static final long serialVersionUID = -2997235436312771029L;

	public CscgAndCssgRestResponse(int offsetToReturnFrom,	int numberObjectsToReturn, 
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters ) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters);
	}

}
