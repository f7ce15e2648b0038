/*
 * Runs the push-notification-preference view. For each system id it organizes objects through a
 * one-element descriptor array into the shared allSystemsOrganizedObjects. If that fails, it logs
 * the exception and records the system as an error system. createSpecificTypeResponse then builds
 * the response from the collected objects, using the request's find filter. Every fetch goes
 * through one static SingleObjectFetcher.
 */
package com.obtaren.msms.consolidated.views.push_notification_preference;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetcher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;

import org.apache.log4j.Logger;

public class PushNotificationPreferenceViewProcessor extends AConsolidatedViewProcessor {
	private static Logger log = Logger.getLogger(PushNotificationPreferenceViewProcessor.class);
	
	public static ObjectDescriptor pushNotificationPreferenceObjectDescriptor = 
			new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PUSH_NOTIFICAITON_PREFERENCE, 1, 0);
	
	/**
	 * A private one-element array, so organizeObjects receives the same descriptor that the
	 * response builder and getRootObjectDescriptor use.
	 */
	private static ObjectDescriptor[] descriptorsPushNotificationPreference = { pushNotificationPreferenceObjectDescriptor };
	
	/**
	 * A single static fetcher that maps the consolidated type to the PUSH_NOTIFICATION_PREFERENCE
	 * database type; it is shared by every processor instance and every system.
	 */
	public static final SingleObjectFetcher PUSH_PREF_FETCHER = new SingleObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PUSH_NOTIFICAITON_PREFERENCE, DbObjectTypeEnum.PUSH_NOTIFICATION_PREFERENCE);
	
	public PushNotificationPreferenceViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		try {					
			// Organizing runs one system per call, so a failure here affects only this systemId.
			organizeObjects(systemId, descriptorsPushNotificationPreference);
		} catch (Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			
			// Recording the error lets the remaining systems still go into the response.
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 
												1, "Caught exception:" + e.getMessage()));
		}
	}
	
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset,
			int windowSize) {
		// The counters are read when this runs, so this belongs after every organizeSystemObjects
		// call has finished.
		PushNotificationPreferenceResponse response = new PushNotificationPreferenceResponse(windowOffset,
				windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
	
		SingleObjectTypeResponseBuilder responseBuilder = 
				new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects, processedRequest, pushNotificationPreferenceObjectDescriptor, 
							response);
		
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// Both arguments are ignored: every object type and every system gets the same static
		// fetcher.
		return PUSH_PREF_FETCHER;
	}
	
	@Override
	protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.PUSH_NOTIFICATION_PREFERENCE;
	}
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return pushNotificationPreferenceObjectDescriptor;
	}
}
