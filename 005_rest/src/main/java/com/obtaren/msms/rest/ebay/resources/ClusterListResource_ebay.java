/*
 * Lists the clusters of one machine as eBay cluster resources. Each constructor sets up a cluster
 * query, and every ConsolidatedObject passed to addItem becomes a ClusterResource_ebay bound to
 * machineAddress.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * The list of resource_clusters.
 * eBay representation of clusters
 */
public class ClusterListResource_ebay extends ResourceList_ebay<ClusterResource_ebay>{
	
    //constructor, produces the list of all eBay-clusters
    public ClusterListResource_ebay(IUserAuthData authData, String machineAddress) {
	
    super(authData, machineAddress);
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER);
    }    

    //constructor produce "cluster list" with just one item
    public ClusterListResource_ebay(IUserAuthData authData, String machineAddress,
	    String clasterName) {
	super(authData, machineAddress);
	// Adds a name filter so that only the cluster with this name is requested;
	// MappingsListByClusterResource_ebay builds this list to check that the cluster exists.
	createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, "name", clasterName);
    }
    
    @Override
    protected ResourceConfiguration getSerializationConfig(){
	// Items are serialized with the cluster item's configuration, looked up by its simple class
	// name rather than by this list class.
	return ConfigurationManager.getConfiguration(ClusterResource_ebay.class.getSimpleName());
    }

    @Override
    protected void addItem(ConsolidatedObject result) {
	// machineAddress becomes the item's system and appears in its ref URLs.
	items.add(new ClusterResource_ebay(machineAddress, result));
    }   	    
}
