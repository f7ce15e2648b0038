/*
 * Drives the storage-pools view. For each system, organizeSystemObjects organizes that system's
 * objects with the single POOL descriptor. Any exception is logged and recorded as that system's
 * error instead of being thrown to the caller. For POOL objects the view supplies a group-pools
 * modifier. createSpecificTypeResponse then fills a StoragePoolsResponse from the counters
 * gathered over all systems and the processed request's find filter, using a single-object-type
 * builder.
 */
package com.obtaren.msms.consolidated.views.storage_pools;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.engine.MsmsMonitor;

import org.apache.log4j.Logger;

public class StoragePoolsViewProcessor extends AConsolidatedViewProcessor {

	private static Logger log = Logger.getLogger(StoragePoolsViewProcessor.class);

	/**
	 * One shared descriptor serves three roles: it is organized per system, it is returned as the
	 * root descriptor, and it is passed to the response builder.
	 */
	public static ObjectDescriptor poolObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, 1, 0);
	private static ObjectDescriptor[] descriptorsPools = { poolObjectDescriptor};

	
	public StoragePoolsViewProcessor(MsmsMonitor monitor)
	{
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param)
	{
		try 
		{		
			organizeObjects(systemId, descriptorsPools);
		}
		catch (Exception e)
		{
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 
					1, "Caught exception:" + e.getMessage()));
		}
	}
	
	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
			throws Exception 
	{
		// Only POOL gets a view-specific modifier; the method returns null for every other type.
		if (objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL)
		{
			ModifiersHelper modifiersHelper = ModifiersHelper.instance();
			return modifiersHelper.createGroupPoolsModifier(systemId, this);
		}
		
		return null;
	}
	
	/** Create the response object for this frame. */
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize)
	{
		// The counters come from all systems organized so far, not only from the current window.
		StoragePoolsResponse response = new StoragePoolsResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(),  
				processedRequest.getFindFilter());
		
		SingleObjectTypeResponseBuilder responseBuilder = new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, poolObjectDescriptor, response);
		responseBuilder.buildResponse();
		
		return response;
	}
	
	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() 
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.STORAGE_POOLS;
	}

	@Override
	protected ObjectDescriptor getRootObjectDescriptor()
	{
		return poolObjectDescriptor;
	}
}
