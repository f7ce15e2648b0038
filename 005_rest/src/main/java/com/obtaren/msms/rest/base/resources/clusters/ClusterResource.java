/*
 * Wraps one consolidated cluster object of a system for serialization and adds a "ref" path to
 * itself to its state. Host items get their own ref entries, and the domain list is written as a
 * JSON array of objects instead of a plain string.
 */
package com.obtaren.msms.rest.base.resources.clusters;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("ClusterResource")
public class ClusterResource extends AbstractResource {

	private static final String DOMAIN_ATT = "domain_name";
	private static final String CLUSTER_NAME_ATT = "name";
	private static final String SYSTEM_ATT = "system";
	private static final String DOMAIN_FIELD_FORMAT = "{\"domain\":\"%s\"}," ;

	private static final String CLUSTER_REF_FORMAT = "%s/:%s/clusters/:%s";
	private static final String HOST_REF_FORMAT = "%s/:%s/hosts/:%s";
	private static final String HOST_REF_ENTRY_FORMAT = ",\"ref\":\"%s\"";
	private static final String REF_KEY = "ref";
	private static final String LIST_SEPARATOR = ",";

	/**
	 * The cluster name is read through the configured serialization property for "name". With root
	 * path R, system "s1" and name "c1", ref becomes "R/:s1/clusters/:c1".
	 */
	public ClusterResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);
		ResourceConfiguration serializationConfig = getConfiguration();
		String name = state.get(serializationConfig.getSerializationProperty(CLUSTER_NAME_ATT));
		state.put(REF_KEY, String.format(CLUSTER_REF_FORMAT, getRootPath() , system, name));
	}

	/**
	 * Appends ,"ref":"R/:<system>/hosts/:<item>" to the item's JSON; the system is read from state
	 * under the literal "system" key, not through the configuration.
	 */
	@Override
	protected void addRefAttributeToItem(StringBuilder sb, String itemName) {
		String hostRef = String.format(HOST_REF_FORMAT, getRootPath() ,state.get(SYSTEM_ATT), itemName);
		sb.append(String.format(HOST_REF_ENTRY_FORMAT, hostRef));
	}

	/**
	 * Returns null when the state has no domain value, so no domain field is written. An empty
	 * value gives an empty array. "d1,d2" gives "<prop>":[{"domain":"d1"},{"domain":"d2"}], where
	 * <prop> is the configured property name.
	 */
	@Override
	protected String customSerialization() {
		String domainProperty = serializationConfig.getSerializationProperty(DOMAIN_ATT);
		String domains = state.get(domainProperty);
		if (domains == null) {
			return null;
		}
		StringBuffer out = new StringBuffer("\"");
		out.append(domainProperty);
		out.append("\":[");
		if (domains.length() != 0) {
			String[] domainsList = domains.split(LIST_SEPARATOR);
			for (int i = 0; i < domainsList.length; i++) {
				out.append(String.format(DOMAIN_FIELD_FORMAT, domainsList[i]));
			}
			// Drops the trailing comma that DOMAIN_FIELD_FORMAT leaves after the last entry.
			out.deleteCharAt(out.length() - 1);
		}
		out.append("]");
		return out.toString();
	}
}
