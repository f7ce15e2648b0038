/*
 * Sends one pass-through action to a managed machine through MsmsMonitor and returns the reply as
 * a MishmashMapResponse. performPassthrough fills a ManagedMachineAdminCommand, picks SAX or JDOM
 * parsing from the monitor setting, and sends the command with the username and password read from
 * msmsParams. When the machine's state has compression enabled, the compress status is applied to
 * the response. Unless the request is marked as a query, it then waits for that machine to update.
 * A failed SAX handler init or an MsmsException from the send yields a CONNECTION_ERROR response
 * instead of an exception.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class PassThroughCommand {
	final static Logger log = Logger
			.getLogger(PassThroughCommand.class);
	
	/**
	 * Only an _is_query value equal to true, in any case, counts; a missing key or any other value
	 * makes the command an update, which later waits for a refresh.
	 */
	private static boolean isQuery(Map<String, String> msmsParams) {
		String query = msmsParams.get("_is_query");
		return (query!=null && query.equalsIgnoreCase("true"));
	}

	/**
	 * Credentials come from the same msmsParams map as the control flags, under _username and
	 * _user_password; a missing key gives null.
	 */
	private static String getUserName(Map<String, String> formParams) {
		return formParams.get("_username");
	}
	
    private static String getPassword(Map<String, String> formParams) {
		return formParams.get("_user_password");
	}
    
	

	public static MishmashMapResponse performPassthrough(String machineId, String action, Map<String, String> systemParams,
			Map<String, String> msmsParams, MsmsMonitor msmsMonitor) throws MsmsException {
		
      boolean isSAXImplementation = !msmsMonitor.isUseJDOMToParseXMLs();

      {
          MsmsMonitor.ManagedMachineAdminCommand commandParams = msmsMonitor.new ManagedMachineAdminCommand();
          commandParams.machineName = machineId;
          commandParams.action = action;
          commandParams.passThrough = true;
          commandParams.mapSystemParams = systemParams;
          commandParams.mapMsmsParams = msmsParams;
          // Presence alone counts: any value, even an empty one, marks the target as remote.
          boolean isRemoteTarget = (msmsParams.get("remote_target") != null);
          SystemState system = commandParams.getSystemState();
          MishmashMapResponse response = null;
          MishmashMapResponseSAXHandler h = null;
          // Without a SystemState, compression is off, which also skips handleCompressStatus
          // below.
          boolean isCompress = (system != null) ? system.isCompressEnabled() : false;
          if (isSAXImplementation) {
		        h = new MishmashMapResponseSAXHandler(isRemoteTarget, isCompress);
	          if(!h.init()) {
			         return createDefaultErrorResponse();
	          }
	          // In SAX mode this handler-owned response is the one returned, and the value
	          // returned by doPassThrough is ignored.
	          response = h.getMishmashResponse();
          }
          Object responseObject;
          try {
	           responseObject = msmsMonitor.doPassThrough(commandParams, getUserName(msmsParams), getPassword(msmsParams), isCompress, h);
          } catch (MsmsException msmse) {
	           log.error(
			            "recieved null response from communication framework, for machine |"
					               + machineId + "| with action |" + action
					               + "|", msmse);
	           return createDefaultErrorResponse();
          }
          if (!isSAXImplementation) {
	           response = new MishmashMapResponse();
	           // In JDOM mode the send result is cast to Document, so any other type throws
	           // ClassCastException.
	           response.setContent((Document) responseObject);
          }
          if (isCompress) {
	           CompressionUtils.handleCompressStatus(system, response);
          }
          if (!isQuery(msmsParams)){
	          try 
	          { 
                  log.info("Received passthrough command with forced update flag");
                 // An interruption is only logged, and the response is returned either way.
                 msmsMonitor.getManagerInstance().waitForSystemUpdate(true, new String[]{commandParams.machineName});
	          } 
	          catch (InterruptedException e) 
	          { 
	           	log.error("Failed to update msms",e);
	          }
          }
          return response;

      }
	}
	
	private static MishmashMapResponse createDefaultErrorResponse () {
		// Builds a fresh error response with status CONNECTION_ERROR and code 1, used for both
		// handler-init and send failures.
		MishmashMapResponse  msmsResponse = new MishmashMapResponse ();
		msmsResponse.addStatusContent("CONNECTION_ERROR", 1,
				"Failed to communicate with the system");
		return msmsResponse;
	}

}
