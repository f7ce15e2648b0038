/*
 * Wraps one iSCSI port and adds to its state a "ref" that addresses it by its name under the
 * system's iscsi_ports path.
 */
package com.obtaren.msms.rest.base.resources.ports.iscsi;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("ISCSIPortResource")
public class ISCSIPortResource extends AbstractResource {

	public ISCSIPortResource(String system, ConsolidatedObject msmsObject) {
		
		super(system, msmsObject);
		
		ResourceConfiguration serializationConfig	= getConfiguration();
		// "name" is mapped through the serialization configuration; e.g. system "s1" and port "p1"
		// give the root path followed by "/:s1/iscsi_ports/:p1".
		String portNameProp		= serializationConfig.getSerializationProperty("name");
		String portName			= state.get(portNameProp);
		String refStr 			= String.format("%s/:%s/iscsi_ports/:%s", getRootPath(), system, portName);

		state.put("ref", refStr);
	}
}
