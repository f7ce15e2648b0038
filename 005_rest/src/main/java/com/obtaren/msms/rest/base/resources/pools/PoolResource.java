/*
 * Wraps one pool object of a given system as a REST resource and adds to its state a "ref" path
 * built from the root path, the system and the pool name.
 */
package com.obtaren.msms.rest.base.resources.pools;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("PoolResource")
public class PoolResource extends AbstractResource {

	public PoolResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);

		ResourceConfiguration serializationConfig = getConfiguration();
		// System "s1" and pool "p1" give "<root>/:s1/pools/:p1".
		String name = state.get(serializationConfig.getSerializationProperty("name"));
		state.put("ref", String.format("%s/:%s/pools/:%s", getRootPath(), system, name));
	}
}
