/*
 * Runs the volumes-and-snapshots view across systems. For each system it organizes volume and
 * snapshot objects through two descriptors, logging a failure and recording it against that system
 * rather than throwing. It then builds a response window from the organized objects of all
 * systems. It also gives the parent per-type modifiers, its request type, and the volume
 * descriptor as root. createSpecificTypeResponse reads the inherited allSystemsOrganizedObjects
 * and processedRequest fields, so its result reflects what organizing stored there.
 */
package com.obtaren.msms.consolidated.views.volumes_and_snapshots;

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

public class VolumesAndSnapshotsViewProcessor extends AConsolidatedViewProcessor {
	
	private static Logger log = Logger.getLogger(VolumesAndSnapshotsViewProcessor.class);
	/**
	 * Public and static, so every processor and any referring code share these same descriptor
	 * instances.
	 */
	public static ObjectDescriptor volumeObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME,
			1, 0);
	public static ObjectDescriptor snapshotObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT,
				1, 1);
	/**
	 * Fixes the order volume first, then snapshot, for both organizing and response building.
	 */
	private static ObjectDescriptor[] descriptorsVolumesSnapshots = {volumeObjectDescriptor, snapshotObjectDescriptor};	

	public VolumesAndSnapshotsViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		// Any exception is caught so it does not leave this method; it is logged and stored as an
		// error for this system with code 1 and the exception message.
		try {
			organizeObjects(systemId, descriptorsVolumesSnapshots);
		} catch(Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(
					systemId,
					new MishmashError(
							"GENERAL_ERROR", 
							1, 
							"Caught exception:"+e.getMessage()));	
		}
	}
	
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
		// Counters cover all systems together and come with the request's find filter; the builder
		// then fills the window into this same response object.
		VolumesAndSnapshotsResponse response = new VolumesAndSnapshotsResponse(
				windowOffset, 
				windowSize, 
				allSystemsOrganizedObjects.getCounters(),
				processedRequest.getFindFilter());

		SingleFrameResponseBuilder responseBuilder = new SingleFrameResponseBuilder(allSystemsOrganizedObjects, processedRequest, descriptorsVolumesSnapshots, response);
		
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// Any other object type gets null, so only volume and snapshot receive a view-specific
		// modifier.
		if (objectType != CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME
				&& objectType != CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT) {
			return null;
		}

		return ModifiersHelper.instance().createVolumesOrSnapshotModifier(systemId, objectType, this);
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.VOLUME_AND_SNAPSHOTS;		
	}	
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return volumeObjectDescriptor;
	}

}
