/*
 * Lists hosts as HostResource items, across all systems, on one system, by host name, or by
 * cluster. Each constructor first creates a HOST request and then may add a filter. When a cluster
 * filter is given, a cluster existence validator is also kept so the base class can check that the
 * cluster exists before it lists hosts. Results are sorted by host name.
 */
package com.obtaren.msms.rest.base.resources.hosts;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.resources.HostAndClusterResourceWithDomainPolicy;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.List;

public class HostListResource extends HostAndClusterResourceWithDomainPolicy<HostResource>
{
	private static final String CLUSTER_PARAM = "cluster";

	private static final String DB_HOST_NAME_PROPERTY = "name";
	/**
	 * The host's own "cluster" property is filtered, while the cluster itself is looked up by its
	 * "name".
	 */
	private static final String DB_HOST_CLUSTER_PROPERTY = CLUSTER_PARAM;
	private static final String DB_CLUSTER_NAME_PROPERTY = DB_HOST_NAME_PROPERTY;

	private ResourceExistenceValidators existanceValidator = null;

	/**
	 * Without a machine address the request covers all systems the user can access.
	 */
	public HostListResource(IUserAuthData authData)
	{
		super(authData);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST);
	}

	public HostListResource(IUserAuthData authData, String machineAddress)
	{
		super(authData, machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST);
	}

	/**
	 * Builds the HOST request through the two-argument constructor before filtering on the host
	 * name.
	 */
	public HostListResource(IUserAuthData authData, String machineAddress, String hostName)
	{
		this(authData, machineAddress);
		addFilter(DB_HOST_NAME_PROPERTY, hostName);
	}

	public HostListResource(IUserAuthData authData, String machineAddress, QueryParams queryParams)
	{
		super(authData, machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST);
		String cluster = queryParams.getValueAsString(CLUSTER_PARAM);
		// An absent cluster parameter leaves the list unfiltered and the validator null.
		if (cluster != null)
		{

			addFilter(DB_HOST_CLUSTER_PROPERTY, cluster);
			//@formatter:off
			existanceValidator = 
					new ResourceExistenceValidators(
							CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, 
							DB_CLUSTER_NAME_PROPERTY, 
							cluster);
			//@formatter:on
		}
	}

	/**
	 * Null means there is no existence check to run.
	 */
	@Override
	protected List<SingleObjectTypeRequest> getResourcesValidator()
	{
		return existanceValidator == null ? null : existanceValidator
				.getValidators();
	}

	@Override
	protected ResourceConfiguration getSerializationConfig()
	{
		return ConfigurationManager.getConfiguration(HostResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result)
	{
		items.add(new HostResource(systemAddress, result));
	}

	/**
	 * Hosts are ordered by the name property only.
	 */
	private static final String[] sortKeys = new String[] { DB_HOST_NAME_PROPERTY };
	@Override
	protected String[] getSortingKeys()
	{
		return sortKeys ;
	}
}
