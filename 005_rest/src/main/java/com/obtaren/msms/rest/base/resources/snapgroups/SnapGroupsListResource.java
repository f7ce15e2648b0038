/*
 * Lists snapshot groups for every machine or for one machine. The list can be filtered by a
 * consistency group passed as a query parameter, or by the group's own name. Every constructor
 * installs a fresh request from buildSnapGroupRequest, which asks for SNAPSHOT_GROUP objects and
 * gathers each group's snapshot names into one field. Filtering by cg also stores an existence
 * validator for that consistency group, and getResourcesValidator returns it. Each result is
 * wrapped in SnapGroupResource and serialized with that class's configuration.
 */
package com.obtaren.msms.rest.base.resources.snapgroups;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.AddAggrigatedFieldsModifierDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Arrays;
import java.util.List;

public class SnapGroupsListResource extends AbstractResourceList<SnapGroupResource> {
	
	private static final String CG_PARAM = "cg";
	
	private static final String DB_CG_SNAPSHOT_GROUP_PROPERTY = "cg";

	private static final String DB_CG_NAME_PROPERTY				= "name";

	private static final String DB_SG_NAME_PROPERTY			= "name";

	/**
	 * Prefix and separator for the aggregated snapshot-name field. The "," separator matches the
	 * split in SnapGroupResource.customSerialization.
	 */
	private static final String PREFIX = "snapshots_";
	private static final String SEPARATOR = ",";


	/**
	 * Assigned only when a non-blank cg query parameter is given; otherwise it stays null and no
	 * validation is requested.
	 */
	private ResourceExistenceValidators existanceValidator = null;

	/**
	 * Provides support for all snap groups
	 */
	public SnapGroupsListResource(IUserAuthData userAuthData) {

		// Uses the base constructor that takes no machine address.
		super(userAuthData);

		setRequest(buildSnapGroupRequest());
	}

	/**
	 * Provides support for all snap groups
	 */
	public SnapGroupsListResource(IUserAuthData userAuthData, String machineAddress) {

		super(userAuthData, machineAddress);

		setRequest(buildSnapGroupRequest());
	}

	/**
	 * Provides support for all snap groups, optionally filtered by their cg
	 */
	public SnapGroupsListResource(IUserAuthData userAuthData, String machineAddress, QueryParams  params) {

		super(userAuthData, machineAddress);

		setRequest(buildSnapGroupRequest());

		String cg;
		cg = params.getValueAsString(CG_PARAM);
		// With no cg parameter the list is unfiltered. A blank value such as "  " is a bad
		// request. An accepted value is used untrimmed.
		if(cg != null) {
			if(cg.trim().length() == 0) {
				String text = "Illegal cg parameter value";
				throw new RESTfulWebException(ResponseJSON.badRequest(text));
			}
			addFilter(DB_CG_SNAPSHOT_GROUP_PROPERTY, cg);			
			// The consistency group's existence is checked by its name property.
			existanceValidator = 
				new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 
						DB_CG_NAME_PROPERTY, cg);
			return;
		}
		
	}

	/**
	 * Provides support for query snap group objects, filtered by their name
	 * 
	 * @param snapGroupName name of snap group to be searched for
	 */
	public SnapGroupsListResource(IUserAuthData userAuthData, String machineAddress, String snapGroupName) {

		super(userAuthData, machineAddress);

		setRequest(buildSnapGroupRequest());

		// The name filter is added to the request just installed by buildSnapGroupRequest.
		addFilter(DB_SG_NAME_PROPERTY, snapGroupName);
	}
	
	@Override
	protected ResourceConfiguration getSerializationConfig() {

		return ConfigurationManager.getConfiguration(SnapGroupResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {

		items.add(new SnapGroupResource(systemAddress, result));
	}

	@Override
	protected List<SingleObjectTypeRequest> getResourcesValidator() {
		// Null when no cg filter was given.
		if(existanceValidator == null) {
			return null;
		}
		return existanceValidator.getValidators();
	}

	private static SingleObjectTypeRequest buildSnapGroupRequest() {

		// A new request is built on every call, so constructors never share or mutate one
		// another's request.
		SingleObjectTypeRequest snapGroupRequest = new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP,
				null, 0, Integer.MAX_VALUE);

		// Aggregates the names of the snapshots of each snap group into a single field
		AddAggrigatedFieldsModifierDescriptor buildModifierDescriptor =
			new AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, 
					"sg_name", "name", Arrays.asList(new String[] {"name"}), 
					PREFIX, SEPARATOR);

		// The snapshot aggregation descriptor is registered under the SNAPSHOT_GROUP type of this
		// request.
		snapGroupRequest.addModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, buildModifierDescriptor);

		return snapGroupRequest;
	}
}
