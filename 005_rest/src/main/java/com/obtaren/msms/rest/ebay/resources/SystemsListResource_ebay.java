/*
 * Builds the systems list apart from the request model of other lists: queryServer and addItem do
 * nothing, the constructor does all server work, and response() turns its result into items. The
 * constructor lets the base check a given address, registers the machines the user may monitor,
 * then fetches the systems summary. response() then makes one SystemResource_ebay per entry of the
 * summary's machine_status collection.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;
import com.obtaren.msms.rest.ebay.NoSystemsAvailableException;
import com.obtaren.msms.rest.ebay.NotAuthorizedWebException;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.apache.log4j.Logger;

/**
 *
 * Name: SystemsListResource_ebay
 * Description: Systems list container
 * 
 *
 */
public class SystemsListResource_ebay extends ResourceList_ebay<SystemResource_ebay>{
	
	/**
	 * Stays null when there are no managed systems, the summary is empty or lacks machine_status,
	 * which makes response() return no items.
	 */
	private MsmsCollectionValue machines = null;
	private static final Logger log = Logger.getLogger(SystemsListResource_ebay.class);


	/**
	 * A null address makes the base constructor skip its system lookup, so systemId stays null.
	 */
	public SystemsListResource_ebay(IUserAuthData authData){
		this(authData,null);
	}
	
	public SystemsListResource_ebay(IUserAuthData authData, String machineAddress){
		super(authData,machineAddress);
		Collection<SystemIdentifier> managedSystems = null;
		try{
			managedSystems = MsmsConnector.getSysManager().getAllManagedSystems(userAuthData);
		}catch(Exception e){
			log.error("Error retrieval of managed system",e);
			throw new WebApplicationException(500);
		}	
		// With no managed systems, neither machines are registered nor the summary is fetched.
		if( managedSystems.size() == 0){
			log.info("No machines configured");
			return;
		}
		
		// Without an address, each usable system the user is authorized for is registered; with
		// one, only the system resolved by the base constructor.
		if (machineAddress == null){
			int notConnected = 0;
			for(SystemIdentifier system : managedSystems){
				// Disconnected or robot-unauthenticated systems are counted and skipped; if all
				// are, e.g. 3 of 3, NoSystemsAvailableException follows.
				if ((! system.isConnected()) || (! system.isRobotAuthenticated())){
					notConnected ++;
					continue;
				}	
				// Security admin users get the system marked not authorized instead of registered.
				if (system.isAuthorizedForUser())
				{				
					// security admins are not allowed to monitor systems
					if ("securityadmin".compareTo(system.getUserCategory()) == 0){
						// disable the system
						system.setNotAuthorizedForUser();
					}
					else{
						// The system is registered under its first machine IP only.
						userAuthData.addUserMonitoredMachine(null,system.getMachineId(),new String[]{system.getMachineIps()[0]});						
					}		
				}
			}
			if (managedSystems.size() == notConnected){
				log.error("No systems connected");
				throw new NoSystemsAvailableException();
			}	
			// Reached, for example, when every connected system is either unauthorized or has the
			// securityadmin category.
			if (userAuthData.getUserMonitoredMachinesIds().size() == 0){
				log.info("user: " + userAuthData.getName() + " not authorized");
				throw new NotAuthorizedWebException();
			}
		}else{
			userAuthData.addUserMonitoredMachine(null,systemId,new String[]{machineAddress});
		}
		MishmashMapResponse response = null;
		try{
			// The summary call is made with the user data that now carries the registered
			// machines.
			response = MsmsConnector.getSysManager().performCall(null, "*", DbObjectTypeEnum.SYSTEMS_SUMMARY,userAuthData);
		}catch(Exception e){
			log.error("Error retrieval of system summary",e);
			throw new WebApplicationException(500);
		}
		
		// Any non-zero status counts as failure and becomes HTTP 500.
		if (response.getStatus() != 0){
			log.error("Error retrieval of system summary. Status: " + response.getStatus());
			throw new WebApplicationException(500);
		}
		
		if (response.isEmpty()){
			log.info("No data to return");
			return;
		}
		// The value under machine_status is cast to MsmsCollectionValue; another type would throw
		// ClassCastException.
		machines = (MsmsCollectionValue)response.get("machine_status");
		if (machines == null){
			log.info("No machines available");
			return;
		}
	}

	/**
	 * @return
	 *		ResourceConfiguration with serialization property of the system resources
	 */		
	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(SystemResource_ebay.class.getSimpleName());
	}
	
	/**
	 * Items come from response(), not from consolidated objects.
	 */
	@Override
	protected void addItem(ConsolidatedObject result) {
		
	}
	
	/**
	 * Since multiple servers might be managed we need to overcome the single server dealing model and request the info from all responded successfully.
	 *
	 * @return
	 *		void
	 */	
	@Override
	protected void queryServer(){
		// reason is to work against all of the servers and not single server
	}
	
	/**
	 * Formatting the system response in list representation
	 *
	 * @return
	 *		ResourceList_ebay with the systems
	 */		
	public ResourceList_ebay<SystemResource_ebay> response(){
		// With no stored machines the list is returned with no items.
		if ((machines == null)){
			return this;
		}
		// Each element is one system's parameter map; a failure on any one stops with HTTP 500
		// after earlier items were already added.
		for( Map<String, ? extends IMsmsParameterValue> map : machines) {  
			try{
				items.add(new SystemResource_ebay(map)); 
			}catch(Exception e){
				log.error("Error system resource: ",e);
				throw new WebApplicationException(500);
			}  
		}
		return this;
	}

}
