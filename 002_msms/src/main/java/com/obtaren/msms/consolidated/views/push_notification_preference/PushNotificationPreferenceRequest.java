/*
 * A request for the push-notification-preference view. It reads and returns a single database
 * object type, and it stores its sort and filter settings under the PUSH_NOTIFICAITON_PREFERENCE
 * object type. Filters can be set with or without ignoreChildren, and the default is false.
 */
package com.obtaren.msms.consolidated.views.push_notification_preference;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class PushNotificationPreferenceRequest extends AConsolidatedRequest {
	private static final long serialVersionUID = 2773436587434933109L;
	
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = 
		{DbObjectTypeEnum.PUSH_NOTIFICATION_PREFERENCE};

	/**
	 * This is the same array instance as ALL_USED_DB_OBJECTS, so both getters return one shared
	 * array.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = ALL_USED_DB_OBJECTS;
	
	public PushNotificationPreferenceRequest(){
		//noop
	}
	
	public PushNotificationPreferenceRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.PUSH_NOTIFICATION_PREFERENCE;
	}
	
	public void setPushNotificationPreferenceSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PUSH_NOTIFICAITON_PREFERENCE, sortDescriptor);
	}
	
	/**
	 * A filter meant for all objects is routed to the one-argument overload, so ignoreChildren is
	 * false.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		setPushNotificationPreferenceFilter(filterDescriptor);
	}	

	/**
	 * ignoreChildren is passed through unchanged to setFilterDescriptor for the
	 * push-notification-preference type.
	 */
	public void setPushNotificationPreferenceFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PUSH_NOTIFICAITON_PREFERENCE, filterDescriptor, ignoreChildren);
	}

	public void setPushNotificationPreferenceFilter(IFilterDescriptor filterDescriptor) {
		setPushNotificationPreferenceFilter(filterDescriptor, false);
	}
	
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects()	{
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}
	
	/**
	 * The new instance starts empty; cloneParentValues copies over the inherited state, and there
	 * is no subclass state to copy.
	 */
	@Override
	public PushNotificationPreferenceRequest clone() {
		PushNotificationPreferenceRequest clone = new PushNotificationPreferenceRequest();
		
		super.cloneParentValues(clone);

		return clone;
	}
}
