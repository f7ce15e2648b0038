/*
 * Wraps one consistency group of a system and adds link paths to its state: a "ref" to the group
 * and, when the group has a pool, a "pool_ref" to that pool. Volume items get ref entries that
 * point at the volumes of the same system.
 */
package com.obtaren.msms.rest.base.resources.consgroups;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("ConsistencyGroupResource")
public class ConsistencyGroupResource extends AbstractResource {

	private static final String NAME = "name";
	private static final String POOL = "pool";
	private static final String POOL_REF = "pool_ref";
	private static final String CG_REF = "ref";
	private static final String VOLUMES_REF_URL_FORMAT = ",\"ref\":\"%s\"";
	private static final String SYSTEM = "system";
	private static final String CG_URL = "cgs";
	private static final String POOLS_URL = "pools";
	private static final String VOLUMES_URL = "volumes";
	private static final String VOLUMES_URL_FORMAT = "%s/:%s/" + VOLUMES_URL + "/:%s";
	private static final String POOL_REF_FORMAT = "%s/" + POOLS_URL + "/:%s";
	private static final String CG_REF_FORMAT = "%s/" + CG_URL + "/:%s";

	public ConsistencyGroupResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);
		ResourceConfiguration serializationConfig = getConfiguration();
		// With root path R and system "s1", path is "R/:s1"; a group "cg1" then gets ref
		// "R/:s1/cgs/:cg1", and pool "p1" gets pool_ref "R/:s1/pools/:p1".
		String path = String.format("%s/:%s" , getRootPath() ,system);
		String serializationProperty = state.get(serializationConfig.getSerializationProperty(NAME));
		state.put(CG_REF, String.format(CG_REF_FORMAT, path , serializationProperty));
		serializationProperty = state.get(serializationConfig.getSerializationProperty(POOL));
		// pool_ref is set only for a non-null, non-empty pool, so groups without a pool carry no
		// pool_ref key at all.
		if (serializationProperty != null && serializationProperty.length() > 0){
			state.put(POOL_REF, String.format(POOL_REF_FORMAT, path, serializationProperty));
		}
	}

	/**
	 * Appends ,"ref":"R/:<system>/volumes/:<item>"; the system comes from the literal "system"
	 * state key.
	 */
	@Override
	protected void addRefAttributeToItem(StringBuilder sb, String itemName) {
		String volumesRef = String.format(VOLUMES_URL_FORMAT ,getRootPath(), state.get(SYSTEM), itemName);
		sb.append(String.format(VOLUMES_REF_URL_FORMAT, volumesRef));
	}
}
