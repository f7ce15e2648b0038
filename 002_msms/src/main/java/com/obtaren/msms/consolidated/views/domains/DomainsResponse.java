/*
 * Carries the result window of a domains view request: the offset, the number of objects, the
 * counters per object type and an optional find filter, all handed to the shared response base.
 * Its one accessor of its own reads the counters of the top-level domain objects.
 */
package com.obtaren.msms.consolidated.views.domains;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class DomainsResponse extends AConsolidatedResponse {
	
	private static final long serialVersionUID = -7364178879656147026L;

	public DomainsResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	public DomainsResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		// Delegates to the full constructor with no find filter.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
		
	}

	/**
	 * Looks up the counters kept under the DOMAIN object type.
	 */
	public OrganizedObjects.ObjectCounters getDomainCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DOMAIN);
	}

}
