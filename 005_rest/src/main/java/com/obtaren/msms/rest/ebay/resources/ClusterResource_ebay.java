package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Resource corresponding to Cluster. eBay representation of Cluster
 * The only feature of this class is the method addRefAttributeToItem(), which 
 * adds on the fly URL for every element of Cluster-list
 */
public class ClusterResource_ebay extends Resource_ebay {

    public ClusterResource_ebay(String system, ConsolidatedObject msmsObject) {
	super(system, msmsObject);
	//add URL
	ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(this.getClass().getSimpleName());
	//dereferencing URL to object
	String name = state.get(serializationConfig.getSerializationProperty("name"));
	
	// State is keyed by output names after super(), so the name is read under its configured name.
	// Example: system s1 and cluster c1 give <root>/:s1/clusters/:c1.
	state.put("ref", String.format("%s/:%s/clusters/:%s", getRootPath(), system, name)); 	
    }    
    
    //we reference hosts in the hosts-list of the cluster
    @Override
    protected void addRefAttributeToItem(StringBuilder sb, String itemName){
	// Gives each host in the cluster's list a ref to its host resource. The leading comma
	// continues the item object that serializeList opened.
	String hostRef = String.format("%s/:%s/hosts/:%s", getRootPath(), state.get("system"), itemName);
	sb.append(String.format(",\"ref\":\"%s\"", hostRef));	
    }
}
