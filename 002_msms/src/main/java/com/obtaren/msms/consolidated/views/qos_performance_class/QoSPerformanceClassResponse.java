/*
 * Carries the result of a QoS performance class request. It adds typed getters over the per-type
 * counters map held by the parent, covering the perf class, host, pool and domain types.
 */
package com.obtaren.msms.consolidated.views.qos_performance_class;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class QoSPerformanceClassResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 4092681947211868982L;
    
	public QoSPerformanceClassResponse(int offsetToReturnFrom,
    								int numberObjectsToReturn,    								
    								Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters,
    								IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}

	public QoSPerformanceClassResponse(int offsetToReturnFrom,
    								int numberObjectsToReturn,    								
    								Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters) {
		// Delegates with a null find filter.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	public ObjectCounters getPerfClassCounters() {
		// Each getter reads the inherited counters map, so it returns null when no counters were
		// stored for that type.
		return counters.get(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS);
    }  
    
    public ObjectCounters getHostCounters() {
        return counters.get(CONSOLIDATED_OBJECT_TYPE.HOST);
    }
    
    public ObjectCounters getPoolCounters() {
        return counters.get(CONSOLIDATED_OBJECT_TYPE.POOL);
    }
    
    public ObjectCounters getDomainCounters() {
        return counters.get(CONSOLIDATED_OBJECT_TYPE.DOMAIN);
    }
    
}
