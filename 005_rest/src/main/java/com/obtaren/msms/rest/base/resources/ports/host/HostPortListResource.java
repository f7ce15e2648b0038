/*
 * Lists host ports as HostPortResource items, built by one of three constructors. The first takes
 * all ports. The second filters by host, port name and type. The third filters by exactly one of
 * the host or port query parameters. The two filtering constructors also store an existence
 * validator for the named host or port, and getResourcesValidator hands it to the base list. The
 * unfiltered constructor leaves the validator null. Each result is wrapped in HostPortResource,
 * serialized with that class's configuration and sorted by port_name.
 */
package com.obtaren.msms.rest.base.resources.ports.host;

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

public class HostPortListResource extends AbstractResourceList<HostPortResource> {

	private static final String HOST_PARAM_NAME = "host";
	private static final String PORT_PARAM_NAME = "port";
	/**
	 * Only this exact lower-case value selects the FC type filter; every other value selects
	 * iSCSI.
	 */
	private static final String FC_PORT_TYPE_URL_PARAM = "fc";
	private static final String FC_PORT_TYPE = "FC";
	private static final String ISCSI_PORT_TYPE = "iSCSI";
	private static final String HOST_NAME = "name";

	/**
	 * Assigned only by the filtering constructors; while null, getResourcesValidator returns null.
	 */
	private ResourceExistenceValidators existanceValidator = null;

	/**
	 * Provides support for query all ports
	 */
	public HostPortListResource(IUserAuthData uad, String machineAddress) {
		super(uad, machineAddress);

		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT);
	}

	/**
	 * Provides support for query all ports, filtered by their host, name and type
	 */
	public HostPortListResource(IUserAuthData uad, String machineAddress, String hostName,
			String portName, String portType) {
		this(uad, machineAddress);

		addFilter(HostPortResource.PORT_HOST_PROPERTY, hostName);
		addFilter(HostPortResource.PORT_NAME_PROPERTY, portName);

		// The match is case-sensitive: "fc" filters on "FC", while "FC", "iscsi" or any other text
		// filters on "iSCSI". A null portType makes compareTo throw.
		if(FC_PORT_TYPE_URL_PARAM.compareTo(portType) == 0) {
			addFilter(HostPortResource.PORT_TYPE_PROPERTY, FC_PORT_TYPE);
		}
		else {
			addFilter(HostPortResource.PORT_TYPE_PROPERTY, ISCSI_PORT_TYPE);
		}

		// Only the host is checked for existence, by its name; the port name and type are used
		// just as filters.
		existanceValidator = 
			new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, 
					HOST_NAME, hostName);
	}


	/**
	 * Exactly one of the host and port query parameters must be given. Both missing or both
	 * present is answered with a bad request before any request is created.
	 */
	public HostPortListResource(IUserAuthData uad, String machineAddress, QueryParams  params) {
		super(uad, machineAddress);

		String host;
		String port;
		host = params.getValueAsString(HOST_PARAM_NAME);
		port = params.getValueAsString(PORT_PARAM_NAME);

		if(host == null && port == null) {
			String text = "No parameters provided";
			throw new RESTfulWebException(ResponseJSON.badRequest(text));
		}

		if(host != null && port != null) {
			String text = "Illegal parameters";
			throw new RESTfulWebException(ResponseJSON.badRequest(text));
		}

		String propName = null;
		String propValue = null;
		if(host != null) {
			// A value that is blank after trimming, such as "  ", is rejected. An accepted value
			// is used untrimmed in both the filter and the validator.
			if(host.trim().length() == 0) {
				String text = "Illegal value of " + HOST_PARAM_NAME + " parameter";
				throw new RESTfulWebException(ResponseJSON.badRequest(text));
			}
			propName = HostPortResource.PORT_HOST_PROPERTY;
			propValue = host;
			existanceValidator = 
				new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, 
						HOST_NAME, host);
		}
		else {
			if(port.trim().length() == 0) {
				String text = "Illegal value of " + PORT_PARAM_NAME + " parameter";
				throw new RESTfulWebException(ResponseJSON.badRequest(text));
			}
			// The port branch validates a PORT object by the same port_name property that it
			// filters on.
			propName = HostPortResource.PORT_NAME_PROPERTY;
			propValue = port;
			existanceValidator = 
				new ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT, 
						propName, port);
		}

		// The request is created only after validation passes. No type filter is added here, so
		// both FC and iSCSI ports can match.
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT);

		addFilter(propName, propValue);
	}

	@Override
	protected List<SingleObjectTypeRequest> getResourcesValidator() {
		if(existanceValidator == null) {
			return null;
		}
		return existanceValidator.getValidators();
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {

		return ConfigurationManager.getConfiguration(HostPortResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {

		items.add(new HostPortResource(systemAddress, result));
	}

	/**
	 * Sorts by port_name, the same key used for the port name filter.
	 */
	private static final String[] sortKeys = new String[] { HostPortResource.PORT_NAME_PROPERTY };

	@Override
	protected String[] getSortingKeys() {

		return sortKeys;
	}
}
