/*
 * Lists iSCSI ports by querying IPINTERFACE objects and keeping only those whose type is "iSCSI".
 * The list can be narrowed further to one port name. Each result becomes an ISCSIPortResource,
 * serialized with that class's configuration and sorted by name.
 */
package com.obtaren.msms.rest.base.resources.ports.iscsi;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

public class ISCSIPortsListResource extends AbstractResourceList<ISCSIPortResource> {

	private static final String NAME_PROPERTY		= "name";

	private static final String TYPE_PROPERTY			= "type";

	private static final String TYPE_VALUE				= "iSCSI";

	/**
	 * Provides support for all iSCSI ports
	 */
	public ISCSIPortsListResource(IUserAuthData authData, String machineAddress) {
	
		super(authData, machineAddress);

		// iSCSI ports are read from IP interface objects. The type filter added next drops the
		// other interface types, and both constructors get it because the named one chains here.
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE);

		addFilter(TYPE_PROPERTY, TYPE_VALUE);
	}

	/**
	 * Provides support for iSCSI ports, filtered by their name
	 */
	public ISCSIPortsListResource(IUserAuthData authData, String machineAddress, String portName) {
	
		this(authData, machineAddress);

		// This name filter is added on top of the type filter, so a result has to match both.
		addFilter(NAME_PROPERTY, portName);
	}


	@Override
	protected ResourceConfiguration getSerializationConfig() {

		return ConfigurationManager.getConfiguration(ISCSIPortResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {

		items.add(new ISCSIPortResource(systemAddress, result));
	}

	/**
	 * Sorts by the same raw "name" key used for filtering.
	 */
	private static final String[] sortKeys 		= new String[]{NAME_PROPERTY};

	@Override
	protected String[] getSortingKeys() {

		return sortKeys;
	}
}
