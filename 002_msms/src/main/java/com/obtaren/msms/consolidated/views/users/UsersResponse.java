/*
 * Wraps the window, per-type counters and optional find filter of a users result in the parent
 * response. It exposes the counters for the USER_GROUP and USER types; the systems section has no
 * accessor here.
 */
package com.obtaren.msms.consolidated.views.users;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class UsersResponse extends AConsolidatedResponse {

	private static final long serialVersionUID = 7271405897266130574L;

	public UsersResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, 
			IObjectFilter findFilter)
	{
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public UsersResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters)
	{
		// This constructor leaves the find filter null.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Each accessor returns null when its type has no entry in the inherited counters map.
	 */
	public OrganizedObjects.ObjectCounters getUserGroupCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP);
	}
	
	public OrganizedObjects.ObjectCounters getUserCounters()
	{
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER);
	}
}
