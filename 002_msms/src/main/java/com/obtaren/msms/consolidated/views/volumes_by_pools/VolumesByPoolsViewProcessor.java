/*
 * Builds the consolidated view of pools, volumes and snapshots. organizeSystemObjects organizes
 * one system's objects through the three descriptors, and createSpecificTypeResponse then builds a
 * single windowed frame from the organized objects of all systems. A failure in one system is
 * logged and recorded against that system instead of being thrown. getSpecificViewModifier picks
 * the per-type modifier from ModifiersHelper, and pools are the root of the view.
 */
package com.obtaren.msms.consolidated.views.volumes_by_pools;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.responses.SingleFrameResponseBuilder;
import com.obtaren.msms.engine.MsmsMonitor;

import org.apache.log4j.Logger;

public class VolumesByPoolsViewProcessor extends AConsolidatedViewProcessor {
	private static Logger log = Logger.getLogger(VolumesByPoolsViewProcessor.class);
	public static ObjectDescriptor poolObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL,2,0);
	public static ObjectDescriptor volumeObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME,1,1);
	public static ObjectDescriptor snapshotObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT,1,2);
	
	/**
	 * The same order, pool then volume then snapshot, is passed both to organizeObjects and to the
	 * response builder.
	 */
	private static ObjectDescriptor[] descriptorsPoolsVolumesSnapshots = {poolObjectDescriptor, volumeObjectDescriptor, snapshotObjectDescriptor};

	public VolumesByPoolsViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}

	/**
	 * Organize the pools, volumes and snapshots of a single system.
	 */
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		// Any exception is caught so that one failing system becomes an error entry, GENERAL_ERROR
		// with code 1 and the exception message, and the other systems still contribute.
		try {
			organizeObjects(systemId, descriptorsPoolsVolumesSnapshots);
		}
		catch (Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
		}
	}
	
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
		// Reads allSystemsOrganizedObjects and processedRequest from the base class, so both must
		// already be filled when this runs.
		VolumesByPoolsResponse response =  new VolumesByPoolsResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		SingleFrameResponseBuilder responseBuilder = new SingleFrameResponseBuilder(allSystemsOrganizedObjects, processedRequest, descriptorsPoolsVolumesSnapshots, response);
		// buildResponse fills the response object in place, and that same object is returned.
		responseBuilder.buildResponse();
		return response;	
	}

	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// Volumes and snapshots share one modifier factory, pools use the group-pools factory, and
		// any other type gets null, meaning no view-specific modifier.
		if (objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME || objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT)
		{
			return ModifiersHelper.instance().createVolumesOrSnapshotModifier(systemId, objectType, this);
		}
		else if (objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL)
		{
			return ModifiersHelper.instance().createGroupPoolsModifier(systemId, this);
		}
	
		return null;
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_POOLS;
	}

	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return poolObjectDescriptor;
	}
}
