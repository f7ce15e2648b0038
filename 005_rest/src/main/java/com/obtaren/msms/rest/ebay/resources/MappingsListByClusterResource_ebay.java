package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.interfaces.IUserAuthData;

/**
 * Represents list of mappings.
 * Current class is just constructor that create list of mappings corresponding
 * to certain cluster. Therefore - it's retrieved by "mapped_volumes" command.
 */
public class MappingsListByClusterResource_ebay
	extends MappingsListResource_ebay {

    //list of mappings contained in certain cluster.
    //if cluster wasn't found - exceptions are thrown
    public MappingsListByClusterResource_ebay(IUserAuthData authData, String machineAddress,
	    String clusterName) {
	super(authData, machineAddress);
	setRequest(new MappedVolumesRequest(
		MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS));
	// CLUSTER.name is the cluster column of the VOLUMES_AND_CLUSTERS view.
	String field = "CLUSTER.name";
	FieldFilterDescriptor fd = new FieldFilterDescriptor(field, clusterName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	// The existence check on the cluster runs only after this filter has been set.
	getRequest().addFilterAfterModify(fd);
	
	//check whether cluster is present
	new ClusterListResource_ebay(authData, machineAddress,
		clusterName).getSingleElement();	    	
    }

    // return the list with just one mapping, corresponding to certain cluster and
    // certain volume
    public MappingsListByClusterResource_ebay(IUserAuthData authData,
	    String machineAddress, String clusterName, String volumeName) {
	// Adds a volume-name filter on top of the cluster filter, narrowing the list to that volume's
	// mapping in the cluster.
	this(authData, machineAddress, clusterName);
	String field = "name";
	FieldFilterDescriptor fd = new FieldFilterDescriptor(field, volumeName,
		CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
	getRequest().addFilterAfterModify(fd);
    }

}
