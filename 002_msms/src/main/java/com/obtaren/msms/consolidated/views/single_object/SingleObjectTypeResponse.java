package com.obtaren.msms.consolidated.views.single_object;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.Map;

public class SingleObjectTypeResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = -2997235436312771029L;

	private CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType;

	public SingleObjectTypeResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters);

		// Selects which entry of the shared counters map getCounter returns.
		this.objectType = objectType;
	}

	/**
	 * A convenience function which retrieves the actual object counter assigned to this single object response.
	 * 
	 * @return <code>ObjectCounters</code> of the requested object.
	 */
	public OrganizedObjects.ObjectCounters getCounter()
	{
		// Null when the counters map holds no entry for this object type.
		return this.counters.get(objectType);
	}

}
