/*
 * Carries a windowed result for the cross-system CG view: the return offset, the object count, the
 * per-type counters and an optional find filter all go to the parent response, and four getters
 * read that counters map by object type.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class CscgAndCssgResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 6248910994307844971L;
	
	public CscgAndCssgResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters, IObjectFilter findFilter)
	{
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	/**
	 * This three-argument form passes a null find filter.
	 */
	public CscgAndCssgResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CONSOLIDATED_OBJECT_TYPE, ObjectCounters> counters)
	{
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Reads the counters entry keyed by CS_CONS_GROUP; each getter below does the same for its own
	 * type.
	 */
	public ObjectCounters getCSCGCounters()
	{
		return counters.get(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
	}
	
	public ObjectCounters getCSSGCounters()
	{
		return counters.get(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);
	}
	
	public ObjectCounters getConsistencyGroupCounters()
	{
		return counters.get(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
	}
	
	public ObjectCounters getSnapshotGroupCounters()
	{
		return counters.get(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP);
	}
	
}
