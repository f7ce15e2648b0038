/*
 * A map-backed store of resolved request field values: setValue returns the value it replaced, and
 * getValue returns null for unset names.
 */
package com.obtaren.msms.rest.common.configuration;

import java.util.HashMap;
import java.util.Map;

public class UpdateRequestFieldsResolver implements IRequestFieldResolver {

	private Map<String, String> holder = null;
	
	public UpdateRequestFieldsResolver(){
		holder = new HashMap<String, String>(5);
	}
	
	@Override
	public String setValue(String resorceVariableName, String value) {
		return holder.put(resorceVariableName, value);
	}

	@Override
	public String getValue(String resorceVariableName) {
		return holder.get(resorceVariableName);
	}

}
