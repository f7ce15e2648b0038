/*
 * Carries the result window of a hardware view request: the offset, the number of objects, the
 * counters per object type and an optional find filter, all passed to the shared response base.
 * Four accessors read the counters for modules, disks, ports and SSDs, each under its own hardware
 * object type.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class HardwareResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = -2952100574767292344L;

	public HardwareResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	public HardwareResponse(int offsetToReturnFrom, int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		// Delegates to the full constructor with no find filter.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	/**
	 * Each getter looks up a single object type's entry in the counters, here HARDWARE_MODULE.
	 */
	public OrganizedObjects.ObjectCounters getModuleCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE);
	}

	public OrganizedObjects.ObjectCounters getDiskCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK);
	}

	public OrganizedObjects.ObjectCounters getPortCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT);
	}
	/**
	 * SSD counters are read the same way, under HARDWARE_SSD.
	 */
	public OrganizedObjects.ObjectCounters getSSDCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD);
	}
	

}
