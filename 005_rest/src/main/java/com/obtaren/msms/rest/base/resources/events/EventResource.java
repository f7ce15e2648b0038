/*
 * Wraps one event's raw parameter map as a REST resource and adds a "ref" link built from the
 * system and the event id.
 */
package com.obtaren.msms.rest.base.resources.events;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Map;

@ConfigurationName("EventResource")
public class EventResource extends AbstractResource
{
	public EventResource(String system, Map<String, ? extends IMsmsParameterValue> map)
	{
		super(system, map);
		ResourceConfiguration serializationConfig = getConfiguration();
		// The id key is looked up through the serialization configuration, so the state key may
		// differ from "id".
		String id = state.get(serializationConfig.getSerializationProperty("id"));
		StringBuilder builder = new StringBuilder();
		builder.append(getRootPath());
		// With root "/api", system "s1" and id "42", ref becomes "/api/:s1/events/:42".
		builder.append("/:").append(system);
		builder.append("/events/:").append(id);
		state.put("ref", builder.toString());
	}
}
