/*
 * Fills in the mirror-specific parts of a generic resource list: the MIRROR request type,
 * MirrorResource's configuration, how each result becomes a MirrorResource, and the sort key.
 */
package com.obtaren.msms.rest.base.resources.mirrors;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 * Lists remote mirrors across all systems or on one machine address, optionally narrowed to the
 * mirror of one local peer, sorted by local peer name.
 */
public class MirrorsListResource extends AbstractResourceList<MirrorResource> {

	/**
	 * Serves both as the filter property and the sort key, so lookup and order use the same field.
	 */
	private static final String DB_LOCAL_PEER_NAME_PROPERTY = "local_peer_name";

	public MirrorsListResource(IUserAuthData authData) {
		super(authData);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRROR);
	}

	public MirrorsListResource(IUserAuthData authData, String machineAddress) {
		super(authData, machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRROR);
	}

	/**
	 * The filter is added after this(...) has created the request.
	 */
	public MirrorsListResource(IUserAuthData authData, String machineAddress, String localPeerName) {
		this(authData, machineAddress);
		addFilter(DB_LOCAL_PEER_NAME_PROPERTY, localPeerName);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(MirrorResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {
		items.add(new MirrorResource(systemAddress, result));
	}

	/**
	 * One shared array is handed out by getSortingKeys, so changing it would change sorting for
	 * every list.
	 */
	private static final String[] sortKeys = new String[] { DB_LOCAL_PEER_NAME_PROPERTY };

	@Override
	protected String[] getSortingKeys() {
		return sortKeys;
	}
}
