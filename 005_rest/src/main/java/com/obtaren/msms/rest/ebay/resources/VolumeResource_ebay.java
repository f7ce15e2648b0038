/*
 * Builds a volume representation and adds links under its system path to its state: a "ref" to the
 * volume and, when their names are present, "pool_ref" and "cg_ref".
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 *
 * Name: VolumeResource_ebay
 * Description: Volume representation
 * 
 *
 */
public class VolumeResource_ebay extends Resource_ebay{
	public VolumeResource_ebay(String system,ConsolidatedObject msmsObject){
		super(system,msmsObject);
		ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(this.getClass().getSimpleName());
		// Shared prefix for all three links.
		String path = String.format("%s/:%s", getRootPath(),system);
		String serializationProperty = state.get(serializationConfig.getSerializationProperty("name"));	
		state.put("ref", String.format("%s/volumes/:%s", path,serializationProperty));
		serializationProperty = state.get(serializationConfig.getSerializationProperty("pool_name"));
		// A null or empty name adds no link; e.g. pool name p1 on system s gives
		// root/:s/pools/:p1.
		if (serializationProperty != null && serializationProperty.length() > 0)
			state.put("pool_ref", String.format("%s/pools/:%s", path,serializationProperty));
		serializationProperty = state.get(serializationConfig.getSerializationProperty("cg_name"));
		if (serializationProperty != null && serializationProperty.length() > 0)
			state.put("cg_ref", String.format("%s/cgs/:%s", path,serializationProperty));		
	}
}
