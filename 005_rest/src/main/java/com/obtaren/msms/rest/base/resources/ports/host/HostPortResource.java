/*
 * Wraps one host port and adds to its state a "ref" made of the lower-cased port type, the host
 * and the port name under the system's host_ports path. The three public constants are also used
 * by HostPortListResource as filter and sort keys.
 */
package com.obtaren.msms.rest.base.resources.ports.host;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("HostPortResource")
public class HostPortResource extends AbstractResource {

	public static final String PORT_TYPE_PROPERTY = "type";
	public static final String PORT_NAME_PROPERTY = "port_name";
	public static final String PORT_HOST_PROPERTY = "host";

	public HostPortResource(String system, ConsolidatedObject msmsObject) {

		super(system, msmsObject);

		ResourceConfiguration 	serializationConfig	= getConfiguration();
		String 					portNameProp		= serializationConfig.getSerializationProperty(PORT_NAME_PROPERTY);
		String 					portName			= state.get(portNameProp);
		String 					portHostProp		= serializationConfig.getSerializationProperty(PORT_HOST_PROPERTY);
		String 					portHost			= state.get(portHostProp);
		// The type is read with the raw "type" key, while name and host go through the
		// serialization configuration. A missing type makes toLowerCase throw.
		String 					portTypeProp		= PORT_TYPE_PROPERTY;
		String 					portType			= state.get(portTypeProp).toLowerCase();
		// E.g. type "FC", host "h1", port "p1" on system "s1" give the root path followed by
		// "/:s1/host_ports/:fc:h1:p1".
		String 					refStr 				= String.format("%s/:%s/host_ports/:%s:%s:%s", getRootPath(), system, portType, portHost, portName);

		state.put("ref", refStr);
	}

}
