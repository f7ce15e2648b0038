/*
 * Serves the list of three-way mirror resources and prepares requests that create new three-way
 * mirrors. Each constructor builds a multi-system request for consolidated three-way mirror
 * objects, optionally narrowed to the one system found by address and filtered by name. addItem
 * turns each result into a ThreeWayMirrorResource and records the systems that resource could not
 * reach as inaccessible. For a create action, processUpdateRequest first runs updateCreateRequest,
 * which adds the three systems' ids and, when a standby is requested, volume names and async
 * settings taken from the master's existing mirrors. getSystemsToPerformOperationsOn then adds the
 * secondary source system to a create operation that carries a standby mirror.
 */
package com.obtaren.msms.rest.base.resources.threeway;

import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.ParsingUtils;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.views.multi_system.MultiSystemSingleObjectTypeRequest;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.mirrors.MirrorsListResource;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;
import com.obtaren.operationsManager.operations.Mc3WayMirrorOperation;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.operationsManager.operations.OperationsTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * This class implements the set of resources of 3way mirrors.
 *
 */
@ConfigurationName("ThreeWayMirrorResource")
public class ThreeWayMirrorListResource extends AbstractResourceList<ThreeWayMirrorResource> {

    /**
     * Error texts returned in failed update responses; the two containing %s are completed with
     * String.format, with the source volume name or the words "secondary source" or "destination".
     */
    private static final String DESTINATION_TARGET_NOT_FOUND = "Destination_target is not found";
    private static final String SECONDARY_SOURCE_TARGET_NOT_FOUND = "Secondary_source_target is not found";
    private static final String NOT_ALL_INVOLVED_SYSTEMS_ARE_ACCESSIBLE = "Some of the involved systems are not accessible";
    private static final String MESSAGE_ONE_MIRROR_SHOULD_BE_OF_ASYNC_TYPE = "One mirror should be of async type";
    private static final String MESSAGE_DESTINATION_VOLUME_NOT_FOUND = "Destination volume is not available";
    private static final String MESSAGE_SECONDARY_SOURCE_VOLUME_NOT_FOUND = "Secondary source volume is not available";
    private static final String MESSAGE_MIRRORS_NOT_FOUND = "Error retrieving mirrors associated with source volume: %s";
    private static final String MESSAGE_NO_CONNECTION = "No connection between the source and %s systems";
    /**
     * Keys used to read fields of consolidated mirror objects and to read or add request
     * parameters; SOURCE, SECONDARY_SOURCE_TARGET, DESTINATION_TARGET and CREATE_STANDBY are read
     * from the incoming request, while the system id, system name, volume name and scheduling keys
     * are added to it.
     */
    private static final String REMOTE_PEER_NAME = "remote_peer_name";
    private static final String TARGET_NAME = "target_name";
    private static final String ACTIVATION_TYPE = "activationType";
    private static final String RPO = "rpo";
    private static final String SCHEDULE_TYPE = "scheduleType";
    private static final String MIRROR_TYPE = "mirrorType";
    private static final String SCHEDULE_NAME = "schedule_name";
    private static final String REMOTE_RPO = "remote_rpo";
    private static final String SLAVE_VOLUME_NAME = "slaveVolumeName";
    private static final String SMASTER_VOLUME_NAME = "smasterVolumeName";
    private static final String CREATE_STANDBY = "create_standby";
    private static final String MASTER_SYSTEM_NAME = "masterSystemName";
    private static final String SLAVE_SYSTEM_ID = "slaveSystemId";
    private static final String SMASTER_SYSTEM_ID = "smasterSystemId";
    private static final String MASTER_SYSTEM_ID = "masterSystemId";
    private static final String DESTINATION_TARGET = "destination_target";
    private static final String SECONDARY_SOURCE_TARGET = "secondary_source_target";
    private static final String SOURCE = "source";
    private static final String IS_CONNECTED = "connected";

    private static Logger log = Logger.getLogger(ThreeWayMirrorListResource.class);

	public ThreeWayMirrorListResource(IUserAuthData userAuthData) {
		super(userAuthData);
		// Asks for three-way mirror objects from offset 0 with a page size of 1000; no systems are
		// set here, so completeRequest fills them with the ids it receives.
		MultiSystemSingleObjectTypeRequest request = new MultiSystemSingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING_MULTI, 0, 1000);
		setRequest(request);
	}

	public ThreeWayMirrorListResource(IUserAuthData userAuthData, String machineAddress) {
		super(userAuthData, machineAddress);
		MultiSystemSingleObjectTypeRequest request = new MultiSystemSingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING_MULTI, 0, 1000);

		// Find the system by address.
		SystemIdentifier systemIdentifier = getSystemIdentifierByMachineAddress(machineAddress, userAuthData, getContext());
        
		// Get the system id.
        if (systemIdentifier == null && systemIdentifier == null) {
            // An address that matches no known system fails construction with a system-not-found
            // response.
            throw new RESTfulWebException(ResponseJSON.systemNotFound(machineAddress, getContext()));
        }
        
        String systemId = systemIdentifier.getMachineId();

		// Add single system to the request.
        request.setRequestSystems(Arrays.asList(systemId));
		setRequest(request);
	}

	/**
	 * Filter by system address and name.
	 * @param machineAddress
	 * @param name
	 */
	public ThreeWayMirrorListResource(IUserAuthData userAuthData,
			String machineAddress, String name) {
		// Scopes the list to the system at the given address and then keeps only mirrors whose
		// name matches.
		this(userAuthData, machineAddress);
		addFilter("name", name);
	}

	/**
	 * Filter by name.
	 */
	public ThreeWayMirrorListResource(String name,
			IUserAuthData userAuthData) {
		this(userAuthData);
		addFilter("name", name);
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
	    // Uses the serialization configuration registered for the single-item class
	    // ThreeWayMirrorResource rather than one for this list class.
	    return ConfigurationManager.getConfiguration(ThreeWayMirrorResource.class);
	}

	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result) {
	    // The address is passed both as the system name and as the address; a null result adds
	    // nothing.
	    ThreeWayMirrorResource res = ThreeWayMirrorResource.getThreeWayMirrorResource(systemAddress, systemAddress, result, userAuthData, getContext());
	    if (res != null){
	        items.add(res);
	        // Each address the item could not reach is mapped back to a managed system, and is
	        // recorded only when it is known and not yet listed as accessible or inaccessible, so
	        // a system reported by several items is added once.
	        Set<String> na = res.getNotAvailable();
	        for (String system: na){
	            SystemIdentifier systemIdenifier = getSystemId(system);
	            if (systemIdenifier != null && 
	                    !accessibleSystems.contains(systemIdenifier) &&
	                    !inaccessibleSystems.contains(systemIdenifier)) {
	                inaccessibleSystems.add(systemIdenifier);
	            }
	        }
	    }
	}

	/**
	 * Linear search of managedSystems comparing each system's first machine IP with the address;
	 * returns null when no system matches.
	 */
	private SystemIdentifier getSystemId(String machineAddress) {
	    SystemIdentifier theSystem = null;
	    for (SystemIdentifier system: managedSystems){
	        if (system.getMachineIps()[0].equals(machineAddress)){
	            theSystem = system;
	            break;
	        }
	    }

        return theSystem;
    }

    @Override
	public ResponseJSON processUpdateRequest(UpdateRequest request) {
		// Create actions get extra parameters before the base class handles the request; every
		// other action is passed through unchanged.
		if (WebAPIBase.isCreateAction(request.getAction())) {
			updateCreateRequest(request);
		}
		return super.processUpdateRequest(request);
	}

	/**
	 * Resolves the three systems of a new three-way mirror and adds their details to the request,
	 * throwing RESTfulWebException on any failed check instead of returning. The master is the
	 * system at this resource's address; the secondary source and destination are looked up by the
	 * names given in the request.
	 */
	private void updateCreateRequest(UpdateRequest request) {
		// populate state
		init();
		// validate the request
		validateRequest(request);
		SystemIdentifier systemIdentifier = getSystemIdentifierByMachineAddress(machineAddress, userAuthData, getContext());
		
		String masterId = systemIdentifier.getMachineId();
		String sourceVolume = request.getParameter(SOURCE);
		String smasterTarget = request.getParameter(SECONDARY_SOURCE_TARGET);
		
		
		// A secondary source name that matches no system gives a not-found message, while a system
		// that exists but whose status is not OK gives an inaccessible-systems failure naming that
		// system.
		systemIdentifier = getSystemIdentifierByMachineName(smasterTarget, userAuthData, getContext());
		if (systemIdentifier == null || !isStatusOK(systemIdentifier)) {
			log.error("smaster system not available:" + systemIdentifier);
			if (systemIdentifier == null)
			    throw new RESTfulWebException(ResponseJSON.updateOperationFailed(SECONDARY_SOURCE_TARGET_NOT_FOUND));
			else {
			    String message = NOT_ALL_INVOLVED_SYSTEMS_ARE_ACCESSIBLE; 
	            throw new RESTfulWebException(ResponseJSON.updateRequestFailed(systemIdentifier, message));
			}
		}
		String smasterId = systemIdentifier.getMachineId();
		
		String slaveTarget = request.getParameter(DESTINATION_TARGET);
		// The destination system goes through the same two checks as the secondary source above.
		systemIdentifier = getSystemIdentifierByMachineName(slaveTarget, userAuthData, getContext());
		if (systemIdentifier == null || !isStatusOK(systemIdentifier)) {
			log.error("slave system not available" + systemIdentifier);
			if (systemIdentifier == null)
			    throw new RESTfulWebException(ResponseJSON.updateOperationFailed(DESTINATION_TARGET_NOT_FOUND));
			else {
			    String message = NOT_ALL_INVOLVED_SYSTEMS_ARE_ACCESSIBLE; 
	            throw new RESTfulWebException(ResponseJSON.updateRequestFailed(systemIdentifier, message));
			}
		}
		
		String slaveId = systemIdentifier.getMachineId();
		request.addParameter(MASTER_SYSTEM_ID, masterId);
		request.addParameter(SMASTER_SYSTEM_ID, smasterId);
		request.addParameter(SLAVE_SYSTEM_ID, slaveId);
		
		// The master's name is derived from its machine id by ParsingUtils and added next to the
		// ids.
		String masterSystemName = ParsingUtils.getMachineName(masterId);
		request.addParameter(MASTER_SYSTEM_NAME, masterSystemName);
		
		// Boolean.valueOf gives false for a missing value or anything other than "true" in any
		// letter case, so without an explicit true the request carries only the system ids and the
		// master name.
		boolean isCreateStandBy = Boolean.valueOf(request.getParameter(CREATE_STANDBY));
		if(!isCreateStandBy){
            return;
		}
		
		// validate that the master has an async mirror and get its parameters
		MirrorsListResource mirrors = new MirrorsListResource(this.cloneUserAuthData(userAuthData), machineAddress);
		mirrors.addFilter("local_peer_name", sourceVolume);
		mirrors.addFilter("current_role", "Master");
		List<ConsolidatedObject> resp = null;
		
		try {
		    resp = mirrors.getObjects();
		    // An empty result means the source volume has no master mirrors to take volume names
		    // and async settings from.
		    if (resp.size() == 0) {
		        // no mirrors found...
		        log.error("no mirrors found");
		        throw new RESTfulWebException(ResponseJSON.updateOperationFailed(String.format(MESSAGE_MIRRORS_NOT_FOUND, sourceVolume)));
		    }
		
		    // findVolume returns the remote peer name and the connected flag; only the exact
		    // string "yes" counts as connected. For example, a mirror whose target_name equals the
		    // secondary source target, with remote_peer_name "v1" and connected "yes", yields
		    // smasterVolume "v1".
		    String[] nameAndConnectivity = findVolume(resp, smasterTarget);
		    if (nameAndConnectivity == null) {
		        log.error("smaster volume not found");
		        throw new RESTfulWebException(ResponseJSON.updateOperationFailed(MESSAGE_SECONDARY_SOURCE_VOLUME_NOT_FOUND));
		    } else if (!nameAndConnectivity[1].equals("yes")) {
		        log.error("no connectivety between master and smaster");
		        throw new RESTfulWebException(ResponseJSON.updateOperationFailed(String.format(MESSAGE_NO_CONNECTION, "secondary source")));
            }
		    String smasterVolume = nameAndConnectivity[0];
		
		    nameAndConnectivity = findVolume(resp, slaveTarget);		
		    if (nameAndConnectivity == null) {
		        log.error("slave volume not found");
		        throw new RESTfulWebException(ResponseJSON.updateOperationFailed(MESSAGE_DESTINATION_VOLUME_NOT_FOUND));
		    }
		    else if (!nameAndConnectivity[1].equals("yes")) {
                log.error("no connection between master and destination");
                throw new RESTfulWebException(ResponseJSON.updateOperationFailed(String.format(MESSAGE_NO_CONNECTION, "destination")));
            }
		    String slaveVolume = nameAndConnectivity[0];		
		
		    request.addParameter(SMASTER_VOLUME_NAME, smasterVolume);
		    request.addParameter(SLAVE_VOLUME_NAME, slaveVolume);
		
		    // At least one of the listed mirrors must be ASYNC_INTERVAL; its RPO, schedule and
		    // init type become the settings of the new mirror.
		    setAsyncMirrorParameters(resp, request);
		
		    return;
		} catch (RESTfulWebException e) {
            if (log.isDebugEnabled()) {
                log.debug("fail to get mirrors:" + e.getResponse().getEntity());
            }
            throw e;
        }	
		
	}

	/**
	 * The loop does not stop at the first match, so every mirror whose sync_type is
	 * ASYNC_INTERVAL, compared ignoring case, calls addParameter with its own values.
	 */
	private void setAsyncMirrorParameters(List<ConsolidatedObject> resp, UpdateRequest request) {
		boolean asyncFound = false;
		for (ConsolidatedObject mirrorResource : resp) {
			String syncType = mirrorResource.getFieldValue("sync_type");
			if ("ASYNC_INTERVAL".equalsIgnoreCase(syncType)) {
				asyncFound = true;
				String rpo = mirrorResource.getFieldValue(REMOTE_RPO);
				// remote_rpo is an h:m:s string turned into seconds, with 30 used when it cannot
				// be parsed; for example "00:01:30" becomes "90".
				String rpoSec = String.valueOf(getSecondsFromTime(rpo, 30)); 
				String initType = mirrorResource.getFieldValue("init_type");
				String scheduleName = mirrorResource.getFieldValue(SCHEDULE_NAME);
				request.addParameter(MIRROR_TYPE, "ASYNC_INTERVAL");
				request.addParameter(SCHEDULE_TYPE, scheduleName);
				request.addParameter(RPO, rpoSec);
				request.addParameter(ACTIVATION_TYPE, initType);
				
			}
		}
		if (!asyncFound) {
			log.error("async mirror not found:" + resp);
			throw new RESTfulWebException(ResponseJSON.updateOperationFailed(MESSAGE_ONE_MIRROR_SHOULD_BE_OF_ASYNC_TYPE));
		}
	}

	private String[] findVolume(List<ConsolidatedObject> resp, String targetName) {
		for (ConsolidatedObject mirrorResource : resp) {
			// Returns the remote peer name and connected flag of the first mirror whose
			// target_name equals targetName exactly, or null when none does.
			String destinationSystem = mirrorResource.getFieldValue(TARGET_NAME);
			if (destinationSystem.equals(targetName)) {
				String[] nameAndStatus = {mirrorResource.getFieldValue(REMOTE_PEER_NAME), mirrorResource.getFieldValue(IS_CONNECTED)};
				return nameAndStatus;
			}
		}
		return null;
	}
	
	@Override
    protected List<String> getSystemsToPerformOperationsOn(McOperation<?> operation) {
	    // Starts from the systems chosen by the base class; the cast requires every operation
	    // reaching this resource to be a Mc3WayMirrorOperation.
	    List<String> systems = super.getSystemsToPerformOperationsOn(operation);	
	    Mc3WayMirrorOperation threeWayOperation = (Mc3WayMirrorOperation) operation;
	    OperationsTypes.XMirrorOperationType type = threeWayOperation.getOperationType();
	    switch (type) {
        case CREATE:
            handleCreateOperation(systems, threeWayOperation);
            break;
        default:
            break;
        }
	    return systems;
	}
	
	private void handleCreateOperation(List<String> systems, Mc3WayMirrorOperation threeWayOperation){
        // Only a create that carries a standby mirror operation also involves the secondary source
        // system, whose id is appended to the list.
        if (threeWayOperation.getStandbyMirrorOperation() == null){
            return;
        }
        String sm = threeWayOperation.getSmasterId();
        systems.add(sm);
	}
	
	/**
	 * Splits on ":" and needs exactly three integer fields, otherwise defaultValue is returned;
	 * for example "01:02:03" gives 3600 + 120 + 3 = 3723, while "10:00" or "a:b:c" gives
	 * defaultValue.
	 */
	public static int getSecondsFromTime(String time, int defaultValue){
		String[] fields = time.split(":");
		if (fields.length != 3)
			return defaultValue;
		int returnValue = 0;
		try {
			returnValue += Integer.valueOf(fields[0]) * 60 * 60; // hour * 60 * 60
			returnValue += Integer.valueOf(fields[1]) * 60; // minutes * 60
			returnValue += Integer.valueOf(fields[2]); // seconds
		}
		catch(NumberFormatException e) {
			return defaultValue;
		}
		return returnValue;
	}

    @Override
    protected void init(String machineAddress) {
        // If the method is GET we will run over all the systems so we don't
        // need to collect the systems ids.
        String method = getContext().getRequest().getMethod();
        if (method.equals("GET")) {
            super.init();
        }
        else {
            // Non-GET methods, such as a create, initialize with the given address so that system
            // is resolved.
            super.init(machineAddress);
        }
    }

    @Override
    protected void completeRequest(SingleObjectTypeRequest request, Collection<String> ids) {
        
        // Only multi-system requests are completed here; the monitored and requested systems
        // default to the given ids only when unset, so the single system set by the address
        // constructor is kept.
        boolean isGet3wayRequest = request.getType() == CommonTypes.CONSOLIDATED_REQUEST_TYPE.MULTI_SYSTEM_SINGLE_OBJECT_TYPE;
        if (isGet3wayRequest) {
            MultiSystemSingleObjectTypeRequest msRequest = (MultiSystemSingleObjectTypeRequest) request;
            if (msRequest.getAllMonitoredSystems() == null) {
                msRequest.setAllMonitoredSystems(ids);
            }
            
            if (msRequest.getRequestSystems() == null) {
                msRequest.setRequestSystems(ids);
            }
        }
                
        super.completeRequest(request, ids);
    }
}
