/*
 * Drives the users view. For each system, organizeSystemObjects organizes user groups and users
 * through two descriptors, and a failure is recorded as that system's error. Fetchers for both
 * types are created on first request and cached per system ID in concurrent maps. The
 * complementary user-group fetcher combines the cached group fetcher's filtered groups with the
 * groups taken from that system's users. The response is built by a two-frame builder over both
 * descriptors, with user groups as the root.
 */
package com.obtaren.msms.consolidated.views.users;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.NonDomainObjectsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.UserGroupsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.UsersFetcher;
import com.obtaren.msms.consolidated.responses.TwoFrameResponseBuilder;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class UsersViewProcessor extends AConsolidatedViewProcessor {

	private static Logger log = Logger.getLogger(UsersViewProcessor.class);

	/**
	 * This descriptor also carries SYSTEM_HAVING_USER_WITHOUT_GROUP, the type UsersRequest uses
	 * for its systems section; the user descriptor carries only USER.
	 */
	public static ObjectDescriptor userGroupObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, 
																					CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, 
																					2, 0);
	public static ObjectDescriptor userObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER, 1,	1);

	// fetchers for user groups and users, one for each system. 
	private Map<String, UsersFetcher> usersFetchers = new ConcurrentHashMap<>();
	private Map<String, UserGroupsFetcher> userGroupsFetchers = new ConcurrentHashMap<>();

	/**
	 * The order is user groups first, then users, and the same array is passed to both
	 * organizeObjects and TwoFrameResponseBuilder.
	 */
	private static ObjectDescriptor[] descriptorsUserUserGroup = { userGroupObjectDescriptor, userObjectDescriptor };

	public UsersViewProcessor(MsmsMonitor monitor)
	{
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param)
	{
		try 
		{
			organizeObjects(systemId, descriptorsUserUserGroup);
		}
		catch (Exception e)
		{
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 
					1, "Caught exception:" + e.getMessage()));
		}
	}
	
	/** Create the response object for this frame. */
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize)
	{
		// The counters come from all organized systems, and the find filter is taken from the
		// processed request.
		UsersResponse response = new UsersResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(),  
				processedRequest.getFindFilter());
		
		TwoFrameResponseBuilder responseBuilder = new TwoFrameResponseBuilder(allSystemsOrganizedObjects, 
				processedRequest, descriptorsUserUserGroup, response);
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType()
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.USERS;
	}
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor()
	{
		return userGroupObjectDescriptor;
	}
	
	@Override
	protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception
	{
		// For USER_GROUP and USER, a fetcher is created on the first call for a system ID and the
		// same instance is returned on later calls.
		switch(objectType)
		{
		case USER_GROUP:
			if (userGroupsFetchers.containsKey(systemId) == false)
			{
				UserGroupsFetcher userGroupsFetcher = new UserGroupsFetcher();
				userGroupsFetchers.put(systemId, userGroupsFetcher);
			}
			
			return userGroupsFetchers.get(systemId);
		
		case USER:
			if (usersFetchers.containsKey(systemId) == false)
			{
				UsersFetcher usersFetcher = new UsersFetcher();
				usersFetchers.put(systemId, usersFetcher);
			}
			
			return usersFetchers.get(systemId);
		}
		
		// Every other type, including SYSTEM_HAVING_USER_WITHOUT_GROUP, uses the parent's fetcher.
		return super.getFetcher(objectType, systemId);
	}
	
	@Override
	protected AbstractObjectFetcher getComplementaryFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
	{
		// Only USER_GROUP has a complementary fetcher; every other type returns null.
		if (objectType.equals(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP) == false)
		{
			return null;
		}
		
		// Both maps are read without checks, so getFetcher must already have run for USER_GROUP
		// and USER on this system ID. Otherwise get returns null and the call throws
		// NullPointerException.
		return new NonDomainObjectsFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, 
				DbObjectTypeEnum.USER_GROUP, 
				userGroupsFetchers.get(systemId).getFilteredUserGroups(), 
				usersFetchers.get(systemId).getUserGroupsFromUsers());
	}
}
