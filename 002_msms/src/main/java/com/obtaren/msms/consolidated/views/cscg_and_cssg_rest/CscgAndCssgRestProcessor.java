/*
 * Serves the cross-system consistency group view, in which one request subtype selects
 * CrossSystemCgByCGsModifier to both filter and enrich cross-system groups read from the
 * persistent store. getFetcher and getSpecificViewModifier hand out the fields set in
 * preFetchObjects, so they attach or return nothing until it has run.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg_rest;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.CrossSystemPersistentObjectFetcher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeProcessor;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CscgAndCssgRestProcessor extends SingleObjectTypeProcessor {

	private CscgAndCssgRestRequest.RequestSubtype requestSubtype = null;
	private IObjectModifier modifier  = null;
	private IObjectSkipCondition skipCondition = null;
	private static Logger log = Logger.getLogger(CscgAndCssgRestProcessor.class);
	public CscgAndCssgRestProcessor(MsmsMonitor ephemeralMonitor) {
		super(ephemeralMonitor);		
	}

	@Override
	protected void preFetchObjects() {
		requestSubtype = ((CscgAndCssgRestRequest)processedRequest.getRequest()).getRequestSubtype();
		if ( CscgAndCssgRestRequest.RequestSubtype.CROSS_SYSTEM_CGS_WITH_CGS == requestSubtype ) {			
			// Passing this processor as the accessor lets the modifier load membership rows and
			// resolve system IDs and names through it.
			CrossSystemCgByCGsModifier crossSystemCgByCGsModifier =
					new CrossSystemCgByCGsModifier(systems, this);
			this.modifier = crossSystemCgByCGsModifier;
			this.skipCondition = crossSystemCgByCGsModifier;
		}
		else {
			// Other subtypes leave modifier and skipCondition null, so no skip condition is
			// attached to the fetcher and getSpecificViewModifier returns null.
			log.error("Request subtype "+ requestSubtype + " is not supported.");
		}		
	}

	@Override
	protected AConsolidatedResponse createSpecificTypeResponse(
			int windowOffset, int windowSize) {
		// Counters come from the objects organized under the single cross-system pseudo-system.
		CscgAndCssgRestResponse response =
				new CscgAndCssgRestResponse(windowOffset, windowSize, objectType, 
						allSystemsOrganizedObjects.getCounters());
		SingleObjectTypeResponseBuilder responseBuilder = 
				new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, objectDescriptor, response);
		responseBuilder.buildResponse();
		return response;
	}

	@Override
	protected AbstractObjectFetcher getFetcher(
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
					throws Exception {
		// The same cross-system persistent fetcher is built whatever systemId is given.
		AbstractObjectFetcher fetcher = new CrossSystemPersistentObjectFetcher(objectType, objectType.getPersistentDBObjectType());
		if ( skipCondition != null ) {
			fetcher.setSkipCondition(skipCondition);
		}
		return fetcher;
	}

	@Override
	protected Collection<String> getOrganizedInParallelSystems() {
		// A single pseudo-system name is returned, in line with the fetcher ignoring systemId.
		return Arrays.asList(new String[]{"CROSS_SYSTEM"});
	}

	@Override
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// Returns the same instance for every object type and system.
		return modifier;
	}

	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS_REST;
	}

}
