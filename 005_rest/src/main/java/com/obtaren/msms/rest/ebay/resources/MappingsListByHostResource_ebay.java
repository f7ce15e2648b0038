package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.interfaces.IUserAuthData;

/**
 * Represents list of mappings.
 * Current class is just constructor that create list of mappings corresponding
 * to certain host. Therefore - it's retrieved by "mapped_volumes (host)" command.
 */
public class MappingsListByHostResource_ebay
	extends MappingsListResource_ebay {

    //list of mappings contained in certain host.
    //if host wasn't found - exceptions are thrown
    public MappingsListByHostResource_ebay(IUserAuthData authData, String machineAddress,
	    String hostName) {
	super(authData, machineAddress);
	setRequest(new MappedVolumesRequest(
		MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS));
	// HOST.name is the host column of the VOLUMES_AND_HOSTS view.
	String field = "HOST.name";
	FieldFilterDescriptor fd = new FieldFilterDescriptor(field, hostName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	// The existence check on the host runs only after this filter has been set.
	getRequest().addFilterAfterModify(fd);
	
	//check whether host is present
	new HostListResource_ebay(userAuthData, machineAddress,
		hostName).getSingleElement();	    	
    }

    // return the list with just one mapping, corresponding to certain host and certain volume
    public MappingsListByHostResource_ebay(IUserAuthData authData,
	    String machineAddress, String hostName, String volumeName) {
	// Adds a volume-name filter on top of the host filter, narrowing the list to that volume's
	// mapping on the host.
	this(authData, machineAddress, hostName);
	String field = "name";
	FieldFilterDescriptor fd = new FieldFilterDescriptor(field, volumeName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	getRequest().addFilterAfterModify(fd);
    }  
}
