/*
 * Builds the REST resource for one system from its parameter map. The base constructor fills
 * state, and this one adds a ref link keyed by the system's last successful connection address.
 */
package com.obtaren.msms.rest.base.resources.systems;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Map;

@ConfigurationName(value="SystemResource")
public class SystemResource extends AbstractResource {

	public SystemResource(Map<String,? extends IMsmsParameterValue> values) {
		super(values);

		ResourceConfiguration configuration = getConfiguration();

		String propertyName = state.get(configuration.getSerializationProperty("last_successful_connection_address"));
		// With root path /api and value sysA, ref is /api/systems/:sysA.
		state.put("ref", String.format("%s/systems/:%s", getRootPath(),propertyName));
	}
}
