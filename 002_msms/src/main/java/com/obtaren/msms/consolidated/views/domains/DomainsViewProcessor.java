/*
 * Builds the domains view across several systems. Each system is organized with a single
 * descriptor whose root is DOMAIN, and a failure there is logged and recorded against that system
 * instead of being thrown. For each domain object, a chain of modifiers adds pool usage and
 * compression-estimate aggregates plus a computed sort attribute. A global-domain fetcher is added
 * only when the monitor allows it for the system and user. The response is filled by a
 * single-object-type builder from the organized objects and the processed request.
 */
package com.obtaren.msms.consolidated.views.domains;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.CompresstimateAggregationModifier;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.PoolsUsageAggregationModifier;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetchersCollection;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.engine.MsmsMonitor;

import org.apache.log4j.Logger;

public class DomainsViewProcessor extends AConsolidatedViewProcessor {
	/**
	 * One MiB is 2^20 = 1,048,576 bytes, so multiplying by this gives decimal gigabytes (10^9
	 * bytes).
	 */
	public static final double MIB_TO_GB = 0.001048576;
	
	
	private static org.apache.log4j.Logger log = Logger.getLogger(DomainsViewProcessor.class);
	/**
	 * Root descriptor: it is the only entry organized per system and the descriptor the response
	 * builder pages over.
	 */
	public static ObjectDescriptor domainObjectDescriptor = 
			new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DOMAIN, 1, 0);

	
	private static ObjectDescriptor[] descriptorsdomains =
			new ObjectDescriptor[]{
			domainObjectDescriptor			
	};


	
	public DomainsViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}

	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		// Any exception is logged and the system is recorded as an error system, so it does not
		// reach the caller.
		try{
			organizeObjects(systemId,  descriptorsdomains);
		}
		catch(Exception e){
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 1, 
					"Caught exception:" + e.getMessage()));
		}
	}
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset,
			int windowSize) {
		// Counters come from all organized systems; buildResponse returns nothing, so its output
		// is whatever it sets on the response passed in.
		DomainsResponse response = new DomainsResponse(windowOffset,
				windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		SingleObjectTypeResponseBuilder responseBuilder =
				new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, domainObjectDescriptor, response);
		responseBuilder.buildResponse();
		return response;
	}



	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.DOMAINS;
	}



	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return domainObjectDescriptor;
	}

	/**
	 * Add modifiers to aggregate pool usage and compression data, and a computed saving sort attribute.
	 */
	@Override
	protected IObjectModifier getSpecificViewModifier(
			CommonTypes.CONSOLIDATED_OBJECT_TYPE object, String systemId) throws Exception {
		
		// The computed sort attribute is added after the pool-usage and compression-estimate
		// aggregation modifiers.
		MultiObjectModifier res = new MultiObjectModifier();
				
		res.addModifier(new PoolsUsageAggregationModifier(this));
		res.addModifier(new CompresstimateAggregationModifier(this, "domain_uid"));
		
		IObjectModifier domainCompressionSort = new ComputedSortAttModifier(new ComputedSortAttModifier.IComputedSortAtt() {
			@Override
			public String computeValue(ConsolidatedObject domain) {
				// A missing saving field counts as zero saving.
				String domSaving =  domain.getFieldValue("domain_aggregated_saving_MiB");
				
				double saving = 0;
				double total = 0;
				if(domSaving != null){
				    saving = Double.parseDouble(domSaving) * MIB_TO_GB;
				}
				
				// used_by_volumes is parsed without a null check, so it must be present and
				// numeric, or parseDouble throws.
				total = saving + Double.parseDouble(domain.getFieldValue("used_by_volumes"));
				
				// A zero total gives a ratio of 0 rather than dividing by zero.
				double savingRatio = (total == 0? 0 : saving / total);
				
				// Percent rounded down: a saving of 25 against a total of 100 gives 0.25, then 25.
				int savingRatioInt = (int) Math.floor(savingRatio * 100);
				
				String potentialMib =  domain.getFieldValue("compresstimate_saving_MiB");

				double potential = 0;

				if(potentialMib != null){
					potential = Double.parseDouble(potentialMib) * MIB_TO_GB;
				}
				
				// The potential ratio counts the current saving too: potential 10 plus saving 25
				// over a total of 100 gives 35.
				int potentialRatioInt =  total == 0? 0 : (int) Math.floor((potential + saving) / total * 100);

				String savingRatioRaw =  ratioToString(savingRatioInt);
				String potentialRatioRaw =  ratioToString(potentialRatioInt);
	
				// Saving 5 and potential 35 give "05.35"; the saving part comes before the dot and
				// the potential part after it.
				String savingSort = savingRatioRaw + "." + potentialRatioRaw;
				
				return savingSort;
			}
			
			// Values below 10 get a leading zero, so 7 becomes "07".
			private String ratioToString(int ratio) {
				return (ratio < 10 ? "0" + Integer.toString(ratio) : Integer.toString(ratio));
			}	
		}
				
				,"msms_domain_saving_sort");
		
		// compute domains saving ratio to enable sorting
		res.addModifier(domainCompressionSort);	
		return res;
	}
	
	@Override
	protected AbstractObjectFetcher getComplementaryFetcher(
			CommonTypes.CONSOLIDATED_OBJECT_TYPE object, String systemId) {
		// When the monitor allows the global domain for this system and user context, its fetcher
		// is returned; otherwise the result is null.
		if(monitor.isShowGlobalDomain(systemId, userContext)){
			return SingleObjectFetchersCollection.GLOBAL_DOMAIN_FETCHER;
		}
		return null;
	}
}
