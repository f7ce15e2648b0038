/*
 * Builds the snapshot list for a request, optionally narrowed to one snapshot, one volume or one
 * consistency group. Each constructor calls createRequest for snapshots before adding any filter.
 * The volume and cg filters also set a validator, which the base list gets through
 * getResourcesValidator to check that the named parent exists. Each returned object becomes a
 * SnapshotResource via addItem and is serialized with SnapshotResource's configuration.
 */
package com.obtaren.msms.rest.base.resources.snapshots;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.List;

public class SnapshotsListResource extends AbstractResourceList<SnapshotResource> {
	private static final String VOLUME_PARAM = "volume";
	private static final String CG_PARAM = "cg";
	
	private static final String DB_NAME_SNAPSHOT_PROPERTY = "name";
	/**
	 * A volume filter matches the snapshot's master_name against the volume's own name property.
	 */
	private static final String DB_VOLUME_SNAPSHOT_PROPERTY = "master_name";
	private static final String DB_VOLUME_NAME_PROPERTY = "name";
	private static final String DB_CG_SNAPSHOT_PROPERTY = "cg_name";
	private static final String DB_CG_NAME_PROPERTY = "name";
	
	/**
	 * Stays null unless a volume or cg parameter was accepted, in which case it holds the
	 * existence check for that parent.
	 */
	private ResourceExistenceValidators existanceValidator = null;
	
	public SnapshotsListResource(IUserAuthData userAuthData) {
		super(userAuthData);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
	}

	public SnapshotsListResource(IUserAuthData userAuthData, String address) {
		super(userAuthData, address);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
	}

	public SnapshotsListResource(IUserAuthData userAuthData, String address, String snapshotName) {
		super(userAuthData, address);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
		// Narrows the list to snapshots whose name property equals snapshotName.
		addFilter(DB_NAME_SNAPSHOT_PROPERTY, snapshotName);
	}

	public SnapshotsListResource(IUserAuthData userAuthData, String address, QueryParams params) {
		super(userAuthData, address);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT);
		
		String volumeName = params.getValueAsString(VOLUME_PARAM);
		String cgName = params.getValueAsString(CG_PARAM);
		// Volume and cg are mutually exclusive, so giving both is a bad request.
		if (volumeName !=null && cgName != null) {
			String msg = "Illegal parameters";
			throw new RESTfulWebException(ResponseJSON.badRequest(msg));
		}
		
		if (volumeName != null) {
			// Whitespace-only values are rejected, but the filter itself gets the untrimmed value.
			if (volumeName.trim().length() == 0) {
				String msg = "Illegal value of volume parameter.";
				throw new RESTfulWebException(ResponseJSON.badRequest(msg));
			}
			
			addFilter(DB_VOLUME_SNAPSHOT_PROPERTY, volumeName);
			existanceValidator = new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, DB_VOLUME_NAME_PROPERTY, volumeName);

		} else if (cgName != null) {
			if (cgName.trim().length() == 0) {
				String msg = "Illegal cg parameter value.";
				throw new RESTfulWebException(ResponseJSON.badRequest(msg));
			}
			addFilter(DB_CG_SNAPSHOT_PROPERTY, cgName);
			existanceValidator = new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, DB_CG_NAME_PROPERTY, cgName);
		}
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		// The list and its items share SnapshotResource's configuration, so property names resolve
		// the same way in both.
		return ConfigurationManager.getConfiguration(SnapshotResource.class);
	}

	@Override
	protected void addItem(String system, ConsolidatedObject singleObject) {
		items.add(new SnapshotResource(system, singleObject));
	}
	
	@Override
	protected List<SingleObjectTypeRequest> getResourcesValidator() {
		// Null when no volume or cg filter was set; otherwise the validators that check the parent
		// exists.
		if (existanceValidator == null) return null;
		return existanceValidator.getValidators();
	}
}
