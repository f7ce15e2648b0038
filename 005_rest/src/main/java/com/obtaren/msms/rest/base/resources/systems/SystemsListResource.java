/*
 * Lists systems from a single systems-summary call instead of a consolidated object request.
 * getList initializes the list, then queryServer fetches the summary. It copies each machine's
 * compression state from the system_data entry with the same machine_id and wraps every
 * machine_status entry in a SystemResource. addItem is therefore empty, and offset and limit are
 * not applied.
 */
package com.obtaren.msms.rest.base.resources.systems;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemsListResource extends AbstractResourceList<SystemResource> {
	private final static String ATTR_MACHINE_STATUS = "machine_status";
	private static final String ATTR_SYSTEM_DATA = "system_data";
	private static final String ATTR_COMPRESSION_STATE = "compression_state";
	private	static final String ATTR_MACHINE_ID = "machine_id"; 
	private static final Logger log = Logger.getLogger(SystemsListResource.class);
	
	public SystemsListResource(IUserAuthData userAuthData) {
		super(userAuthData);
	}

	public SystemsListResource(IUserAuthData userAuthData, String address) {
		super(userAuthData, address);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(SystemResource.class);
	}

	// Copies the compression state from the system data onto each machine's status entry
	@Override
	protected int queryServer(int offset, int limit) {
		MishmashMapResponse result = null;
		try {
			// Any exception from the call is logged and reported as an internal server error.
			result = MsmsConnector.getSysManager().performCall(null, "*", DbObjectTypeEnum.SYSTEMS_SUMMARY, userAuthData);
		} catch (Exception e) {
			log.error("Error retrieval of system summary", e);
			throw new RESTfulWebException(ResponseJSON.internalServerError(getContext()));
		}

		// A non-zero status also counts as failure and becomes an internal server error.
		if (result.getStatus() != 0) {
			log.error("Error retrieval of system summary. Status: " + result.getStatus());
			throw new RESTfulWebException(ResponseJSON.internalServerError(getContext()));
		}

		// An empty summary, or one without machine_status, yields zero items rather than an error.
		if (result.isEmpty()) {
			log.info("No data to return");
			return 0;
		}

		MsmsCollectionValue machines = (MsmsCollectionValue) result.get(ATTR_MACHINE_STATUS);
		if (machines == null) {
			log.info("No machines available");
			return 0;
		}

		Collection<Map<String, IMsmsParameterValue>> systemsData = (Collection) result.get(ATTR_SYSTEM_DATA).getValue();
		// For each machine, the system_data entries are scanned in order, and the break makes the
		// first entry with an equal machine_id win. A machine with no match is still listed, just
		// without a copied compression state.
		for (Map<String, IMsmsParameterValue> systemResult : machines) {
			try {
				for (Map<String, IMsmsParameterValue> sysData : systemsData) {
					if (sysData.get(ATTR_MACHINE_ID).equals(systemResult.get(ATTR_MACHINE_ID))) {
						IMsmsParameterValue compressionState = sysData.get(ATTR_COMPRESSION_STATE);
						// A missing compression state in system data leaves the machine entry
						// unchanged.
						if (compressionState != null) {
							systemResult.put(ATTR_COMPRESSION_STATE, compressionState);
						}
						
						break;
					}
				}
				items.add(new SystemResource(systemResult));
			} catch (Exception e) {
				log.error("Error system resource: ", e);
				throw new RESTfulWebException(ResponseJSON.internalServerError(getContext()));
			}
		}

		// The total is the number of machines added, so getList reports count and total as the
		// same value.
		return items.size();
	}
	
	@Override
	protected void addItem(String system, ConsolidatedObject singleObject) {
	}

	/**
	 * An empty summary is an empty list (see queryServer), not "not found": this list has no
	 * consolidated request (theRequest) that such a reply could name.
	 */
	@Override
	public ResponseJSON getList(int offset, int limit) {
		// Uses the address-specific init only when this list was built with an address.
		if (machineAddress == null) {
			init();
		} else {
			init(machineAddress);
		}
		int total = queryServer(offset, limit);
		return new ResponseJSON(this, Status.ok(inaccessibleSystems), items.size(), total);
	}
}
