/*
 * Wraps one consolidated volume mapping as a REST resource and adds to its state a "ref" path
 * addressing that mapping. The constructor reads the volume, host and cluster names under their
 * configured display names. It then builds a host-mapping path, or a cluster-mapping path when the
 * host name is empty.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName ("MappingResource")
public class MappingResource extends AbstractResource {

	private static String volumeNameProperty = "name";
	private static String clusterNameProperty = "CLUSTER.name"; 
	private static String hostNameProperty = "HOST.name"; 

    public MappingResource (String system, ConsolidatedObject msmsObject)
    {
        super(system, msmsObject);
        
    	ResourceConfiguration serializationConfig = ConfigurationManager.getConfiguration (this.getClass());
        String displayedVolumeName = serializationConfig.getSerializationProperty (volumeNameProperty);
        String displayedHostName = serializationConfig.getSerializationProperty (hostNameProperty);
        String displayedClusterName = serializationConfig.getSerializationProperty (clusterNameProperty);
        
        String host = state.get (displayedHostName);
        String volume = state.get (displayedVolumeName);
        // Example: root "/r", system "s1", host "h1", volume "v1" gives
        // "/r/:s1/vol_maps/:host:h1:v1". An empty host switches to the form
        // ":cluster:<cluster>:<volume>".
        if ("".compareTo (host) != 0)
        {
        	state.put ("ref", String.format("%s/:%s/vol_maps/:host:%s:%s", getRootPath(), system, host, volume));
        }
        else
        {
            String cluster = state.get (displayedClusterName);
        	state.put ("ref", String.format("%s/:%s/vol_maps/:cluster:%s:%s", getRootPath(), system, cluster, volume));
        }
    }
}
