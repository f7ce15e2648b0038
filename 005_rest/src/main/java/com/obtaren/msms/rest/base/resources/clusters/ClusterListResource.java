/*
 * Lists cluster resources for the caller's authorization data: across all systems, for one machine
 * address, or for one named cluster on that machine. Every constructor sets up a CLUSTER request
 * through createRequest. The base class then calls addItem for each consolidated result, which
 * wraps it in a ClusterResource, and orders the items by the name key.
 */
package com.obtaren.msms.rest.base.resources.clusters;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.HostAndClusterResourceWithDomainPolicy;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

public class ClusterListResource extends HostAndClusterResourceWithDomainPolicy<ClusterResource>{

	private static final String DB_CLUSTER_NAME_PROPERTY = "name";

	public ClusterListResource(IUserAuthData authData) {
		super(authData);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER);
	}

	public ClusterListResource(IUserAuthData authData, String machineAddress) {
		super(authData, machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER);
	}

	/**
	 * this() builds the cluster request first, so the name filter has a request to attach to.
	 */
	public ClusterListResource(IUserAuthData authData, String machineAddress, String clusterName) {
		this(authData, machineAddress);
		addFilter(DB_CLUSTER_NAME_PROPERTY, clusterName);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(ClusterResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {
		items.add(new ClusterResource(systemAddress, result));
	}

	/**
	 * Sorting uses the same "name" property that the single-cluster constructor filters on.
	 */
	private static final String[] sortKeys = new String[] { DB_CLUSTER_NAME_PROPERTY };

	@Override
	protected String[] getSortingKeys() {
		return sortKeys;
	}

}
