/*
 * Request for the cross-system consistency group view; it carries the subtype the processor uses
 * to choose its modifier and reports that it asks only for non-system objects.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg_rest;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;

import java.util.Collection;

public class CscgAndCssgRestRequest extends SingleObjectTypeRequest {


	private static final long serialVersionUID = 1L;
	private RequestSubtype requestSubtype = null;
	public static enum RequestSubtype {CROSS_SYSTEM_CGS_WITH_CGS};
	
	public CscgAndCssgRestRequest(RequestSubtype requestSubtype, 
			Collection<String> systems, int windowOffset, int windowSize) {
		super(getObjectType(requestSubtype), systems, windowOffset, windowSize);
		this.requestSubtype = requestSubtype;
	}
	
	public RequestSubtype getRequestSubtype() {
		return requestSubtype;
	}
		
	@Override
	public boolean isNonSystemObjectsOnly() {
		return true;
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS_REST;
	}
	
	/**
	 * Static so it can compute the object type inside the super call; CROSS_SYSTEM_CGS_WITH_CGS
	 * maps to CS_CONS_GROUP, and a null subtype makes the switch throw NullPointerException.
	 */
	private static CommonTypes.CONSOLIDATED_OBJECT_TYPE getObjectType(RequestSubtype requestSubtype) {
		switch ( requestSubtype ) {
		case CROSS_SYSTEM_CGS_WITH_CGS:return CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP;
		default: return null;
		}
	}

}
