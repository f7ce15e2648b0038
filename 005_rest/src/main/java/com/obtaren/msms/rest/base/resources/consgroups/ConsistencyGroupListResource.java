/*
 * Lists consistency groups for the caller: across all systems, for one machine address, or for one
 * named group on that machine. Each constructor builds a CONSISTENCY_GROUP request carrying a
 * modifier that adds volume data to each group. The modifier is keyed by the volume's "cg_name"
 * and the group's "name", and takes the volume "name" field with the prefix "volumes_" and a comma
 * separator. A skip condition filters which volumes take part. The base class calls addItem for
 * each result to wrap it in a ConsistencyGroupResource, and calls getResourcesValidator for
 * existence checks.
 */
package com.obtaren.msms.rest.base.resources.consgroups;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.requests.AddAggrigatedFieldsModifierDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Arrays;
import java.util.List;

public class ConsistencyGroupListResource extends AbstractResourceList<ConsistencyGroupResource> {

	private static final String NAMES_SEPARATOR = ",";
	private static final String PREFIX_VOLUMES = "volumes_";
	private static final String DB_NAME_CG_PROPERTY = "name";
	private ResourceExistenceValidators existanceValidator = null;

	public ConsistencyGroupListResource(IUserAuthData userAuthData) {
		super(userAuthData);
		setRequest(buildConsistencyGroupRequest());
	}

	/**
	 * Builds a new request for each instance, so filters added later by one list do not affect
	 * another list.
	 */
	private SingleObjectTypeRequest buildConsistencyGroupRequest() {
		SingleObjectTypeRequest request = new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, null, 0,
				Integer.MAX_VALUE);
		AddAggrigatedFieldsModifierDescriptor modifierDescriptor = new AddAggrigatedFieldsModifierDescriptor(
				CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, "cg_name", DB_NAME_CG_PROPERTY,
				Arrays.asList(new String[] {"name"}), PREFIX_VOLUMES, NAMES_SEPARATOR);
		// only volumes whose master_id is "0" are aggregated
		IObjectSkipCondition cgSkipStrategy = new IObjectSkipCondition() {
      		@Override
			public boolean skipObject(IDBObject object, String systemID) {
      			// A volume with no master_id yields null here, and "0".equals(null) is false, so
      			// that volume is skipped as well.
      			String id = object.getFieldValue("master_id");
      			return !"0".equals(id); 
			}
      	};
      	modifierDescriptor.setFilter(cgSkipStrategy);
		// The modifier is registered for the CONSISTENCY_GROUP type, the type of the objects the
		// request returns.
		request.addModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, modifierDescriptor );
		return request;
	}

	public ConsistencyGroupListResource(IUserAuthData userAuthData, String machineAddress) {
		super(userAuthData, machineAddress);
		setRequest(buildConsistencyGroupRequest());
	}

	/**
	 * The name filter is added only after setRequest, because it attaches to the request just
	 * built.
	 */
	public ConsistencyGroupListResource(IUserAuthData userAuthData, String machineAddress, String cgName) {
		super(userAuthData, machineAddress);
		setRequest(buildConsistencyGroupRequest());
		addFilter(DB_NAME_CG_PROPERTY, cgName);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(ConsistencyGroupResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {
		items.add(new ConsistencyGroupResource(systemAddress, result));
	}

	/**
	 * Returns null when no validators were set; otherwise it returns the validators' live list.
	 */
	@Override
	protected List<SingleObjectTypeRequest> getResourcesValidator() {
		if (existanceValidator == null) {
			return null;
		}
		return existanceValidator.getValidators();
	}
}
