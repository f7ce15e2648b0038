/*
 * Carries the paged result of a migration view request: the offset, the number of objects to
 * return, the per-type counters map and an optional find filter, all handed to the parent. The
 * three-argument constructor passes null for the find filter. getDataMigrationCounters returns the
 * counters stored under DATA_MIGRATION, the only object type the migration processor organizes.
 */
package com.obtaren.msms.consolidated.views.migration;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

/**
 * This object holds server response for migration view request.
 * 
 */
public class MigrationResponse extends AConsolidatedResponse {
	private static final long serialVersionUID = 7889384516274023654L;
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * CTOR
	 */
	public MigrationResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////

	public MigrationResponse(int offsetToReturnFrom, int numberObjectsToReturn, Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> objectCounters)
	{
		// For callers with no find filter. MigrationViewProcessor uses the four-argument form and
		// passes the request's find filter.
		this( offsetToReturnFrom, numberObjectsToReturn, objectCounters, null);
	}
		
	//////////////////////////////////////////////////////////////////////////////////////
	public OrganizedObjects.ObjectCounters getDataMigrationCounters() {
		// Reads the DATA_MIGRATION entry of the counters map.
		return counters.get( CommonTypes.CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION);
	}

}
