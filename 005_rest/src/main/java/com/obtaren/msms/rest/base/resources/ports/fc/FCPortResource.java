/*
 * Builds the resource for one FC port and adds to its state a "ref" entry that addresses the port
 * by its WWPN under the system's fc_ports path.
 */
package com.obtaren.msms.rest.base.resources.ports.fc;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("FCPortResource")
public class FCPortResource extends AbstractResource {

	public FCPortResource(String system, ConsolidatedObject msmsObject) {
		
		super(system, msmsObject);
		
		ResourceConfiguration serializationConfig	= getConfiguration();
		String wwpnProp		= serializationConfig.getSerializationProperty("wwpn");
		String wwpnValue	= state.get(wwpnProp);
		// "wwpn" is first mapped through the serialization configuration, so the lookup uses the
		// configured state key; e.g. system "s1" and WWPN "w1" give the root path followed by
		// "/:s1/fc_ports/:w1".
		String refStr 		= String.format("%s/:%s/fc_ports/:%s", getRootPath(), system, wwpnValue);

		state.put("ref", refStr);
	}
}
