/*
 * Runs the migration view across systems. For each system, organizeSystemObjects organizes only
 * the DATA_MIGRATION descriptor. Any exception is recorded as an error for that system instead of
 * being thrown. getSpecificViewModifier supplies a data-migration modifier for the system, and
 * getRootObjectDescriptor reports the same descriptor as the root. createSpecificTypeResponse
 * builds a MigrationResponse from the merged counters and the request's find filter, then fills it
 * through the shared single-type response builder.
 */
package com.obtaren.msms.consolidated.views.migration;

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

public class MigrationViewProcessor extends AConsolidatedViewProcessor {
	private static Logger log = Logger.getLogger(MigrationViewProcessor.class);
	
	/**
	 * A public static descriptor, so every processor instance and any outside caller share this
	 * one object. It is used for organizing, as the root and for building the response.
	 */
	public static ObjectDescriptor dataMigrationObjectDescriptor  = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, 1, 0);
	/**
	 * The one-element array form taken by organizeObjects.
	 */
	public static ObjectDescriptor[] dataMigrationObjectDescriptorAsArray = { dataMigrationObjectDescriptor };
		
	
	/////////////////////////////////////////////////////////////////////////////////	
	public MigrationViewProcessor(MsmsMonitor pauser) {
		super(pauser);
	}


	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public void organizeSystemObjects(String systemName, MultiSystemsTaskLauncher.ISystemTaskParam taskParams ) {
		try {			
			organizeObjects(systemName, dataMigrationObjectDescriptorAsArray);
		} catch (Exception e) {
			log.error("Failed to organize system " + systemName + " objects.", e);
			// The error is stored against the system instead of propagating. If the exception has
			// no message, the text ends in "null".
			allSystemsOrganizedObjects.addErrorSystem(systemName, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()) );	
		}                               
	}

	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int responseStart, int responseRange) {
		// Unlike the mapped-volumes response, this one also carries the request's find filter.
		MigrationResponse response  = new MigrationResponse(responseStart, responseRange, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		SingleObjectTypeResponseBuilder ResponseBuilder = new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, dataMigrationObjectDescriptor, response);		
		ResponseBuilder.buildResponse();
		return response;
	}

	
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected IObjectModifier getSpecificViewModifier(
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String system) throws Exception {
			// objectType is ignored, since DATA_MIGRATION is the only type organized here. The
			// modifier comes from the ModifiersHelper singleton for the given system.
			return ModifiersHelper.instance().createDataMigrationModifier(system, this);			
	}

	/////////////////////////////////////////////////////////////////////////////////
	@Override	
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.MIGRATION;
	}


	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		// Same descriptor that organizeSystemObjects and createSpecificTypeResponse use.
		return dataMigrationObjectDescriptor;
	}
	

}
