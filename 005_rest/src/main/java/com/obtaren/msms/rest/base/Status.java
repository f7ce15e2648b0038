/*
 * Builds the status object that REST responses carry: an HTTP transport status paired with an
 * application-level server code and message, plus a list of systems that failed. Static factories
 * pick the code combination for each failure case, and per-system codes come from
 * SystemStatus.getStatus, which reads a SystemIdentifier's connection, robot-auth and user-auth
 * state. toJSON renders {"server":{"status","message"},"failed_systems":[...]}. The failed list is
 * taken from a precomputed JSON string in failedAsJSON when one is set, and is otherwise built
 * from the failedSystems collection. Two factories hand out one cached shared instance rather than
 * a new object.
 */
package com.obtaren.msms.rest.base;

import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.rest.common.configuration.converters.JSONEscFormater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Response;

public class Status implements JSONSerializable {

    private static final JSONEscFormater JSON_ESCAPER = new JSONEscFormater();

    /**
     * Application-level codes sent as "status" in the "server" object; the message is the default
     * text used when no explicit message is given.
     */
    public static enum ServerStatus {

		OK					(0, "OK"),
		ROBOT_AUTH_FAILED	(1, "Robot authentication failed"),
		UNAUTHORIZED		(2, "Unauthorized"),
		NO_SYSTEMS_CONNECTED(3, "No systems are connected"),
		RESOURCE_NOT_FOUND	(4, "Resource not found."),
		REQUEST_FAILED		(5, "Request failed"),
		INVALID_REQUEST		(6, "Invalid request."),
		NO_SYSTEMS_CONFIGURED(8, "No managed systems are configured"),
		INTERNAL_ERROR(9, "Server internal error");

		private int code = 0;
		private String message = null;

		private ServerStatus (int code, String message) {
			this.code 		= code;
			this.message 	= message;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}
    }

    /**
     * Per-system codes sent in each failed_systems entry; getStatus derives OK, SUSPENDED,
     * DISCONNECTED, ROBOT_AUTHENTICATION_FAILED or UNAUTHORIZED, while NOT_MANAGED and
     * REQUEST_FAILED are only set directly by the factories.
     */
    public static enum SystemStatus {

		OK						(0, "OK"),
		ROBOT_AUTHENTICATION_FAILED	(1, "Robot user authentication failed"),
		UNAUTHORIZED			(2, "Unauthorized"),
		DISCONNECTED			(3, "System is disconnected"),
		NOT_MANAGED				(4, "The system is not managed by the server"),
		REQUEST_FAILED			(5, "Request failed"),
		SUSPENDED               (6, "System is suspended");

		private int code = 0;
		private String message = "";

		private SystemStatus (int code, String message) {
			this.code 		= code;
			this.message 	= message;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}

		public String getCodeAsString() {
			return Integer.toString(code);
		}

		/**
		 * Checks run in a fixed order, so a disconnected system reports DISCONNECTED or SUSPENDED
		 * even if its authentication also failed, and UNAUTHORIZED is reported only for a
		 * connected, robot-authenticated system.
		 */
		public static SystemStatus getStatus(SystemIdentifier system) {
			if (!system.isConnected()) {
                String status = null;
                // A disconnected system counts as suspended only when its status string equals
                // "Suspended" exactly; a null or any other string gives DISCONNECTED.
                if (((status = system.getStatus()) != null) && Status.SUSPENDED.equals(status)) {
                    return SystemStatus.SUSPENDED;
                } else {
                    return SystemStatus.DISCONNECTED;
                }				
			}
			if (!system.isRobotAuthenticated()) {
				return ROBOT_AUTHENTICATION_FAILED;
			}
			if (!system.isAuthorizedForUser()) {
				return UNAUTHORIZED;
			}
			return OK;
		}
    }

    /**
     * Compared case-sensitively against SystemIdentifier.getStatus() to detect suspension.
     */
    private static final String SUSPENDED = "Suspended";
	private Response.Status transportStatus 		 = Response.Status.OK;
	private ServerStatus serverStatus 				 = ServerStatus.OK;
	/**
	 * Used to build failed_systems only when failedAsJSON is null; a null collection renders as an
	 * empty array.
	 */
	private Collection<SystemIdentifier> failedSystems  = null;
	/**
	 * Prebuilt JSON array that overrides failedSystems when set; filled by systemNotFound and the
	 * requestFailed factories.
	 */
	private String failedAsJSON	 					 = null;
	private String statusMessage 					 = null;	//a null message passed to the constructor falls back to serverStatus.message

	/**
	 * transportStatus becomes the HTTP status, serverStatus supplies the code, and failedSystems
	 * may be null.
	 */
	public Status (Response.Status transportStatus,
    		ServerStatus serverStatus,
    		String statusMessage,
    		Collection<SystemIdentifier> failedSystems) {

		this.transportStatus = transportStatus;
		this.serverStatus  	 = serverStatus;
		this.statusMessage 	 = statusMessage == null ? serverStatus.message : statusMessage;
		this.failedSystems 	 = failedSystems;
	}

    public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Convenience form that always takes the default message of serverStatus.
	 */
	private Status (Response.Status transportStatus,
							  		  ServerStatus serverStatus,
							  		  Collection<SystemIdentifier> failedSystems) {
		this(transportStatus, serverStatus, null, failedSystems);
    }

	public static Status ok(Collection<SystemIdentifier> failedSystems) {
		return new Status(Response.Status.OK, ServerStatus.OK, failedSystems);
    }



	/**
	 * Lazily created once and then returned by every call to internalServerError(), so all callers
	 * share one instance.
	 */
	private static Status internalServerErrorStatus = null;

	public static Status internalServerError () {
		if (internalServerErrorStatus == null) {
			internalServerErrorStatus = internalServerError(null);
		}
		return internalServerErrorStatus;
    }

	public static Status internalServerError (Collection<SystemIdentifier> failedSystems) {
		return new Status(Response.Status.INTERNAL_SERVER_ERROR, ServerStatus.INTERNAL_ERROR, failedSystems);
    }

	/**
	 * failedSystems must be non-null because its iterator is taken directly. If every system has
	 * the same derived status, that status picks the result: all ROBOT_AUTHENTICATION_FAILED gives
	 * 500 with ROBOT_AUTH_FAILED, all UNAUTHORIZED gives 401 with UNAUTHORIZED. Mixed statuses,
	 * such as UNAUTHORIZED then DISCONNECTED, reset theStatus to null and fall through to 500 with
	 * NO_SYSTEMS_CONNECTED, as does an empty collection.
	 */
	public static Status noSystemsConnected(Collection<SystemIdentifier> failedSystems) {
		SystemStatus status 					= null;
		SystemStatus theStatus 					= null;
		Iterator<SystemIdentifier> iterator 	= failedSystems.iterator();
		
		// Stops at the first system whose status differs from the first one, since one mismatch
		// already rules out a common status.
		while (iterator.hasNext()) {
			status = SystemStatus.getStatus(iterator.next());
			if (theStatus == null) {
				theStatus = status;
			} else if (theStatus != status) {
				theStatus = null;
				break;
			}
		}
		
		// Only the two auth-failure statuses get their own result; a common DISCONNECTED,
		// SUSPENDED or OK status uses the default below.
		if (theStatus != null) {
			switch (theStatus){
				case ROBOT_AUTHENTICATION_FAILED : {
					return new Status(Response.Status.INTERNAL_SERVER_ERROR, ServerStatus.ROBOT_AUTH_FAILED, failedSystems);
				}
				case UNAUTHORIZED : {
					return new Status(Response.Status.UNAUTHORIZED, ServerStatus.UNAUTHORIZED, failedSystems);
				}
			}
		}
        // default
		return new Status(Response.Status.INTERNAL_SERVER_ERROR, ServerStatus.NO_SYSTEMS_CONNECTED, failedSystems);
    }

	/**
	 * Cached the same way as internalServerErrorStatus, with no failed systems.
	 */
	private static Status noSystemsConfiguredStatus = null;
	private static final String INVALID_REQ = "Invalid request. ";
	private static final String UPDATE_FAILED = "Update request failed. ";

    public static Status noSystemsConfigured() {
		if (noSystemsConfiguredStatus == null) {
			noSystemsConfiguredStatus = 
		    		new Status(Response.Status.INTERNAL_SERVER_ERROR, ServerStatus.NO_SYSTEMS_CONFIGURED, null);
		}
		return noSystemsConfiguredStatus;
    }

    /**
     * Responds 404 and lists the named system as NOT_MANAGED with that status's default message,
     * for example {"name":"sys1","status":"4","message":"The system is not managed by the
     * server"}.
     */
    public static Status systemNotFound(String systemName) {
        String msg = "The system " + systemName + " was not found";
    	Status status = new Status(Response.Status.NOT_FOUND,
									ServerStatus.RESOURCE_NOT_FOUND,
									msg,
									null);
		status.failedAsJSON = failedSystemToJSON(systemName, SystemStatus.NOT_MANAGED);
		return status;
	 }

	/**
	 * A null reason leaves the message null, so the constructor falls back to "Invalid request.";
	 * otherwise the prefix is added, for example "Invalid request. missing id".
	 */
	public static Status invalidRequest(String reason) {
		String msg = reason == null ? null : INVALID_REQ + reason;
    	Status status = new Status(Response.Status.BAD_REQUEST,
									ServerStatus.INVALID_REQUEST,
									msg,
									null);
		return status;
	 }

    /**
     * The type name is uppercased here and again in the private overload, so "iSCSI_port" becomes
     * "ISCSI_PORT was not found".
     */
    public static Status resourceNotFound(SingleObjectTypeRequest request,
    									  Collection<SystemIdentifier> failedSystems) {
    	String objectType = getRequestTypeDescriptiveName(request).toUpperCase();
        return resourceNotFound(objectType, failedSystems);
    }

    public static Status resourceNotFound(DbObjectTypeEnum objType,
			  							  Collection<SystemIdentifier> failedSystems) {
    	String objectType = objType.getDescriptiveName().toUpperCase();
        return resourceNotFound(objectType, failedSystems);
    }

    private static Status resourceNotFound(String objType,
										   Collection<SystemIdentifier> failedSystems) {
		String msg = objType.toUpperCase() + " was not found";
		Status status = new Status(Response.Status.NOT_FOUND,
				ServerStatus.RESOURCE_NOT_FOUND,
				msg,
				failedSystems);
		return status;
    }

    /**
     * Replaces the names of a few object types with fixed display names; every other type uses the
     * request's own descriptive name.
     */
    private static String getRequestTypeDescriptiveName(SingleObjectTypeRequest request) {
    	switch (request.getObjectType()) {
	    	case IPINTERFACE 			: return "iSCSI_port";
	    	case SNAPSHOT    			: return "SNAPSHOT";
	    	case X_3WAY_MIRRORING		:
	    	case X_3WAY_MIRRORING_MULTI	: return "Three Way Mirror";
	    	case CS_CONS_GROUP			: return "X-Consistency group";
			default: 
				break;
    	}
    	return request.getRequestTypeDescriptiveName();
    }

    /**
     * The HTTP code depends on the system's derived status: both auth failures give 401, while
     * DISCONNECTED and SUSPENDED give 500 with NO_SYSTEMS_CONNECTED.
     */
    public static Status systemIsInaccessible(SystemIdentifier inaccessibleSystem) {
    	Status status = null;
    	SystemStatus systemStatus = SystemStatus.getStatus(inaccessibleSystem);

    	ArrayList<SystemIdentifier> inaccessibleSystems = new ArrayList<SystemIdentifier>(1);
    	inaccessibleSystems.add(inaccessibleSystem);
    	
    	// Statuses with no case here, such as OK for a connected, authenticated and authorized
    	// system, leave status null and null is returned.
    	switch (systemStatus) {
    	
	    	case ROBOT_AUTHENTICATION_FAILED : {
	        	status = new Status(Response.Status.UNAUTHORIZED, 
	        							ServerStatus.ROBOT_AUTH_FAILED,
	        								inaccessibleSystems);
	        	break;
	    	}
	    	case UNAUTHORIZED : {
	        	status = new Status(Response.Status.UNAUTHORIZED,
	        							ServerStatus.UNAUTHORIZED,
	        								inaccessibleSystems);
	        	break;
	    	}
	    	case DISCONNECTED :
			case SUSPENDED :{
	        	status = new Status(Response.Status.INTERNAL_SERVER_ERROR,
	            							ServerStatus.NO_SYSTEMS_CONNECTED,
	            								inaccessibleSystems);
	        	break;
	    	}
    	}
    	return status;
	}

	public static Status notAuthorized(String reason) {
        Status status = new Status(Response.Status.UNAUTHORIZED,
                ServerStatus.UNAUTHORIZED,
                reason,
                null);
        return status;
    }

	public static Status updateFailed(String reason) {
        return updateFailed(reason, false);
	 }

	/**
	 * With noPrefix false the reason is prefixed with "Update request failed. "; with true it is
	 * used unchanged as the message.
	 */
	public static Status updateFailed(String reason, boolean noPrefix) {
        String msg = !noPrefix ? UPDATE_FAILED + reason : reason;
    	Status status = new Status(Response.Status.INTERNAL_SERVER_ERROR,
									ServerStatus.REQUEST_FAILED,
									msg,
									null);
		return status;
	 }

	public static Status updateFailed(String reason, Collection<SystemIdentifier> failed) {
		String msg = UPDATE_FAILED + reason;
    	Status status = new Status(Response.Status.INTERNAL_SERVER_ERROR,
									ServerStatus.REQUEST_FAILED,
									msg,
									failed);
		return status;
	 }

	/**
	 * Builds the reason from the response's status text and error code, which
	 * requestFailed(String, String) then prefixes with "Request Failed. ".
	 */
	public static Status requestFailed(String machineName, MishmashMapResponse response) {
		String message = "Message: " + response.getStatusStr() + ". Error code: " + response.getErrorCode();
		return requestFailed(machineName, message);
	}

	/**
	 * The top-level message stays at the REQUEST_FAILED default, and the detailed message goes
	 * only into the single failed_systems entry for machineName.
	 */
	public static Status requestFailed(String machineName, String message) {
		Status status = new Status(Response.Status.INTERNAL_SERVER_ERROR,
				ServerStatus.REQUEST_FAILED, null, null);
    	String msg = "Request Failed. " + message;
		status.failedAsJSON = failedSystemToJSON(machineName, SystemStatus.REQUEST_FAILED, msg);
		return status;
	}

	/**
	 * Each map entry is a system name and its failure message. Each entry's one-element array
	 * "[{...}]" is stripped of its brackets and joined with commas, so two entries give
	 * "[{a},{b}]" and an empty map gives "[]".
	 */
	public static Status requestFailed(Map<String, String> fails) {
		Status status = new Status(Response.Status.INTERNAL_SERVER_ERROR,
				ServerStatus.REQUEST_FAILED, null, null);
		StringBuffer sb = new StringBuffer("[");
		String line;
		for (Map.Entry<String, String> element : fails.entrySet()) {
			line = failedSystemToJSON(element.getKey(), SystemStatus.REQUEST_FAILED, element.getValue());
			// Removes the leading '[' and then the trailing ']' that failedSystemToJSON wraps
			// around the object.
			line = line.substring(1);
			line = line.substring(0, line.length() - 1);
			sb.append(line);
			sb.append(",");
		}
		// drop the trailing comma, but keep the opening bracket
		if (sb.length() > 1) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		status.failedAsJSON = sb.toString();
		return status;
	}

    public static Status updateUnauthorized(String reason) {
        Status status = new Status(Response.Status.UNAUTHORIZED,
                ServerStatus.UNAUTHORIZED,
                reason,
                null);
    	return status;
    }

    public boolean isOK() {
    	return serverStatus == ServerStatus.OK;
    }

    public int getServerStatusCode() {
    	return serverStatus.code;
    }

    public String getServerStatusMessage() {
    	return statusMessage;
    }

    public Response.Status getTransportStatus() {
		return transportStatus;
	}

    public ServerStatus getServerStatus() {
		return serverStatus;
	}

    /**
     * Returns the same string that toJSON puts in failed_systems, for subclasses.
     */
    protected String getFailedSystemsAsJson() {
		if (failedAsJSON != null) {
			return failedAsJSON;
		}
		return failedSystemsToJSON();
    }

    protected void setFailedSystemsAsJson(String failedAsJson) {
		this.failedAsJSON = failedAsJson;
	}

    
	@Override
	public String toJSON() {
		// Both parts are inserted raw, so serverStatusToJSON and failedSystemsToJSON must return
		// valid JSON fragments.
		return String.format("{\"server\":%s,\"failed_systems\":%s}", 
							serverStatusToJSON(), 
							failedSystemsToJSON());
	}

    private String serverStatusToJSON() {
    	// The numeric code is written as a quoted string, for example "status":"5", and the
    	// message is escaped for JSON.
    	return String.format("{\"status\":\"%s\",\"message\":\"%s\"}", Integer.toString(serverStatus.code), JSON_ESCAPER.evaluate(statusMessage));
    }

    /**
     * Entries are joined with a comma only before the second and later ones, so one system gives
     * "[{...}]" and none gives "[]".
     */
    private String failedSystemsToJSON() {
    	if (failedAsJSON != null) {
    		return failedAsJSON;
    	}

    	StringBuffer result = new StringBuffer("[");
    	// A null collection yields "[]", while failedAsJSON, when set, was already returned above.
    	if (failedSystems == null) {
        	result.append(']');
    		return result.toString();
    	}
    	
    	Iterator<SystemIdentifier> failed 	= failedSystems.iterator();
    	SystemIdentifier      entry  		= null;
    	boolean first						= true;
    	while (failed.hasNext()) {
    		entry = failed.next();
    		if (first) {
    			first = !first;
    		} else {
            	result.append(',');
    		}
    		result.append(systemToJSON(entry));
    	}
    	result.append(']');
    	return result.toString();
    }

    /**
     * Wraps one system object in an array so it can stand as the whole failed_systems value.
     */
    private static String failedSystemToJSON(String systemName, SystemStatus status, String reason) {
    	return String.format("[%s]", systemToJSON(systemName, status, reason));
    }

    private static String failedSystemToJSON(String systemName, SystemStatus status) {
    	return String.format("[%s]", systemToJSON(systemName, status, null));
    }

    /**
     * A null reason falls back to the status's default message; name and message are escaped,
     * while the code is a plain digit string.
     */
    private static String systemToJSON(String systemName, SystemStatus status, String reason) {
    	String message = reason == null ? status.getMessage() : reason;
    	return String.format("{\"name\":\"%s\",\"status\":\"%s\",\"message\":\"%s\"}", 
    							JSON_ESCAPER.evaluate(systemName), status.getCodeAsString(), JSON_ESCAPER.evaluate(message));
    }

    private static String systemToJSON(SystemIdentifier system) {
    	// The first machine IP serves as the system's name, so the system must report at least one
    	// IP.
    	return systemToJSON(system.getMachineIps()[0], SystemStatus.getStatus(system), null);
    }
}
