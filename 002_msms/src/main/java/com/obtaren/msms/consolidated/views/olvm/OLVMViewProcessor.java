/*
 * Runs the OLVM view in two stages. organizeSystemObjects is called with one system id at a time
 * and organizes that system's OLVM objects into the shared allSystemsOrganizedObjects.
 * createSpecificTypeResponse then builds one response from everything collected. When one system
 * fails, its error is recorded instead of stopping the others. Modifiers come from
 * ModifiersHelper, with this processor passed in.
 */
package com.obtaren.msms.consolidated.views.olvm;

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

public class OLVMViewProcessor extends AConsolidatedViewProcessor {
	private static Logger log = Logger.getLogger(OLVMViewProcessor.class);
	
	/**
	 * One static descriptor serves as the root descriptor, the descriptor given to the response
	 * builder, and the array element used when organizing, so a change here affects all three.
	 */
	public static ObjectDescriptor OLVMObjectDescriptor = 
			new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.OLVM, 1, 0);
	
	public static ObjectDescriptor[] OLVMObjectDescriptorAsArray = { OLVMObjectDescriptor };
	
	public OLVMViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		// Any exception from organizing is caught here, so organizeSystemObjects returns normally
		// for every system id.
		try {					
			organizeObjects(systemId, OLVMObjectDescriptorAsArray);
		} catch (Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			
			// The failing system is stored as an error system with the exception message, so the
			// response can report it next to the systems that succeeded.
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 
												1, "Caught exception:" + e.getMessage()));
		}
	}
	
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset,
			int windowSize) {
		// The find filter from the processed request goes into the response along with the
		// counters gathered so far.
		OLVMResponse response = new OLVMResponse(windowOffset,
				windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
	
		SingleObjectTypeResponseBuilder responseBuilder = 
				new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, OLVMObjectDescriptor, 
							response);
		
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, 
																				 String systemId) throws Exception {
		// objectType is not used; every system's modifier is created from systemId and this
		// processor.
		return ModifiersHelper.instance().createOLVMModifier(systemId, this);
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.OLVM;
	}
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return OLVMObjectDescriptor;
	}
}
