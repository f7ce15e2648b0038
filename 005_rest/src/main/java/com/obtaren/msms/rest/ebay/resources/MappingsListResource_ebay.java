/*
 * Base list of eBay mappings that sets up no query itself. Subclasses install a mapped-volumes
 * request and filters, and every result becomes a MappingResource_ebay for machineAddress.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Represents list of mappings, which consists of mappings objects.
 * You may create list of mappings like "mapped_volumes"
 */
public class MappingsListResource_ebay extends
	ResourceList_ebay<MappingResource_ebay> {

    @Override
    protected ResourceConfiguration getSerializationConfig() {
	// Every mapping list, whether by host, cluster or volume, uses the mapping item's
	// serialization configuration.
	return ConfigurationManager.getConfiguration(MappingResource_ebay.class
		.getSimpleName());
    }
    
    public MappingsListResource_ebay(IUserAuthData authData, String machineAddress) {
	super(authData, machineAddress);
    }

    @Override
    protected void addItem(ConsolidatedObject result) {
	// The item's ref depends on whether the result carries a host or only a cluster.
	items.add(new MappingResource_ebay(machineAddress, result));
    }    
}
