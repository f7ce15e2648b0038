package com.obtaren.msms.rest.base.resources;

import com.sun.jersey.api.core.HttpContext;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.JSONSerializable;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.resources.Resource;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractResource extends Resource implements JSONSerializable {
	
	private static Logger log = Logger.getLogger(AbstractResource.class);

	/**
	 * Empty string.
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * Reference to HTTP context of the request.
	 */
	private HttpContext context = WebContextHolder.getContext();
	
	/**
	 * No-arguments constructor.
	 */
	public AbstractResource() {
		
	}
	/**
	 * Constructs object in the root context that is managed by the specified 
	 * SSO system.
	 * 
	 * @param system name of the associated SSO system or <i>null</i> for 
	 * MSMS data.
	 * @param map set of properties. 
	 */
	public AbstractResource(String system, Map<String, ? extends IMsmsParameterValue> map) {
		super(system, map);
	}
	
	/**
	 * Constructs object in the root context that is managed by this MSMS.
	 * 
	 * @param map set of properties. 
	 */
	public AbstractResource(Map<String, ? extends IMsmsParameterValue> map) {
		super(map);
	}
	
	/**
	 * Constructs new object based on the  representation of it in SSO system.
	 * 
	 * @param system reference to the SSO system. If it is MSMS that owns the 
	 * object, it can be <i>null</i>.
	 * @param msmsObject S-Hub infrastructure object (SSO or MSMS)
	 */
	public AbstractResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);
	}
	
	@Override
    public String toJSON() {
    	return super.toJSON(true);
    }
	@Override
	public String getRootPath() {
		String root = WebContextHolder.getRootURL(context);
		// Falls back to "/xiv" when no root URL can be derived from the context.
		return root == null ? "/xiv" : root;
	}
	
	/**
	 * Returns value for specified property in the state of managed object.
	 * @param propertyName property name.
	 * @return value or null.
	 */
	public String getPropertyValue(String propertyName) {
		return state.get(propertyName);
	}
	
	/**
	 * Sets HTTP context of the request.
	 * 
	 * @param context reference to HTTP context.
	 */
	public void setContext(HttpContext context) {
		// Replaces the context taken from WebContextHolder at construction; getRootPath and
		// getAPIVersion read whichever context is current.
		this.context = context;
	}
	
	/**
	 * Returns HTTP context of the current request.
	 * 
	 * @return reference to the HTTP context..
	 */
	public HttpContext getContext() {
		return context;
	}

	/**
	 * Null property values are rendered as an empty string instead of null.
	 */
	@Override
	protected String processNullValueOfProperty(String propertyName) {
		return EMPTY_STRING;
	}
	
	public String getAPIVersion() {
		return WebContextHolder.getVersion(context);
	}
	
	/**
	 * Builds a flat JSON object from state. Custom keys are left to customSerialization, and
	 * entries with null values are skipped.
	 */
	public String toJSONAsList() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		for (String key: state.keySet()){
			String value = state.get(key);
			if (!serializationConfig.isCustom(key) && value != null) {
				if (serializationConfig.isList(key)) {
					String sList = serializeList(key, value, serializationConfig);
					sb.append(sList);
				}
				else {
					// Every entry ends with a comma; the last one is either removed below or
					// followed by the custom part.
					sb.append(String.format("\"%s\":\"%s\",", key, value));
				}
			}
		}
		
		// Custom output follows the last comma, so it must hold the closing members with no
		// trailing comma. Without it the last character is dropped, which requires every appended
		// entry, serializeList output included, to end with a comma.
		String custom = customSerialization();
		if (custom != null) {
			sb.append(custom);
		}
		else if (sb.length() > 1) {
			sb = sb.deleteCharAt(sb.length()-1);
		}
		
		sb.append("}");		
		return sb.toString();
	}
	
	
	/**
	 * Checks if the given list of system identifier contains the identifier
	 *  for a given system name. The check is case sensitive.
	 * @param identifiersList list of identifier
	 * @param systemName the name of the system
	 * @return <tt>true</tt> if the given list of system identifier contains
	 * the identifier for a given system name.
	 */
	public static boolean containsIdentifier(List<SystemIdentifier> identifiersList,
			String systemName) {
		// Exact, case-sensitive name match that stops at the first hit; an empty list gives false.
		for (int i = 0; i < identifiersList.size(); i++) {
			if (identifiersList.get(i).getName().equals(systemName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first managed system visible to the user whose IP list contains the address
	 * exactly, or null if none does. Each lookup fetches the full list remotely, and a
	 * RemoteException becomes an internal server error response.
	 */
	public static SystemIdentifier getSystemIdentifierByMachineAddress(String machineAddress,
			IUserAuthData userAuthData, HttpContext context) {
		try {
			Collection<SystemIdentifier> managedSystemsList = MsmsConnector.getSysManager()
					.getAllManagedSystems(userAuthData);
			for (SystemIdentifier system : managedSystemsList) {
				String[] ips = system.getMachineIps();
				for (String ip : ips) {
					if (ip.equals(machineAddress)) {
						return system;
					}
				}				
			}
			
		} catch (RemoteException re) {
			log.error("Error retrieval of managed system", re);
			throw new RESTfulWebException(ResponseJSON.internalServerError(context));
		}
		
		return null;
	}
	
	/**
	 * Same lookup by exact system name; the first match wins, and the result is null if none
	 * matches.
	 */
	public static SystemIdentifier getSystemIdentifierByMachineName(String machineName,
			IUserAuthData userAuthData, HttpContext context) {

		try {
			Collection<SystemIdentifier> managedSystemsList = MsmsConnector.getSysManager()
					.getAllManagedSystems(userAuthData);
			for (SystemIdentifier system : managedSystemsList) {
				String name = system.getName();
				if (name.equals(machineName)) {
					return system;
				}
			}
			
		} catch (RemoteException re) {
			log.error("Error retrieval of managed system", re);
			throw new RESTfulWebException(ResponseJSON.internalServerError(context));
		}
		
		return null;
	}

	/**
	 * Same lookup by machine id; systemId must not be null.
	 */
	public static SystemIdentifier getSystemIdentifierBySystemId(String systemId,
			IUserAuthData userAuthData, HttpContext context) {

		try {
			Collection<SystemIdentifier> managedSystemsList = MsmsConnector.getSysManager()
					.getAllManagedSystems(userAuthData);
			for (SystemIdentifier system : managedSystemsList) {
				String id = system.getMachineId();
				if (systemId.equals(id)) {
					return system;
				}
			}
			
		} catch (RemoteException re) {
			log.error("Error retrieval of managed system", re);
			throw new RESTfulWebException(ResponseJSON.internalServerError(context));
		}
		
		return null;
	}
		
	/**
	 * Builds a new UserAuthData with the same username, password, token and access code, so
	 * setting the copy's fields leaves the original object unchanged.
	 */
	protected static IUserAuthData cloneUserAuthData(IUserAuthData userAuthData) {

		IUserAuthData theUserData = new UserAuthData(
				userAuthData.getUsername(), userAuthData.getPassword());
		theUserData.setToken(userAuthData.getToken());
		theUserData.setAccessCode(userAuthData.getAccessCode());

		return theUserData;
	}

	/**
	 * Returns true if this system identifier actually is corresponding to a managed system. 
	 *
	 * @return true if the SystemIdentifier points to managed, not problematic Systems;
	 */
	public static boolean isStatusOK(SystemIdentifier systemIdentifier) {
		
		// Only the six listed statuses count as not OK; any other status returns true.
		Status.SystemStatus status = Status.SystemStatus.getStatus(systemIdentifier);
		switch (status) {
		case SUSPENDED:
		case DISCONNECTED:
		case REQUEST_FAILED:
		case NOT_MANAGED:
		case ROBOT_AUTHENTICATION_FAILED:
		case UNAUTHORIZED:
			return false;
		}
		return true;	
	}
}
