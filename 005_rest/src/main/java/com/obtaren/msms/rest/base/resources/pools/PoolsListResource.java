/*
 * Fills in the pool-specific parts of a generic resource list: the POOL request type,
 * PoolResource's configuration, how each result becomes a PoolResource, and the sort key.
 */
package com.obtaren.msms.rest.base.resources.pools;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Lists pools across all systems or on one machine address, optionally narrowed to one pool name,
 * sorted by pool name.
 */
public class PoolsListResource extends AbstractResourceList<PoolResource> {

	/**
	 * Both the filter property and the sort key, so a name lookup and the order use the same
	 * field.
	 */
	private static final String DB_POOL_NAME_PROPERTY = "name";

	public PoolsListResource(IUserAuthData authData) {
		super(authData);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL);
	}

	public PoolsListResource(IUserAuthData authData, String machineAddress) {
		super(authData, machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL);
	}

	/**
	 * The name filter is added after this(...) has created the request.
	 */
	public PoolsListResource(IUserAuthData authData, String machineAddress, String poolName) {
		this(authData, machineAddress);
		addFilter(DB_POOL_NAME_PROPERTY, poolName);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(PoolResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {
		items.add(new PoolResource(systemAddress, result));
	}

	/**
	 * Shared by all instances and returned as is; changing it changes sorting everywhere.
	 */
	private static final String[] sortKeys = new String[] { DB_POOL_NAME_PROPERTY };

	@Override
	protected String[] getSortingKeys() {
		return sortKeys;
	}
}
