package com.obtaren.msms.rest.base.resources;

import com.sun.jersey.api.core.HttpContext;
import com.obtaren.core.MsmsException;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.jobsManager.McResponseWrapper;
import com.obtaren.msms.MishmashError;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.MishmashRmiResponse;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.JSONSerializable;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ActionDescriptor;
import com.obtaren.msms.rest.common.configuration.IRequestFieldResolver;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;
import com.obtaren.msms.rest.common.configuration.UpdateRequestFieldsResolver;
import com.obtaren.operationsManager.operations.McOperation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A list of resources retrieved through the consolidated objects API.
 * Extend this for specific resource types.
 * 
 */
public abstract class AbstractResourceList<T extends AbstractResource> extends AbstractResource implements JSONSerializable
{
    protected List<T> items = new ArrayList<T>();
    protected String machineAddress = null; // null => all systems in the cluster
    /**
     * Set only by init(String); it stays null after init(), and both
     * getSystemsToPerformOperationsOn and the privilege check in subclasses read it.
     */
    protected String machineId = null;
	protected IUserAuthData userAuthData = null;
	protected SingleObjectTypeRequest theRequest = null;
	protected Collection<SystemIdentifier> managedSystems = null;
    // systems which are not connected, or unavailable due to an error - these are the ones we need
    // to report to the web client
    protected ArrayList<SystemIdentifier> inaccessibleSystems = new ArrayList<SystemIdentifier>();
    protected List<SystemIdentifier> accessibleSystems = new ArrayList<SystemIdentifier>();
    protected Map<String, String> idToDNSNameMap = null;
    private IRequestFieldResolver fieldsResolver = null;
    
	private static final Logger log = Logger.getLogger(AbstractResourceList.class);
	/**
	 * This runs during construction, before the subclass's own fields and constructor body are
	 * set, so getSerializationConfig() must not rely on subclass instance state.
	 */
	private ResourceConfiguration serializationConfig = getSerializationConfig();
	
	abstract protected ResourceConfiguration getSerializationConfig();
	protected abstract void addItem(String dnsName, ConsolidatedObject consolidatedObject);
	protected String[] getSortingKeys() { return null; }	
	protected List<SingleObjectTypeRequest> getResourcesValidator() { return null; }
	protected List<SingleObjectTypeRequest> getResourcesValidator(
	        UpdateRequest request, ActionDescriptor descriptor, IRequestFieldResolver fieldsResolver) { return null; }

    private static final int JOB_TIMEOUT_SEC = 10;
    
	public AbstractResourceList(IUserAuthData userAuthData)
	{
		this.userAuthData = userAuthData;		
	}

	public AbstractResourceList(IUserAuthData userAuthData, String machineAddress)
	{
		this.userAuthData = userAuthData;		
		this.machineAddress = machineAddress;
	}
	
	@Override
	public String toJSON() { return toJSON(true); }
	
	@Override
	public String toJSON(boolean rootWrapping) { 
        StringBuilder sb = new StringBuilder();
        if (rootWrapping){ 
          // Items are written with toJSON(false) so they carry no root of their own; with two
          // items this gives {"<rootName>":[a,b]}.
          sb.append(String.format("{\"%s\":", serializationConfig.getGenericProperty("rootName")));
        } else {
          // Without root wrapping the items are written as a bare array.
        }
        sb.append("[");
        for (int index = 0; index < items.size(); index++) {
            T item = items.get(index);
            sb.append(item.toJSON(false));
            if (index < items.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        if (rootWrapping) {
            sb.append("}");
        }
    
        return sb.toString();
     }

	///////////////////////////////////////////////////
	// JSONSerializable implementation
	///////////////////////////////////////////////////    
	@Override
	public String toJSONAsList() { 
	    StringBuilder sb = new StringBuilder();
        for (int index = 0; index < items.size(); index++) {
          T item = items.get(index);
          sb.append(item.toJSON(false));
          if (index < items.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
     }

	///////////////////////////////////////////////////
	//              DATA METHODS
	///////////////////////////////////////////////////
	
	public Collection<SystemIdentifier> getInaccessibleSystems() { return inaccessibleSystems; }

	/**
	 * Keys are used in the order getSortingKeys() returns them, all with the flag true; a null
	 * array gives an empty list, so no sort is requested.
	 */
	private List<SortDescriptor> getSortDescriptors()
	{
		List<SortDescriptor> sortDescrs = new ArrayList<SortDescriptor>(2);
        String[] fieldsToSort = getSortingKeys();
        if (fieldsToSort != null)
        {
			for (int i = 0; i < fieldsToSort.length; i++) {
				sortDescrs.add(new SortDescriptor(fieldsToSort[i], true));
			}
        }
		return sortDescrs;
	}
	
	private int processGetRequest(int offset, int limit)
	{
        // init must run before the query: it fills userAuthData's monitored machines, and
        // queryServer sends exactly those ids to the server.
        if (machineAddress == null) {
            // check all systems and find the relevant ones for the user
            init();
        } else {
            // check only for this system
            init(machineAddress);
        }
        /** use consolidated objects API */
		return queryServer(offset, limit);
	}

	/** Builds the request. To override, define new method with the same name. */
	protected void completeRequest(SingleObjectTypeRequest request, Collection<String> ids) {
	}

	/** Queries server based on specified request
	 * @throws RESTfulWebException */
	private MishmashRmiResponse<AConsolidatedResponse> askServer(SingleObjectTypeRequest request,
	        Collection<String> ids, int offset, int limit) {
        
        // Subclass changes are applied first, so the systems, window and sort set below always
        // override whatever completeRequest put there.
        completeRequest(request, ids);
		
		// Some request types reject a system list; they are then sent without one and span every
		// system.
		try {
			request.setSystems(ids);
		}
		catch (UnsupportedOperationException e1) {
			log.info("cross-system request");
		}
		request.setWindowOffset(offset);
		request.setWindowSize(limit);
		request.setSort(getSortDescriptors());

		MishmashRmiResponse<AConsolidatedResponse> consolidatedCallResults = null;
		ISystemsManagementAuth sysManager = MsmsConnector.getSysManager();
        try {
        	consolidatedCallResults = sysManager.getConsolidatedObjects(null, request, userAuthData);
		} 
        catch (Exception e) {
        	log.error("Data retrieval (getConsolidatedObjects) error", e);
			throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
        }
        // Only errors from systems this list accessed count; any one of them fails the whole call
        // with an internal error, and errors from other systems are ignored.
        AConsolidatedResponse innerData = consolidatedCallResults.getInnerData();
		Map<String, MishmashError> errors = innerData.getErrorSystems();
	    for (SystemIdentifier sysId : accessibleSystems) {
	       MishmashError error = errors.get(sysId.getMachineId());
	       if (error != null) {
	           log.error("Data retrieval error: " + error.getCode());
	           throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
	       }
	    }
		return consolidatedCallResults;
	}
	
	/** Performs retrieving data and adding it to list  */
	protected int queryServer(int offset, int limit) {

	    // create request to Consolidated Objects API with request object based on constructor
	    Collection<String> ids = userAuthData.getUserMonitoredMachinesIds();

	    MishmashRmiResponse<AConsolidatedResponse> consolidatedCallResults = null;

	    consolidatedCallResults = askServer(theRequest, ids, offset, limit);
        AConsolidatedResponse innerData = consolidatedCallResults.getInnerData();
	    // Any failure while adding a single object aborts the whole listing rather than skipping
	    // that object.
	    for (ConsolidatedObject result: innerData.getConsolidatedObjectsList()) {
	        try {
	            String dnsName;
                dnsName = getDNSNameById(result.getSystemId());
                // dnsName is null for a system that initializeMachineInfo left out of the map, and
                // addItem receives it as is.
                addItem(dnsName, result);
	        } catch (Exception e) {
	            log.error("Error adding item: ",  e);
	            throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
	        }
	    }
	    // This is the server's total view size, not the number of items added, so paging callers
	    // can report the full count.
	    return innerData.getTotalViewSize();
	}
	
	/////////////////////////////////////////////////////////////////////////////
    //  Request handling methods
    /////////////////////////////////////////////////////////////////////////////
	
	/** Creates request against Consolidated Objects API. */
	protected void createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String attributeName, 
			String attributeValue)
	{
		createRequest(objectType);
		FieldFilterDescriptor fd = new FieldFilterDescriptor(attributeName, attributeValue, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
		theRequest.setFilter(fd);
	}
	
	/** Creates request against Consolidated Objects API. */
	protected void createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType)
	{
		// The window given here is replaced by the offset and limit that askServer sets before
		// each query.
		theRequest = new SingleObjectTypeRequest(objectType, null, 0, Integer.MAX_VALUE);
	}

	/** Set the user defined request.
	 * @param request The request over consolidated API.
	 * @return Previous request. 
	 */
	protected SingleObjectTypeRequest setRequest(SingleObjectTypeRequest request)
	{
	    // Returns the previous request so a caller can restore it afterwards.
	    SingleObjectTypeRequest old = theRequest;
	    theRequest = request; 
	    return old;
	}
		
	///////////////////////////////////////////////////////////////////////////////////
	//  Core methods
	///////////////////////////////////////////////////////////////////////////////////
	
    public ResponseJSON getList(int offset, int limit)
	{
		// Systems are narrowed only after the query, because init fills inaccessibleSystems during
		// processGetRequest.
		int total = processGetRequest(offset, limit);
		cleanUpIrrelevantSystems();		
		// An empty result is reported as "not found". The reported request is the first validator
		// that matched nothing, or theRequest when no validator shows a missing resource.
		if (items.isEmpty()) {
		    // check if there is actually a problem, and if some resources actually don't exist
		    // (this is special to this resource not present in the system)
		    SingleObjectTypeRequest request = checkExistance();
		    if (request == null) {
		        request = theRequest; // default
		    }
    		throw new RESTfulWebException(
    		        ResponseJSON.resourceNotFound(request, inaccessibleSystems, this.getContext()));
		}
		
		// items.size() is the page size and total is the server's full count, for example 10 and
		// 57 for offset 20 and limit 10.
		return new ResponseJSON(this, Status.ok(inaccessibleSystems), items.size(),total);

	}
	
	public ResponseJSON getList()
	{
	    return getList(0, Integer.MAX_VALUE);
	}
	
	// does the same as getList(offset, limit), but returns only the first element
	public ResponseJSON getSingleElement()
	{		
		// All matching items are fetched, but only the first is returned, and the counts are
		// always reported as 1 and 1.
		processGetRequest(0/*offset*/, Integer.MAX_VALUE/*limit*/);
        cleanUpIrrelevantSystems();		
		if (items.isEmpty()) {
			log.info("No data to return");
            // check if there is actually a problem, and if some resources actually don't exist
		    // (this is special to this resource not present in the system)
            SingleObjectTypeRequest request = checkExistance();
            if (request == null) {
                request = theRequest; // default
            }
            throw new RESTfulWebException(
                    ResponseJSON.resourceNotFound(request, inaccessibleSystems, this.getContext()));
		}
		return new ResponseJSON(this.items.get(0), Status.ok(inaccessibleSystems), 1, 1);
	}

    /**
     * With a target address, only the first inaccessible system owning that IP is kept, so at most
     * one remains. If none matches, the list becomes empty. Without a target address, or with
     * nothing inaccessible, the list is left unchanged.
     */
    private void cleanUpIrrelevantSystems() {
        ArrayList<SystemIdentifier> newList = new ArrayList<SystemIdentifier>();
        if (inaccessibleSystems.size() == 0 || machineAddress == null) {
            return;
        }
        for (int i = 0; i < inaccessibleSystems.size(); i++) {
            String ips[] = inaccessibleSystems.get(i).getMachineIps();
            for (int j = 0; j < ips.length; j++) {
                if (ips[j].equals(machineAddress)) {
                    newList.add(inaccessibleSystems.get(i));
                    break;
                }
            }
            if (newList.size() != 0) {
                break;
            }
        }
        inaccessibleSystems = newList;
    }

    /**
     * Performs respective checks of resource existence.
     * @return If resource of specific request does not exist, then return the request.
     */
    private SingleObjectTypeRequest checkExistance() {
        return validateExistance(getResourcesValidator());
    }
    
    /**
     * Performs respective checks of resource existence.
     * @return If resource of specific request does not exist, then return the request.
     */
    private SingleObjectTypeRequest checkExistance(UpdateRequest request, ActionDescriptor descriptor) {
        return validateExistance(getResourcesValidator(request, descriptor, fieldsResolver));
    }

    /**
     * Performs respective checks of resource existence.
     * @return If resource of specific request does not exist, then return the request.
     */
    private SingleObjectTypeRequest validateExistance(List<SingleObjectTypeRequest> validators) {

        // A null validator list means the subclass has no existence checks.
        if (validators == null) { return null; }

        Collection<String> ids = userAuthData.getUserMonitoredMachinesIds();
        
        // Each validator is a separate full server query, and askServer may throw on it. The first
        // one with zero results is returned.
        for (SingleObjectTypeRequest request : validators) {
            AConsolidatedResponse response =
                    askServer(request, ids, 0, Integer.MAX_VALUE).getInnerData();
            if (response.getTotalViewSize() == 0) {
                return request;
            }
        }
        return null;
    }
	
	protected void init()
	{
	    initializeMachineInfo();
	    // An empty system list yields "no systems configured", which is distinct from the "none
	    // connected" case below.
	    if (managedSystems.size() == 0) {
	        log.info("No machines configured");
	        throw new RESTfulWebException(ResponseJSON.noSystemsConfigured(this.getContext()));
	    }

	    for (SystemIdentifier system : managedSystems)	    {
	        // A system counts as inaccessible if it is disconnected, not robot-authenticated, or
	        // not authorized for this user.
	        if (!system.isConnected() || !system.isRobotAuthenticated() || !system.isAuthorizedForUser()) {
	            inaccessibleSystems.add(system);
	        } else {
	            // This marks the shared SystemIdentifier itself as not authorized, so later checks
	            // on the same object see it that way.
	            if ("securityadmin".compareTo(system.getUserCategory()) == 0) {
	                // Treat a security administrator as a non-authorized user
	                system.setNotAuthorizedForUser();
	                inaccessibleSystems.add(system);
	            } else {
	                // Only the first IP of each system is registered.
	                userAuthData.addUserMonitoredMachine(null, system.getMachineId(), new String[] {system.getMachineIps()[0]});
	                accessibleSystems.add(system);
	            }
	        } // got to this system - it is connected
	    } // for machines in cluster
	    
	    // if ALL of the systems failed fail!
	    if (managedSystems.size() == inaccessibleSystems.size()) {	      
	        throw new RESTfulWebException(ResponseJSON.noSystemsConnected(inaccessibleSystems, this.getContext()));
	    }
	}

	/** Finds the system with the given address and adds it to the user's monitored machines. */
	protected void init(String machineAddress)
	{
        initializeMachineInfo();
        SystemIdentifier theSystem = null;
        // A system matches if any of its IPs equals the address; the first such system wins.
        for (SystemIdentifier system : managedSystems) {
            for (int i = 0; i < system.getMachineIps().length; i++) {
                if (system.getMachineIps()[i].equals(machineAddress)) {
                    theSystem = system;
                    break;
                }
            }
            if ( theSystem != null ){
                break;
            }
        } // for machines in cluster
        if (theSystem == null) {
            log.error("The " + machineAddress + " is not managed by the server");
            throw new RESTfulWebException(ResponseJSON.systemNotFound(machineAddress, this.getContext()));
        }
        
        // The demotion happens before the status check, so a security administrator is refused as
        // inaccessible.
        if (theSystem.isAuthorizedForUser() && "securityadmin".compareTo(theSystem.getUserCategory()) == 0) {
            // Treat a security administrator as a non-authorized user
            theSystem.setNotAuthorizedForUser();
        }
        Status.SystemStatus status = Status.SystemStatus.getStatus(theSystem);
        if (status != Status.SystemStatus.OK) {
            log.error("The " + machineAddress + " is  inaccesssable: " + status.name());
            throw new RESTfulWebException(ResponseJSON.systemIsInaccessible(theSystem, this.getContext()));
        }

        // The system is registered under its first IP, not under the address the caller used.
        machineId = theSystem.getMachineId();
        userAuthData.addUserMonitoredMachine(null, machineId, new String[] {theSystem.getMachineIps()[0]});
        accessibleSystems.add(theSystem);
	}
	
    protected String getDNSNameById(String machineId) {
        return idToDNSNameMap.get(machineId);
    }
    
    private void initializeMachineInfo() {
    	try {
			managedSystems = MsmsConnector.getSysManager().getAllManagedSystems(userAuthData);
		} 
    	catch (RemoteException e1) {
			log.error("Error retrieval of managed system", e1);
			throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
		}

        // The map keeps only systems that are connected, robot-authenticated and authorized, each
        // mapped to its first IP. It is built before init demotes security administrators, so
        // their ids can still appear here.
        idToDNSNameMap = new HashMap<String, String>(managedSystems.size());
        for (SystemIdentifier system : managedSystems) {
            if (system.isConnected() && system.isRobotAuthenticated() && system.isAuthorizedForUser()) {
                idToDNSNameMap.put(system.getMachineId(), system.getMachineIps()[0]);
            }
        }
    }
    
    /**
     * Adds filter for the specified key and value to the query request.
     * @param key Field name.
     * @param value Field value.
     */
    public void addFilter(String key, String value) {
    	// createRequest or setRequest must be called first.
    	if (theRequest == null) {
    		log.error("Illegal value of request: null");
			throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
    	}
    	
    	theRequest.addFilterAfterModify(new FieldFilterDescriptor(key, value,
    	        CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING));
    }
    
    public ActionDescriptor getActionDescriptor(String action)
    {
        return getSerializationConfig().getActionDescriptor(action); 
    }

	/**
	 * Without an HTTP context no values are set, and fieldsResolver may stay null when it is
	 * passed to getResourcesValidator.
	 */
	public void initResolver() {
		HttpContext context = getContext();
		if (context == null) {
		    return;
		}

		Map<String, List<String>> params = context.getUriInfo()
                .getPathParameters();

		if (params != null) {
			for (Iterator<Map.Entry<String, List<String>>> iterator = params
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, List<String>> entry = iterator.next();
				// Only the first value of each path parameter is used.
				setFieldToResolve(entry.getKey(), entry.getValue().get(0));
			}
		}
	}
	
	public String setFieldToResolve(String resorceVariableName, String value) {
        if (fieldsResolver == null) {
            fieldsResolver = new UpdateRequestFieldsResolver();
        }
        return fieldsResolver.setValue(resorceVariableName, value);
	}
    
    /**
     * Performs preconfigured operation. 
     * @param operation The operation to perform on specific machine ({@code machineId}).
     * @return Operation result.
     */
    protected ResponseJSON performUpdate(McOperation<?> operation) {

        // mcPerformCall takes a list, so the single operation is wrapped in one.
        List<McOperation<?>> operations = new ArrayList<McOperation<?>>(1);
        operations.add(operation);
        List<String> systemsIds = getSystemsToPerformOperationsOn(operation);
        
    	/** Perform the operation */
    	ISystemsManagementAuth sysManager = MsmsConnector.getSysManager();
        long jobId = 0L;
        List<McJobStatus> statuses;
        CountDownLatch jobDoneLatch;
        try {
        	jobId = sysManager.mcPerformCall(null, operations, systemsIds, true, userAuthData);
            statuses = null;
            jobDoneLatch = null;
        }
        catch (Exception e) {
        	log.error("mcPerformCall failed: " + e.getMessage());
			throw new RESTfulWebException(ResponseJSON.updateOperationFailed(
			        Status.ServerStatus.INTERNAL_ERROR.getMessage()));
        }

        try {
            statuses = sysManager.getMcJobStatus(null, jobId, userAuthData);
            // The latch has one count per returned job status. If no statuses come back, the count
            // is zero and the wait below returns at once.
            jobDoneLatch = new CountDownLatch(statuses.size());
            for (McJobStatus mcJobStatus : statuses) {
                mcJobStatus.setJobDoneLatch(jobDoneLatch);
            }
        }
        catch (RemoteException | MsmsException e) {
        	log.error("mcPerformCall failed: " + e.getMessage());
            throw new RESTfulWebException(ResponseJSON.updateOperationFailed(
                    Status.ServerStatus.INTERNAL_ERROR.getMessage()));
        }

    	/** Check operation result */
        try {
            // The wait is capped at JOB_TIMEOUT_SEC (10 s); past that the update is reported as
            // timed out.
            if (!jobDoneLatch.await(JOB_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                log.error("mcPerformCall failed: timeout");
    			throw new RESTfulWebException(ResponseJSON.updateRequestFailed(
    			        machineAddress, "Operation timeout"));            
            }
        } catch (InterruptedException e) {
    		log.error("mcPerformCall failed: InterruptedException");
			throw new RESTfulWebException(ResponseJSON.updateOperationFailed(
			        Status.ServerStatus.INTERNAL_ERROR.getMessage()));            
        }

        /** Check if operation failed */
        HashMap<String, String> errors = new HashMap<>();
        try {

            // Statuses are fetched again after the wait, because results are read from this second
            // snapshot.
            statuses = sysManager.getMcJobStatus(null, jobId, userAuthData);
            for (McJobStatus jobStatus : statuses) {
                String systemId = jobStatus.getSystemId();
                // Errors are keyed by the system's first IP.
                String systemIp = getSystemIdentifier(systemId).getMachineIps()[0];
                List<McResponseWrapper> resultWrappers = jobStatus.getResultWrappers();
                for (McResponseWrapper resultWrapper : resultWrappers) {
                    MishmashMapResponse response = (MishmashMapResponse) resultWrapper.getResponse();
                    if (response == null) {
                        continue;
                    }
                    // Responses with no payload are skipped, and only the first failure per system
                    // is kept.
                    if (response.isSuccess() == false && !errors.containsKey(systemIp)) {
                        errors.put(systemIp, response.getStatusStr());
                    }
                }
            }
        }
        catch (RemoteException | MsmsException e) {
                log.error("mcPerformCall failed: InterruptedException");
                throw new RESTfulWebException(ResponseJSON.updateOperationFailed(
                        Status.ServerStatus.INTERNAL_ERROR.getMessage()));            
        }
    	
        // A failure on any system fails the whole request, and postProcess is not called.
        if (errors.size() > 0) {
           throw new RESTfulWebException(new ResponseJSON(Status.requestFailed(errors)));
        }
        
        return postProcess(statuses, operation);
    }
    
    /**
     * Performs operation post processing. Default: Operation succeeded (not needed).
     * @param statuses Statuses of the performed job.
     * @param operation The performed operation.
     * @return Operation result.
     */
    protected ResponseJSON postProcess(List<McJobStatus> statuses, McOperation<?> operation) {
    	return ResponseJSON.updateOperationOK();
    }

    /**
     * Creates list with machine id on which to perform operation
     * ({@code machineId}).
     * @param operation The operation to perform.
     * @return List with machines ids on which to perform operation.
     */
    protected  List<String> getSystemsToPerformOperationsOn(McOperation<?> operation) {
        // This always yields a single entry, machineId, which is null unless init(String) ran.
        List<String> systemsIds = new ArrayList<String>(1);
        systemsIds.add(this.machineId);
        return systemsIds;
    }

    /**
     * Prepares single system update request.
     * @param request The user defined request.
     * @return The response to the user.
     */
    public ResponseJSON processUpdateRequest(UpdateRequest request) {
        return processUpdateRequest(request, false);
    }

    /**
     * Prepares update request.
     * @param request The user defined request.
     * @param isCrossSystem Performs the request on all systems.
     * @return The response to the user.
     */
	public ResponseJSON processUpdateRequest(UpdateRequest request, boolean isCrossSystem) {
		/** Prepare the operation */
		ActionDescriptor descriptor = validateRequest(request);
		// The payload is validated and the operation built before any system lookup, so malformed
		// requests are rejected without contacting the server.
		McOperation<?> operation = descriptor.getMcOperation(request);

        if (!isCrossSystem) {
            init(machineAddress);
        } else {
            init();
        }
        // The existence checks use the values gathered in fieldsResolver through setFieldToResolve
        // or initResolver.
        SingleObjectTypeRequest failedRequest = checkExistance(request, descriptor);
        if (failedRequest != null) {
            throw new RESTfulWebException(
                    ResponseJSON.resourceNotFound(
                            failedRequest, inaccessibleSystems, this.getContext()));
        }
        return performUpdate(operation);
    }
	
	/**
     * Finds system id with name {@code machineName}
     * 
     * @param machineName
     *          Name of the system
     * @return System id, if found; null otherwise 
     */
    public SystemIdentifier getSystemIdBySystemName(String machineName) {
        for (SystemIdentifier system : managedSystems) {
            if (system.getName().equals(machineName)) {
                return system;
            }
        }
        return null;
    }
 
    /**
     * Finds system id with ip address {@code address}
     * 
     * @param address
     *          IP address of the system
     * @return System id, if found; null otherwise 
     */
    public SystemIdentifier getSystemIdBySystemIp(String address) {
        for (SystemIdentifier system : managedSystems) {
            String ips[] = system.getMachineIps();
            for (int i = 0; i < ips.length; i++) {
                if (ips[i].equals(address)) {
                    return system;
                }
            }
        }
        return null;
    }
    
    /**
     * Finds system id with {@code id}
     * 
     * @param id
     *          Id of the system
     * @return System id, if found; null otherwise 
     */
    public SystemIdentifier getSystemIdentifier(String id) {
        for (SystemIdentifier system : managedSystems) {
            if (system.getMachineId().equals(id)) {
                return system;
            }
        }
        return null;
    }
    
	/**
	 * Validate request payload
	 * 
	 * @param request
	 * @return action descriptor
	 */
    protected ActionDescriptor validateRequest(UpdateRequest request) {
    	ResourceConfiguration config = getSerializationConfig();
        String action = request.getAction();
        ActionDescriptor descriptor = config.getActionDescriptor(action);
        if (descriptor == null) {
        	String text = "Undefined action: " + action;
        	log.error(text);
        	throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(text));
        }
        
        /* Prepare properties from payload */
        descriptor.validateAndUpdateRequest(request);
        return descriptor;
    }
	
    /**
     * Returns the list of AbstractResources
     * @return items
     */
    public List<T> getItems() {

        processGetRequest(0/*offset*/, Integer.MAX_VALUE/*limit*/);
        // Unlike getList, this does not narrow inaccessibleSystems before reporting "not found".
        if (items.isEmpty()) {
            // check if there is actually a problem, and if some resources actually don't exist
            // (this is special to this resource not present in the system)
            SingleObjectTypeRequest request = checkExistance();
            if (request == null) {
                request = theRequest; // default
            }
            throw new RESTfulWebException(
                    ResponseJSON.resourceNotFound(request, inaccessibleSystems, this.getContext()));
        }
        return items;
	}
    
    /**
     * Returns the generic list of Consolidated Objects.
     * @return items
     */
   public List<ConsolidatedObject> getObjects() {
       return processGetRequestForObjects(0, Integer.MAX_VALUE);
   }
	private List<ConsolidatedObject> processGetRequestForObjects(int offset, int limit)
	{
        if (machineAddress == null) {
            // check all systems and find the relevant ones for the user
            init();
        } else {
            // check only for this system
            init(machineAddress);
        }
        /** use consolidated objects API */
	    Collection<String> ids = userAuthData.getUserMonitoredMachinesIds();

	    MishmashRmiResponse<AConsolidatedResponse> consolidatedCallResults = null;

	    consolidatedCallResults = askServer(theRequest, ids, offset, limit);
        AConsolidatedResponse innerData = consolidatedCallResults.getInnerData();
        // This returns the raw objects with no addItem step, and an empty result is returned
        // rather than reported as "not found".
        List<ConsolidatedObject> objects = new ArrayList<ConsolidatedObject>();
        for (ConsolidatedObject result: innerData.getConsolidatedObjectsList()) {
	        try {
	            objects.add(result);
	        } catch (Exception e) {
	            log.error("Error adding object: ",  e);
	            throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
	        }
	    }
	    return objects;
	}
}
