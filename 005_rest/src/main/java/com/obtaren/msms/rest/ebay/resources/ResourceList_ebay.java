package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.MishmashError;
import com.obtaren.msms.MishmashRmiResponse;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;
import com.obtaren.msms.rest.ebay.NoSystemsAvailableException;
import com.obtaren.msms.rest.ebay.NotAuthorizedWebException;
import com.obtaren.msms.rest.ebay.RobotAuthenticationFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.apache.log4j.Logger;

/**
 *
 * Name: ResourceList_ebay
 * Description: Container for any type of ebay resource that supports list representation
 * 
 * T is the element on which the list is build
 *
 */
public abstract class ResourceList_ebay<T extends Resource_ebay> extends Resource_ebay {

	protected List<T> items = new ArrayList<T>();
	protected String machineAddress = null;
	protected String systemId = null;
	protected IUserAuthData userAuthData = null;

	/**
	 * This server error status means the user may not read the system. It maps to
	 * NotAuthorizedWebException rather than a 500.
	 */
	private static final int NOT_AUTHORIZED = 3;
	// defult result start and amount of results to retrieve
	private static final int DEFAULT_RESULT_START_INDEX = 0;
	/**
	 * With the default window, the whole result set is requested from the first element.
	 */
	private static final int DEFAULT_RESULT_COUNT = Integer.MAX_VALUE;
	private int resultStartIndex = DEFAULT_RESULT_START_INDEX;
	private int resultCount = DEFAULT_RESULT_COUNT;
	
	private static final Logger log = Logger.getLogger(ResourceList_ebay.class);
	private SingleObjectTypeRequest theRequest = null;

	public ResourceList_ebay(IUserAuthData authData){
		userAuthData = authData;
	}
	
	public ResourceList_ebay(IUserAuthData authData, String machineAddress) {
		userAuthData = authData;
		// With no address, no system is resolved and systemId stays null. Subclasses that list all
		// systems rely on this.
		if (machineAddress == null){
			return;
		}
		this.machineAddress = machineAddress;
		Collection<SystemIdentifier> managedSystems;
		try{
			// The address is turned into a system id first, so later requests can name the system
			// by id.
			systemId = MsmsConnector.getAdminManager().getMachineIdByAddress(machineAddress);
			managedSystems = null;			
		}catch(Exception e){
			log.error("Error retrival system ID",e);
			throw new WebApplicationException(500);
		}		
		
		try{
			managedSystems = MsmsConnector.getSysManager().getAllManagedSystems(authData);
		}catch(Exception e){
			log.error("Error retrieval of managed system",e);
			throw new WebApplicationException(500);
		}		
		SystemIdentifier theSystem = null;
		// The first managed system whose IP list holds the address is chosen. The break in the
		// inner loop and the null check here together stop both loops.
		for(SystemIdentifier system : managedSystems){			
			int i = 0;			
			while (i < system.getMachineIps().length){			
				if (system.getMachineIps()[i].equals(machineAddress)){
					theSystem = system;
					break;				
				}
				i++;
			}			
			if (theSystem != null){
				break;
			}
		}
		// The checks run in a fixed order and the first failure decides the response. An unknown
		// address is 404 before robot authentication, connection, user authorization and the
		// security admin category are tested.
		if(theSystem == null){
			log.error("The " + machineAddress + " is not managed by the server");
			throw new WebApplicationException(404);
		}else if (! theSystem.isRobotAuthenticated()){
			log.error("Robot  authentication failed on: " + machineAddress );
			throw new RobotAuthenticationFailedException();
		}else if (! theSystem.isConnected()){
			log.error("The " + machineAddress + " is disconnected");
			throw new NoSystemsAvailableException();
		}else if (! theSystem.isAuthorizedForUser()){
			log.error("user:" + authData.getName() + " not authorized on " + machineAddress);
			throw new WebApplicationException(401);
		}else if ("securityadmin".compareTo(theSystem.getUserCategory()) == 0){
			log.error("user:" + authData.getName() + " is sec admin and not authorized on " + machineAddress);
			throw new WebApplicationException(401);
		}

	}

	
	@Override
	public String toJSON(boolean rootWrapping){
		// The rootWrapping flag is ignored here. The list is always wrapped in the configured root
		// name. Each item is written unwrapped, with commas only between items. An empty list
		// gives the root name with [].
		ResourceConfiguration serializationConfig = getSerializationConfig();
		StringBuilder sb = new StringBuilder();		
		sb.append(String.format("{\"%s\":",serializationConfig.getGenericProperty("rootName")));
		sb.append("[");
		for (int index = 0; index < items.size(); index++){
			T item = items.get(index);
			sb.append(item.toJSON(false));			
			if (index < items.size()-1){
				sb.append(",");
			}
		}
		sb.append("]");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Get resource specific serialization information 
	 *
	 *
	 * @return
	 *	ResourceConfiguration hold the configuration for specific resource
	 */	
	abstract protected ResourceConfiguration getSerializationConfig();
	
	/**
	 * Adding specific query result to the resource list
	 *
	 * @param result
	 *		ConsolidatedObject holding the list results to be represented
	 * @return
	 *		void
	 */	
	abstract protected void addItem(ConsolidatedObject result);
	
	
	/**
	 * Query the server with the prepared request and fill the list with the results
	 *
	 * @return
	 *	void
	 */		
	protected void queryServer(){
		// Exactly one system, the one resolved from the address, is queried. createRequest or
		// setRequest must have run first, or theRequest is null. The window set here overrides the
		// one given when the request was built.
		List<String> sysIdHolder = new ArrayList<String>();
		sysIdHolder.add(systemId);
		theRequest.setSystems(sysIdHolder);
		theRequest.setWindowOffset(resultStartIndex);
		theRequest.setWindowSize(resultCount);
		MishmashRmiResponse<AConsolidatedResponse> consolidatedCallResults = null;
		ISystemsManagementAuth sysManager = MsmsConnector.getSysManager();

		try{
			consolidatedCallResults = sysManager.getConsolidatedObjects(null, theRequest, userAuthData);
		}catch(Exception e){
			log.error("Data retrieval (getConsolidatedObjects) error",e);
			throw new WebApplicationException(500);
		}
		AConsolidatedResponse innerData = consolidatedCallResults.getInnerData();
		@SuppressWarnings("unchecked")
		Map<String,MishmashError> errors = innerData.getErrorSystems();
		// Only this system's error entry matters. Errors reported for other systems are ignored.
		MishmashError error = errors.get(systemId);
		if (error != null){
			if (error.getStatus() == NOT_AUTHORIZED){
				log.error("user:" + userAuthData.getName() + " not authorized on " + machineAddress);
				throw new NotAuthorizedWebException();
			}
			log.error("Data retrieval error: " + error.getCode());
			throw new WebApplicationException(500);
		}

			
		// One item that fails to build aborts the whole list with 500. Items already added stay in
		// the list.
		for( ConsolidatedObject result : innerData.getConsolidatedObjectsList()) {  
			try{
				addItem(result);
			}catch(Exception e){
				log.error("Error adding item: ",e);
				throw new WebApplicationException(500);
			} 
		}
	}

	/**
	 * Prepare the query for resource for which a list is required
	 *
	 * @param objectType
	 *	CONSOLIDATED_OBJECT_TYPE object type to be presented by the resource
	 * @return
	 *	void
	 */			
	protected void createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType){
		// The window here is a placeholder. queryServer replaces it with the configured offset and
		// limit.
		theRequest = new SingleObjectTypeRequest(objectType,null,0, Integer.MAX_VALUE);
	}
	
	/**
	 * Prepare the query for resource for which a list is required
	 *
	 * @param objectType
	 *	CONSOLIDATED_OBJECT_TYPE object type to be presented by the resource
	 * @param attributeName
	 *	filter attribute
	 * @param attributeValue
	 *	filter attribute value
	 * @return
	 *	void
	 */	
	protected void createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String attributeName, String attributeValue){
		// A fresh request is built, so any earlier filter is dropped before this equality filter
		// is set.
		createRequest(objectType);
		FieldFilterDescriptor fd = new FieldFilterDescriptor(attributeName,attributeValue,CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
		theRequest.setFilter(fd);		
	}
	
	/**
	 * Set a custom request which is passed to the server 
	 *
	 * @param request
	 *	SingleObjectTypeRequest initialized request object
	 * @return
	 *	SingleObjectTypeRequest the request in use prior to invocaton of the method
	 */	
	protected SingleObjectTypeRequest setRequest(SingleObjectTypeRequest request){
		SingleObjectTypeRequest old = theRequest;
		theRequest = request;
		return old;
	}
 
	/**
	 * Retrieving the request in use
	 *
	 * @return
	 *	SingleObjectTypeRequest the current request
	 */
	final protected SingleObjectTypeRequest getRequest(){
		return theRequest;
	}
	
	/**
	 * Configuring the resource to be return in the desired range 
	 *
	 * @param offset
	 *		int the start element
	 *
	 * @param limit
	 *		int the limit for the last element
	 * @return
	 *		ResourceList_ebay resource with the required work window
	 */		
	public ResourceList_ebay<T> withOffsetAndLimit(int offset, int limit){
		// Values are not checked. Offset 20 and limit 10 ask for a window of 10 results starting
		// at element 20.
		resultStartIndex = offset;
		resultCount = limit;
		return this;
	}

	/**
	 * Calls the server to retrieve the required information
	 *
	 * @return
	 *	ResourceList_ebay representing the query's results.
	 */	
	public ResourceList_ebay<T> getList(){
		// Items are never cleared, so a second call appends the results again.
		queryServer();
		if (items.isEmpty()){
			log.info("No data to return");
		}
		return this;
	}
	
	/**
	 * Designed for methods where a single element is required
	 *
	 * @return
	 *	first element of the list or error in case no elements exist
	 */		
	public T getSingleElement(){
		// Only the first result is returned. An empty result is a 404, not a null.
		queryServer();
		if (items.isEmpty()){
			log.info("No data to return");
			throw new WebApplicationException(404);
		}
		return items.get(0);
	}

}
