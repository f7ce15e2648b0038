/*
 * Builds a port representation from a consolidated object and adds a "ref" link to its state: root
 * path, system, host and port name, each prefixed by ":", e.g. root/:s1/hosts/:h1/ports/:p1.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 *
 * Name: PortResource_ebay
 * Description: Port representation
 * 
 *
 */
public class PortResource_ebay extends Resource_ebay {
	public PortResource_ebay(String system,ConsolidatedObject msmsObject){
		super(system,msmsObject);
		ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(this.getClass().getSimpleName());
		// State keys come from the resource configuration, not the literal names.
		String name = state.get(serializationConfig.getSerializationProperty("port_name"));
		String host = state.get(serializationConfig.getSerializationProperty("host"));
		state.put("ref", String.format("%s/:%s/hosts/:%s/ports/:%s", getRootPath(),system,host,name));
	}
}
