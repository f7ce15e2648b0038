/*
 * Answers multi-system, single-object-type requests by reusing the single-object-type processor
 * and changing two steps. It builds the response from the inherited allSystemsOrganizedObjects,
 * processedRequest and objectDescriptor. It also hands the fetcher the request's system lists. The
 * processed request must hold a MultiSystemSingleObjectTypeRequest, and the parent's fetcher must
 * be an AMultiSystemObjectsFetcher; otherwise the casts in getFetcher throw ClassCastException.
 */
package com.obtaren.msms.consolidated.views.multi_system;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.AMultiSystemObjectsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeProcessor;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Collection;

import org.apache.log4j.Logger;

public class MultiSystemSingleObjectTypeProcessor extends SingleObjectTypeProcessor {

	private static Logger log = Logger.getLogger(MultiSystemSingleObjectTypeProcessor.class);

	public MultiSystemSingleObjectTypeProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	@Override
	protected AConsolidatedResponse createSpecificTypeResponse(int windowOffset,
			int windowSize) {
		// The counters map is read from the organized objects at the moment this runs, so it
		// reflects whatever organizing has finished by then.
		MultiSystemSingleObjectTypeResponse response = new MultiSystemSingleObjectTypeResponse(windowOffset, 
				windowSize, objectType, allSystemsOrganizedObjects.getCounters());
	
		SingleObjectTypeResponseBuilder responseBuilder = 
				new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, objectDescriptor, response);
		
		// The builder fills the response passed to its constructor in place, which is why that
		// same instance is returned.
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected AbstractObjectFetcher getFetcher(
										CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, 
										String systemId) throws Exception {
		MultiSystemSingleObjectTypeRequest multiSystemRequest = 
				(MultiSystemSingleObjectTypeRequest)processedRequest.getRequest();
		
		Collection<String> allMonitoredSystems = multiSystemRequest.getAllMonitoredSystems();
		Collection<String> requestSystems = multiSystemRequest.getRequestSystems();
		
		// The parent still decides which fetcher to create; this override only adds the requested
		// and monitored system lists to it before returning it.
		AMultiSystemObjectsFetcher fetcher = (AMultiSystemObjectsFetcher)super.getFetcher(objectType, systemId);
		fetcher.setSystems(requestSystems, allMonitoredSystems);
		return fetcher;
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.MULTI_SYSTEM_SINGLE_OBJECT_TYPE;
	}
}
