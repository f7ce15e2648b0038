/*
 * Builds the mapped-volumes view on top of the single-object-type processing flow. For each
 * system, organizeSystemObjects creates a VolumesWithMappingDataFetcher using the request's
 * non-privileged-mappings flag and stores it by system name, where getFetcher can return it. It
 * then runs the inherited organizing step. Because skipUpdateCounters returns true, the
 * VOLUME_SNAPSHOTS totals are added by hand from that fetcher afterwards.
 * createSpecificTypeResponse wraps the merged counters in a MappedVolumesResponse and fills it
 * through the shared single-type response builder.
 */
package com.obtaren.msms.consolidated.views.mapped_volumes;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.VolumesWithMappingDataFetcher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeProcessor;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class MappedVolumesProcessor extends SingleObjectTypeProcessor {
	private static Logger log = Logger.getLogger(MappedVolumesProcessor.class);
	/**
	 * One fetcher per system name. The ConcurrentHashMap lets puts and gets for different systems
	 * happen from different threads without extra locking. Organizing the same system again
	 * replaces its earlier fetcher.
	 */
	Map<String, VolumesWithMappingDataFetcher> fetchersMap = new ConcurrentHashMap<String, VolumesWithMappingDataFetcher>();
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor 
	 * @param pauser
	 */
	public MappedVolumesProcessor(MsmsMonitor pauser) {
		super(pauser);
	}


	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void organizeSystemObjects(String systemName, MultiSystemsTaskLauncher.ISystemTaskParam taskParams) {
		if(log.isDebugEnabled()) log.debug("Organizeing mapped volumes for system: " + systemName + ".");

		// let's create the fetcher here as we need this object to update some information (like the total number of volumes ...):
		boolean returnNonPrivilegedVolumesMappings = ((MappedVolumesRequest)processedRequest.getRequest()).isReturnNonPrivilegedVolumesMappings();
		// The cast assumes the processed request is a MappedVolumesRequest; any other request type
		// would throw ClassCastException here.
		VolumesWithMappingDataFetcher mappedVolumesFetcher = new VolumesWithMappingDataFetcher(this, systemName, returnNonPrivilegedVolumesMappings);
		// The fetcher must be stored before the inherited step runs, or getFetcher would find no
		// entry for this system and return null.
		fetchersMap.put(systemName, mappedVolumesFetcher);
		super.organizeSystemObjects(systemName, taskParams);
		// Counts are read only after the inherited step has run with this fetcher.
		int totalMappedVolumes = mappedVolumesFetcher.getTotalNumberOfMappedVolumes();
		int mappedVolumesPassedFilter = mappedVolumesFetcher.getNumberOfMappedVolumesPassedFilter();
		// Added under VOLUME_SNAPSHOTS, the object type MappedVolumesRequest declares and the key
		// MappedVolumesResponse.getCounter reads back.
		allSystemsOrganizedObjects.addToTotalObjectsCounters(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, totalMappedVolumes, mappedVolumesPassedFilter );

	}


	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected AConsolidatedResponse createSpecificTypeResponse(int responseStart, int responseRange) {
		if(log.isDebugEnabled()) log.debug("Creating response.");

		// The counters passed in are the ones merged across all organized systems.
		MappedVolumesResponse response  = new MappedVolumesResponse(responseStart, responseRange, allSystemsOrganizedObjects.getCounters());
		SingleObjectTypeResponseBuilder ResponseBuilder = new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, objectDescriptor,response);
		ResponseBuilder.buildResponse();
		if(log.isDebugEnabled()) log.debug("Creating response finished.");
		return response;
	}

	@Override
	protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE fetchedObjectType, String systemName) throws Exception
	{
		// The object type is ignored; the lookup is by system only, and it yields null for a
		// system that organizeSystemObjects has not yet stored.
		return this.fetchersMap.get(systemName);
	}

	/**
	 * Returns true for every object type, because organizeSystemObjects adds the counters itself
	 * after organizing.
	 */
	@Override
	protected boolean skipUpdateCounters( CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType ) throws Exception
	{
		// we update the counters manually:
		return true;
	}


	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_MAPPED_VOLUMES;
	}


}
