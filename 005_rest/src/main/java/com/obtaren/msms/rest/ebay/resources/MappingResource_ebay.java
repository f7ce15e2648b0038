/*
 * Builds an eBay mapping resource between a volume and either a host or a cluster, and adds a ref
 * URL nested under whichever side the mapping has.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Represent a mapping between hosts and volumes.
 * eBay representation of mapping 
 */
public class MappingResource_ebay extends Resource_ebay {

    //those properties present in any mapped_volumes view
    private static String volumeNameProperty = "name";
    private static String clusterNameProperty = "CLUSTER.name";
    private static String hostNameProperty = "HOST.name";
    //retrieved from serialization configuration
    private static String displayedVolumeName = null;
    private static String displayedHostName = null;
    private static String displayedClusterName = null;
    /**
     * Set after the three output keys are read, so only the first instance reads configuration;
     * every later instance reuses these shared static values.
     */
    private static boolean initialized = false;
    
    public MappingResource_ebay(String system, ConsolidatedObject msmsObject) {
	super(system, msmsObject);
	if (!initialized) {
	    String className = this.getClass().getSimpleName();
	    ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(className);

	    displayedVolumeName = serializationConfig.getSerializationProperty(volumeNameProperty);
	    displayedHostName = serializationConfig.getSerializationProperty(hostNameProperty);
	    displayedClusterName = serializationConfig.getSerializationProperty(clusterNameProperty);
	    initialized = true;
	}
	String host = state.get(displayedHostName);
	String volume = state.get(displayedVolumeName);
	// A host value decides the link: with a host, ref nests under hosts; otherwise it nests under
	// clusters, e.g. volume v1 mapped to cluster c1 on s1 gives
	// <root>/:s1/clusters/:c1/mappings/:v1.
	if (host != null) {
	    state.put("ref", String.format("%s/:%s/hosts/:%s/mappings/:%s", getRootPath(), system, host, volume));
	} else {
	    String cluster = state.get(displayedClusterName);
	    state.put("ref", String.format("%s/:%s/clusters/:%s/mappings/:%s", getRootPath(), system, cluster, volume));

	}
    }  
}
