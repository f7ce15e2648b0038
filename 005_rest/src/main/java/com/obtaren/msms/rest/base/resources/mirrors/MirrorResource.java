/*
 * Wraps one mirror object of a given system as a REST resource and adds to its state a "ref" path
 * built from the root path, the system and the mirror's local peer name.
 */
package com.obtaren.msms.rest.base.resources.mirrors;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("MirrorResource")
public class MirrorResource extends AbstractResource {

	public MirrorResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);

		ResourceConfiguration serializationConfig = getConfiguration();
		// A mirror is named by its local peer (volume or cg): system "s1" and peer "v1" give
		// "<root>/:s1/mirrors/:v1".
		String path = String.format("%s/:%s", getRootPath(), system);
		// The key into state comes from the configuration, not the literal property name.
		String localPeer = state.get(serializationConfig.getSerializationProperty("local_peer_name"));
		state.put("ref", String.format("%s/mirrors/:%s", path, localPeer));
	}
}
