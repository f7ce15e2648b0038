/*
 * Holds one query's settings: only validParams is accepted, stored as trimmed comma-separated
 * names.
 */
package com.obtaren.msms.rest.common.configuration;

import com.obtaren.msms.rest.common.configuration.converters.IllegalFormatException;

class QueryParamsConfiguration {
	private String[] validParams = null;
	private static final String VALID_PARAMS = "validParams";

	void processParam(String confParamName, String value) {
		if(VALID_PARAMS.equals(confParamName)){
			validParams = value.split(",");
			for(int i = 0; i < validParams.length; i++){
				validParams[i] = validParams[i].trim();
			}
		} else {
			// Any other setting name fails, and the caller rethrows it, so loading stops.
			throw new IllegalFormatException("Unknown query parameter: " + confParamName);
		}

	}


	/**
	 * Null until validParams is processed; a later validParams replaces the array.
	 */
	String[] getValidParams() {
		return validParams;
	}
	
	

}
