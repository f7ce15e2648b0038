package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * The list of resources. Port item is an FC or iSCSI
 * port according to its type.
 */
public class PortListResource_ebay extends ResourceList_ebay<PortResource_ebay>{

    //list contain all ports in the system
    public PortListResource_ebay(IUserAuthData uad, String machineAddress) {
	super(uad, machineAddress);
	// No filter, so every port of the system is listed.
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT);
    }
    
    //list contain ports of certain host
    public PortListResource_ebay(IUserAuthData uad, String machineAddress, String hostName) {
	super(uad, machineAddress);
	// The host lookup runs before the port request is built, as in the mapping lists.
	new HostListResource_ebay(uad, machineAddress, hostName).getSingleElement();
	// Filtered on the port "host" field, so only ports of that host are listed.
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT, "host", hostName);
    }    
    
    @Override
    protected ResourceConfiguration getSerializationConfig(){
	return ConfigurationManager.getConfiguration(PortResource_ebay.class.getSimpleName());
    }

    @Override
    protected void addItem(ConsolidatedObject result) {
	items.add(new PortResource_ebay(machineAddress, result));
    }

}
