/*
 * Lists hosts of one machine as eBay host resources, either all hosts or those matching one name.
 * Each result passed to addItem is wrapped in a HostResource_ebay tagged with machineAddress.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * The list of resources.
 * eBay representation of host
 */
public class HostListResource_ebay extends ResourceList_ebay<HostResource_ebay> {

    public HostListResource_ebay(IUserAuthData authData, String machineAddress,
	    String hostName) {
	super(authData, machineAddress);
	// Filters on the name field; the port and mapping lists build this list with a host name and
	// call getSingleElement to check that the host exists.
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, "name", hostName);
    }

    public HostListResource_ebay(IUserAuthData authData, String machineAddress) {
	super(authData, machineAddress);
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST);
    }

    @Override
    protected ResourceConfiguration getSerializationConfig() {
	// Serialization settings come from the host item class, not from this list class.
	return ConfigurationManager.getConfiguration(HostResource_ebay.class
		.getSimpleName());
    }

    @Override
    protected void addItem(ConsolidatedObject result) {
	items.add(new HostResource_ebay(machineAddress, result));
    }
    


}
