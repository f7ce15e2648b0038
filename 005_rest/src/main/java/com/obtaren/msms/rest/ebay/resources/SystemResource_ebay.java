/*
 * Wraps one system's parameter map and adds a "ref" link made of the root path and the system's
 * last successful connection address, e.g. root/:10.0.0.5.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Map;

/**
*
* Name: SystemResource_ebay
* Description: System representation
* 
*
*/
public class SystemResource_ebay extends Resource_ebay {
	
	public SystemResource_ebay(Map<String, ? extends IMsmsParameterValue> map) {

		super(map);
		ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(this.getClass().getSimpleName());
		// The state key is looked up through the configuration, not used literally.
		String name = state.get(serializationConfig.getSerializationProperty("last_successful_connection_address"));	
		state.put("ref", String.format("%s/:%s", getRootPath(),name));
	}
}
