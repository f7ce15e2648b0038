/*
 * Builds an eBay host resource and adds link fields: its own ref, plus perf_class_ref and
 * cluster_ref when the host has a performance class or a cluster.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Resource corresponding to host. eBay representation of host
 */
public class HostResource_ebay extends Resource_ebay {

    public HostResource_ebay(String system, ConsolidatedObject msmsObject) {
	super(system, msmsObject);
	ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration(this.getClass().getSimpleName());
	// Read under the configured output key, because state is keyed by converted names.
	String name = state.get(serializationConfig.getSerializationProperty("name"));	
	state.put("ref", String.format("%s/:%s/hosts/:%s", getRootPath(), system, name));
	String perf_classVal = state.get(serializationConfig.getSerializationProperty("perf_class"));
	// The value "none" means no performance class, so no link is added; gold on system s1 gives
	// <root>/:s1/perf_classes/:gold.
	if ((perf_classVal != null) && (!"none".equals(perf_classVal)))
	    state.put("perf_class_ref", String.format("%s/:%s/perf_classes/:%s", 
		    getRootPath(), system, perf_classVal));
	
	String clusterVal = state.get(serializationConfig.getSerializationProperty("cluster"));
	
	// A missing or empty cluster value leaves cluster_ref unset.
	if (clusterVal == null)
	    return;
	else if ("".equals(clusterVal))
	    return;
	else
	    state.put("cluster_ref",String.format("%s/:%s/clusters/:%s", 
		    getRootPath(), system, clusterVal));	
    }
}
