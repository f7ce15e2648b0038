package com.obtaren.msms.audit;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.IUserCredentialsProvider;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Audit events provider
 */
public enum Audit {
	/**
	 * Add new machine to the machine list
	 */
	ADD_MACHINE(1, "Add system %s to the inventory"),
	/**
	 * Modify machine ip
	 */
	MODIFY_MACHINE(2, "Modify system %s address to %s"),
	/**
	 * Remove machine from the machine list
	 */
	REMOVE_MACHINE(3, "Remove system %s from the inventory"),
	/**
	 * Suspend monitoring for a machine
	 */
	SUSPEND_MACHINE(4, "Suspend monitoring system %s"),
	/**
	 * Suspend monitoring for all machines
	 */
	SUSPEND_ALL(5, "Suspend monitoring all systems"),
	/**
	 * Resume monitoring for a machine
	 */
	RESUME_MACHINE(6, "Resume monitoring system %s"),
	/**
	 * Resume monitoring for all machines
	 */
	RESUME_ALL(7, "Resume monitoring all systems"),
	/**
	 * Remove all machines from the machines list
	 */
	REMOVE_ALL(8, "Remove all systems from the inventory"),
	/**
	 * Change MSMS robot credentials
	 */
	SET_ROBOT_CRED(9,  "Robot user credentials change"),
	/**
	 * Invalidate auth.
	 */
	INVALIDATE_USER_AUTH(10, "Discover new system in the inventory"),
	/**
	 * Define a system machine account on a system
	 */
	ADD_SYSADMIN_USER(11, "Define system machine account on system %s"),
	/**
	 * Reauthenticate systems that are not authorized
	 */
	REAUTH_SYSTEMS(12, "Reauth not authorized systems"),
	/**
	 * Update a system machine account on a system
	 */
	UPDATE_SYSADMIN_USER(13, "Update system machine account on system %s"),

	/**
	 * Audit used to track certificate import.
	 */
	IMPORT_CERTIFICATES(14, "Import certificate with alias %s"),

	/**
	 * Audit used to track accept certificate event.
	 */
	ACCEPT_CERTIFICATE(15, "Accept %s certificate with alias %s"),

	/**
	 * Audit used to remove certificate event.
	 */
	REMOVE_CERTIFICATE(16, "Remove certificate with alias %s from %s store"),
	
	/**
	 * Audit used to update robot user domain name.
	 */
	ROBOT_DOMAIN_SET(17, "Robot user domain name change (domain = %s)"),

	/**
	 * Audit used to track capacity report generation event.
	 */
	GENERATE_CAPACITY_REPORTS(18, "Generated capacity data report"),

	/**
	 * System machine account set as super user on a system
	 */
	DESIGNATE_SYSADMIN_USER(19, "System machine account set as super-user on system %s"),
	
	/**
	 * Audit used to track licensing report generation event.
	 */
	GENERATE_LISENCING_REPORT(20, "Generated licensing report");

	private static final Logger log = Logger.getLogger(Audit.class);
	private static final Logger audit = Logger.getLogger("AuditLog");
	/**
	 * The id is the first field written by the format methods and is parsed back with parseInt, so
	 * ids must stay numeric and unique per event.
	 */
	private final int eventId;
	private final String eventMessage;
	
	/**
	 * This is read once at class load. A non-numeric setting makes initialisation of the whole
	 * enum fail.
	 */
	private static final int MAX_AUDIT_EVENTS_TO_RETRIEVE = Integer.parseInt(MSMSConf.getConf().getProperty("maxAuditEventsToRetrieve", "100"));
	
	/**
	 * @return the eventId
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * Init constructor
	 * @param eventId id of the event
	 * @param eventMessage message for audit event
	 */
	Audit(int eventId, String eventMessage) {
		this.eventId = eventId;
		this.eventMessage = eventMessage;
	}
	
	/**
	 * Audit event parameter can be array, so this routine can be used for logging it.
	 * It returns all the elements from the array: [element_1,element_2,...].
	 */
	public static String arrayToString(Object[] array) {
        // An empty array gives "[]", and {1, "a"} gives "[1,a]". A null array throws.
        StringBuilder sb = new StringBuilder("[");
        for(int index = 0; index < array.length; ++index) {
        	sb.append(array[index]);
        	if (index + 1 < array.length) {
        		sb.append(",");
        	}
        }
        sb.append("]");
        return sb.toString();
    }
	
	private String formatSuccessLog(String user, Object... parameters) {
        // Messages can include strings with %s inside and we don't want them to be interpreted at this stage
		String message;
		try {
			// Too few parameters for the %s slots throws here. The event is then logged as an
			// error and dropped instead of audited.
			message = String.format(eventMessage, parameters);
		} catch(Exception e) {
			log.error("Failed to format audit message", e);
			return null;
		}
		// This yields three '|' fields, while getLastEvents expects four, so the audit appender's
		// output must put exactly one field (the time) in front. A '|' inside user or message
		// changes the count, and the line is then skipped on reading.
		return String.format("%d|%s|%s", eventId, user, message);
	}

	private String formatErrorLog(String user, MsmsException.EXCEPTION_CODE errorCode, String errorMessage, Object... parameters) {
        // Messages can include strings with %s inside and we don't want them to be interpreted at this stage
		String message;
		try {
			message = String.format(eventMessage, parameters);
		} catch(Exception e) {
			log.error("Failed to format audit message", e);
			return null;
		}
		// The code is written by its enum name so that getLastEvents can rebuild it with valueOf.
		// This gives five fields, which become six with the time.
		return String.format("%d|%s|%s|%s|%s", eventId, user, message, errorCode, errorMessage);
	}
	
	/**
	 * Audit action that was finished successfully.
	 * 
	 * @param user user name
	 * @param parameters parameters to be inserted into event
	 */
	public void success(String user, Object... parameters) {
		String auditLog = formatSuccessLog(user, parameters);
		if(auditLog != null){
			audit.info(auditLog);
		}
	}		
	
	/**
	 * Audit action that was finished successfully.
	 * 
	 * @param credentials credentials of a user, null credentials are permitted
	 * @param parameters parameters to be inserted into event
	 */
	public void success(IUserCredentialsProvider credentials, Object... parameters) {
		// Null credentials are recorded as the literal user "null".
		String auditLog = formatSuccessLog(credentials == null ? "null" : credentials.getUsername(), parameters);
		if(auditLog != null){
			audit.info(auditLog);
		}
	}
	
	/**
	 * Audit action that was finished with a failure.
	 * 
	 * @param user user name
	 * @param errorCode error code
	 * @param errorMessage error message
	 * @param parameters parameters to be inserted into event
	 */
	public void failure(String user, MsmsException.EXCEPTION_CODE errorCode, String errorMessage, Object... parameters) {
		String auditLog = formatErrorLog(user, errorCode, errorMessage, parameters);
		if(auditLog != null){
			audit.info(auditLog);
		}
	}

	/**
	 * Audit action that was finished with a failure.
	 * 
	 * @param credentials credentials of a user, null credentials are permitted
	 * @param errorCode error code
	 * @param errorMessage error message
	 * @param parameters parameters to be inserted into event
	 */
	public void failure(IUserCredentialsProvider credentials, MsmsException.EXCEPTION_CODE errorCode, String errorMessage, Object... parameters) {
		String auditLog = formatErrorLog(credentials == null ? "null" : credentials.getUsername(), errorCode, errorMessage, parameters);
		if(auditLog != null){
			audit.info(auditLog);
		}
	}
	
	/**
	 * Retrieve last several audit events from auditing log.
	 * @param numOfEventsToRetrieve number of events to retrieve
	 */
	public static Collection<AuditEvent> getLastEvents(int numOfEventsToRetrieve) {
		// Requests are capped at the configured maximum. A negative count makes the ArrayList
		// constructor throw IllegalArgumentException.
		if (numOfEventsToRetrieve > MAX_AUDIT_EVENTS_TO_RETRIEVE) {
			numOfEventsToRetrieve = MAX_AUDIT_EVENTS_TO_RETRIEVE;
		}
    	Collection<AuditEvent> result = new ArrayList<AuditEvent>(numOfEventsToRetrieve);
    	String fileName = Audit.getAuditFile();
    	try {
    		BufferedReader reader = new BufferedReader(new FileReader(fileName));
    		try {
    			LinkedList<String> lastLines = new LinkedList<String>();
    			String line;
    			while ((line = reader.readLine()) != null) {
    				lastLines.add(line);
    				if (lastLines.size() > numOfEventsToRetrieve) {
    					lastLines.removeFirst();
    				}
    			}
    			for (String auditEvent : lastLines) {
    				String[] auditEventParts = auditEvent.split("\\|");
    				// Four fields form a success event (time, id, user, message), and six form a
    				// failure with code and error text. A non-numeric id or unknown code name
    				// throws out of this method, because only I/O errors are caught.
    				if(auditEventParts.length == 4) {
    					result.add(
    							new AuditEvent(auditEventParts[0], Integer.parseInt(auditEventParts[1]), 
    									auditEventParts[2], auditEventParts[3]));
    				} else if(auditEventParts.length == 6) {
    					result.add(
    							new AuditErrorEvent(auditEventParts[0], Integer.parseInt(auditEventParts[1]), 
    									auditEventParts[2], auditEventParts[3], 
    									MsmsException.EXCEPTION_CODE.valueOf(auditEventParts[4]), auditEventParts[5]));
    				} else {
    					log.warn("Failed to parse audit log event - " + auditEvent);
    				}
    			}
    		} finally {
    			if (reader != null) {
    				reader.close();
    			}
    		}
    	} catch (FileNotFoundException e) {
			// A missing file gives an empty collection, not an exception.
			log.error("Failed to open file " + fileName, e);
		} catch (IOException e) {
			log.error("Failed to read file " + fileName, e);
		}
    	return result;
    }
	
	/**
	 * Find the file with auditing information.
	 */
	public static String getAuditFile() {
		// This requires the "AuditLog" logger's first appender to be a FileAppender. It throws
		// NoSuchElementException with no appender and ClassCastException with another type.
		return ((FileAppender)Audit.audit.getAllAppenders().nextElement()).getFile();
	}
}
