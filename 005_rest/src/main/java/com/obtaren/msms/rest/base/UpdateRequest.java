/*
 * Holds one update action name with its string parameters, created only through the buildRequest
 * factories. A null parameter map is replaced by an empty HashMap, so the lookup and iteration
 * methods never meet a null map. A map passed in is stored by reference, so addParameter and the
 * returned iterators and entry set work directly on the caller's map.
 */
package com.obtaren.msms.rest.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UpdateRequest {

	private String action = null;
	private Map<String, String> parameters = null;

	public static UpdateRequest buildRequest(String action, Map<String, String> parameters) {
		
		UpdateRequest request = new UpdateRequest();
		request.action	  	  = action;
		request.parameters	  = parameters == null ? new HashMap<String, String>() : parameters;
		return request;
	}

	public static UpdateRequest buildRequest(String action) {
		return buildRequest(action, null);
	}

	private UpdateRequest() {}
	
	public String getParameter(String paramName) {
		return parameters.get(paramName);
	}
	
	public boolean contains(String paramName) {
		return parameters.containsKey(paramName);
	}
	
	public String getAction() {
		return action;
	}
	
	public Iterator<String> getParamNamesIterator() {
		return parameters.keySet().iterator();
	}
	
	public Iterator<Map.Entry<String, String>> getParamsIterator() {
		return parameters.entrySet().iterator();
	}
	
	public Set<Map.Entry<String, String>> getParametersSet() {
		return parameters.entrySet();
	}
	
	public String addParameter(String paramName, String paramValue) {
		// Returns the value previously stored under the name, or null if there was none.
		return parameters.put(paramName, paramValue);
	}

	
}
