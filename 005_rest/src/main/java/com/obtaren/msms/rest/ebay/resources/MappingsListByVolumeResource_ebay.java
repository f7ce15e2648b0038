package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.interfaces.IUserAuthData;

/**
 * Represents list of mappings.
 * Current class is just constructor that create list of mappings corresponding
 * to certain volume. Therefore - it's retrieved by "mapped_volumes" command.
 */

//Also - it's possible to create item of this list - given volume name and host name.
public class MappingsListByVolumeResource_ebay
	extends MappingsListResource_ebay {

    //list of mappings of certain volume.
    //if volume wasn't found - exceptions are thrown
    public MappingsListByVolumeResource_ebay(IUserAuthData authData, String machineAddress,
	    String volumeName) {
	super(authData, machineAddress);
	// VOLUMES_HOSTS_AND_CLUSTERS lists the volume's mappings to hosts and to clusters alike.
	setRequest(new MappedVolumesRequest(
		MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_HOSTS_AND_CLUSTERS));
	String field = "name";
	FieldFilterDescriptor fd = new FieldFilterDescriptor(field, volumeName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	getRequest().addFilterAfterModify(fd);
	
	//check whether volume is present
	new VolumesListResource_ebay(authData, machineAddress,
		volumeName).getSingleElement();	    	
    }

    // return the list with just one mapping, corresponding to certain host and
    // certain volume
    public MappingsListByVolumeResource_ebay(IUserAuthData authData,
	    String machineAddress, String volumeName, String hostName) {
	// Does not chain to the one-argument constructor. It uses VOLUMES_AND_HOSTS and does not check
	// that the volume exists first.
	super(authData, machineAddress);
	setRequest(new MappedVolumesRequest(
		MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS));
	String hostNameAttr = "HOST.name";
	FieldFilterDescriptor hostFd = new FieldFilterDescriptor(hostNameAttr, hostName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	getRequest().addFilterAfterModify(hostFd);
	String volumeNameAttr = "name";
	FieldFilterDescriptor volumeFd = new FieldFilterDescriptor(volumeNameAttr, volumeName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	// Both filters are applied, so only the mapping of this volume on this host remains.
	getRequest().addFilterAfterModify(volumeFd);
    }          
}
