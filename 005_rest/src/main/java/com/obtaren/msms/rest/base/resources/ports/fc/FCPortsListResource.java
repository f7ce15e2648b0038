/*
 * Lists a machine's FC ports as FCPortResource items, either all of them or only those matching
 * one WWPN. The constructors set up an FC_PORT request and its filters. The overrides give the
 * base list three things: how to wrap each result, the FCPortResource serialization configuration,
 * and the wwpn sort key.
 */
package com.obtaren.msms.rest.base.resources.ports.fc;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

public class FCPortsListResource extends AbstractResourceList<FCPortResource> {

	private static final String NAME_PROPERTY		= "wwpn";

	/**
	 * C'tor - for fetching all fc ports
	 */
	public FCPortsListResource(IUserAuthData authData, String machineAddress) {
	
		super(authData, machineAddress);

		// The filtering constructor chains here first, so this FC_PORT request already exists when
		// its WWPN filter is added.
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.FC_PORT);
	}

	/**
	 * Provides support for query fc port objects, filtered by their wwpn
	 * 
	 * @param portName wwpn of fc port to be searched for
	 */
	public FCPortsListResource(IUserAuthData authData, String machineAddress, String portName) {
	
		this(authData, machineAddress);

		// The filter uses the raw "wwpn" key, not a configured serialization name.
		addFilter(NAME_PROPERTY, portName);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {

		return ConfigurationManager.getConfiguration(FCPortResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {

		items.add(new FCPortResource(systemAddress, result));
	}

	/**
	 * Results sort by the same wwpn key that the filter uses.
	 */
	private static final String[] sortKeys 			= new String[]{NAME_PROPERTY};

	@Override
	protected String[] getSortingKeys() {

		return sortKeys;
	}
}
