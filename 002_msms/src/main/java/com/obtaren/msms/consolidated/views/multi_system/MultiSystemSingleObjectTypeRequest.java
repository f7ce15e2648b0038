/*
 * A single-object-type request that spans several systems. The parent always receives the one
 * system id "CROSS_SYSTEM". The systems actually asked for are kept in requestSystems, which stays
 * null until setRequestSystems is called. isNonSystemObjectsOnly is fixed to true.
 */
package com.obtaren.msms.consolidated.views.multi_system;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;

import java.util.Arrays;
import java.util.Collection;

public class MultiSystemSingleObjectTypeRequest extends SingleObjectTypeRequest {

	private static final long serialVersionUID = 1L;

	private Collection<String> requestSystems = null;
	
	public MultiSystemSingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, int windowOffset, int windowSize) {
		// Arrays.asList gives a fixed-size list, so adding or removing entries from this system
		// list throws UnsupportedOperationException.
		super(objectType, Arrays.asList(new String[] { "CROSS_SYSTEM" } ), windowOffset, windowSize);
	}
	
	public Collection<String> getRequestSystems() {
		return requestSystems;
	}

	public void setRequestSystems(Collection<String> requestSystems) {
		this.requestSystems = requestSystems;
	}

	@Override
	public boolean isNonSystemObjectsOnly() {
		return true;
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.MULTI_SYSTEM_SINGLE_OBJECT_TYPE;
	}
}
