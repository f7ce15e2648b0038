/*
 * Wraps one consolidated host object as a REST resource and adds links to the host, its
 * performance class and its cluster. customSerialization writes the host's FC and iSCSI ports as a
 * JSON "ports" array, with a link for each port. That method requires "fc_ports" and "iscsi_ports"
 * to be present in the state as strings, since it calls length() on both.
 */
package com.obtaren.msms.rest.base.resources.hosts;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("HostResource")
public class HostResource extends AbstractResource
{
	private static final String NAME_PROP = "name";
	private static final String REF_FIELD = "ref";
	private static final String NONE = "none";
	private static final String CLUSTER = "cluster";
	private static final String CLUSTER_REF = "cluster_ref";
	private static final String PERF_CLASS_REF = "perf_class_ref";
	private static final String PERF_CLASS = "perf_class";

	private static final String FC_TYPE = "\"type\":\"fc\",";
	private static final String ISCSI_TYPE = "\"type\":\"iscsi\",";
	private static final String REF = "\"ref\":";
	private static final String REF_FORMAT = "\"%s/:%s/host_ports/:%s:%s:%s\"";

	public HostResource(String system, ConsolidatedObject msmsObject)
	{
		super(system, msmsObject);
		ResourceConfiguration serializationConfig = getConfiguration();
		String name = state.get(serializationConfig
				.getSerializationProperty(NAME_PROP));
		// With root "/api", system "s1" and name "h1", ref is "/api/:s1/hosts/:h1".
		state.put(REF_FIELD, String.format("%s/:%s/hosts/:%s", getRootPath(),
				system, name));

		String perfClassVal = state.get(serializationConfig
				.getSerializationProperty(PERF_CLASS));
		// A missing value or the literal "none" means no performance class, so no perf_class_ref
		// is added.
		if (perfClassVal != null && !NONE.equals(perfClassVal))
			state.put(PERF_CLASS_REF, String.format("%s/:%s/perf_classes/:%s",
					getRootPath(), system, perfClassVal));

		String clusterVal = state.get(serializationConfig
				.getSerializationProperty(CLUSTER));
		// A null or empty cluster means the host has no cluster, and the constructor ends without
		// a cluster_ref.
		if (clusterVal == null)
			return;
		if (clusterVal.length() == 0)
			return;
		state.put(CLUSTER_REF, String.format("%s/:%s/clusters/:%s",
				getRootPath(), system, clusterVal));
	}

	@Override
	protected String customSerialization()
	{
		StringBuffer out = new StringBuffer("\"ports\":[");
		// These keys are read directly, not through the serialization configuration used in the
		// constructor.
		String system = state.get("system");
		String host = state.get(NAME_PROP);
		String root = getRootPath();
		String portType = null;
		String fc_ports = state.get("fc_ports");
		if (fc_ports.length() != 0)
		{
			portType = "fc";
			String[] fc_tokens = fc_ports.split(",");
			for (int i = 0; i < fc_tokens.length; i++)
			{
				out.append("{");
				out.append(FC_TYPE);
				out.append("\"name\":\"" + fc_tokens[i] + "\",");
				out.append(REF);
				out.append(String.format(REF_FORMAT, root, system, portType,
						host, fc_tokens[i]));
				out.append("},");
			}
		}
		String iscsi_ports = state.get("iscsi_ports");
		// Set outside the if block, unlike the FC type, but it is only used inside the loop.
		portType = "iscsi";
		if (iscsi_ports.length() != 0)
		{
			String[] iscsi_tokens = iscsi_ports.split(",");
			for (int i = 0; i < iscsi_tokens.length; i++)
			{
				out.append("{");
				out.append(ISCSI_TYPE);
				out.append("\"name\":\"" + iscsi_tokens[i] + "\",");
				out.append(REF);
				out.append(String.format(REF_FORMAT, root, system, portType,
						host, iscsi_tokens[i]));
				out.append("},");
			}
		}

		// drop the trailing comma after the last port entry
		//@formatter:off
		if (fc_ports.length() != 0 || iscsi_ports.length() != 0)
			out.deleteCharAt(out.length() - 1);
		//@formatter:on
		out.append("]");

		return out.toString();
	}
}
