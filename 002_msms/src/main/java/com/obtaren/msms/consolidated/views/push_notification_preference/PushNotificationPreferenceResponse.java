/*
 * The response for the push-notification-preference view. It passes the window, the counters map
 * and an optional find filter to AConsolidatedResponse. The only accessor it adds returns the
 * counters for the PUSH_NOTIFICAITON_PREFERENCE type.
 */
package com.obtaren.msms.consolidated.views.push_notification_preference;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.Map;

public class PushNotificationPreferenceResponse extends AConsolidatedResponse {
	private static final long serialVersionUID = 7271405897266130574L;

	public PushNotificationPreferenceResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters, IObjectFilter findFilter) {
		
		super(offsetToReturnFrom, numberObjectsToReturn, counters, findFilter);
	}
	
	public PushNotificationPreferenceResponse(int offsetToReturnFrom, 
			int numberObjectsToReturn, 
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		// Without a find filter, null is passed on to the four-argument constructor.
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}
	
	/**
	 * Looks up the PUSH_NOTIFICAITON_PREFERENCE entry in the inherited counters.
	 */
	public OrganizedObjects.ObjectCounters getUserCounters() {
		return counters.get(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PUSH_NOTIFICAITON_PREFERENCE);
	}
}
