/*
 * Helps MsmsMonitor load system configurations and run administrative commands. initSystemThreads
 * builds the configured systems from the systems file into the manager's configuration list, then
 * registers each one with a SystemsManager without starting it. doPassThrough turns an
 * AdminCommand's action and parameter maps into a command line plus options, then runs it on the
 * command's own socket through the private runAdminCommand.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.XIVProperties;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.ResponseHandler;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class SystemUtils {

	private MsmsMonitor monitor;
	
	Map<String, SystemState> mapSystemStates;
	
	public SystemUtils(MsmsMonitor mon){
		this.monitor = mon;		
	}

	public SystemState getSystem(String machineId) {
		return monitor.getSystem(machineId);
	}
	
	public void waitForChangesGet(String systemName) throws InterruptedException {
    	monitor.waitForChangesGet(systemName);
    }

    public void initSystemThreads(SystemsManager systemsManager,ISystemStateChangeListener l) {
        // Wraps the System.err in place at entry in a new PrintStream, which is set back as
        // System.err once the systems are added.
        PrintStream ps = new PrintStream(System.err);
        if (MsmsMonitor.log.isDebugEnabled()) { 
        	MsmsMonitor.log.debug("1. Going to start " + monitor.getManagerInstance().getSysConfs().size() + 
        			" systems thread");
        }
        // The systems file name must be set before buildSystems, which reads it back through
        // getSystemFile.
        monitor.getManagerInstance().setSystemFile("xiv-systems");
        XIVProperties.getInstance();
		XIVProperties.buildSystems(XIVProperties.getInstance().getSystemsPath(),
		        monitor.getManagerInstance().getSystemFile(),
				monitor.getManagerInstance().getSysConfs());

        if (MsmsMonitor.log.isDebugEnabled()) { 
        	MsmsMonitor.log.debug("2. Going to start " + monitor.getManagerInstance().getSysConfs().size() + 
        			" systems thread");
        }

        monitor.getManagerInstance().getSysConfs().size();
        addButDontStart(systemsManager,l);

        System.setErr(ps);

    }
    
   /**
    * Adds every configuration held by the given SystemsManager; a failing system is logged and
    * skipped, so one bad configuration does not stop the rest from being added.
    */
   private void addButDontStart(SystemsManager systemsManager,ISystemStateChangeListener l)
    {
        for (SystemConfigurationState sys:systemsManager.getSysConfs())
        {
        	try {
				systemsManager.addSystem(sys, l);
			} 
        	catch (MsmsException e) {
				MsmsMonitor.log.error("Failed to add system", e);
			}
        }
    }
   
   public Object runAdminCommand(MsmsMonitor.AdminCommand cmd, String command, String userName, String userPassword,
		   boolean isCompress, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException{
	   // Fixed defaults for this entry point: password required, not for top, no remote target,
	   // timeout 0.
	   return runAdminCommand(cmd, command, true, userName, userPassword, false, null, isCompress, responseHandler, 0);
   }

   private Object runAdminCommand(MsmsMonitor.AdminCommand cmd, String command, boolean runWithPassword, String userName, String userPassword,
   		boolean isForTop, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler,
		   						  int commandTimeout) throws MsmsException {
	   SocketSessionCmds socketSessionCmds = getCmdSocket(cmd);

       try {
           Object response = socketSessionCmds.runAdminCommand(command, runWithPassword, userName, userPassword, isForTop,
                   remoteTarget, isCompress, responseHandler, commandTimeout);
           // A null response is still returned to the caller, but it does not mark the command as
           // having succeeded on this socket.
           if (response != null) {
               cmd.markSuccessfulCommand(socketSessionCmds);
           }
           return response;
       } catch (UnrecoverableNetworkProblemException unpe) {
    	   // The monitor is notified first, and then the wrapped MsmsException is rethrown, so
    	   // this failure reaches callers as an MsmsException.
    	   monitor.fireUnrecoverableError(unpe);
           throw unpe.getMsmsException();
       }
   }
   
   private SocketSessionCmds getCmdSocket(MsmsMonitor.AdminCommand cmd) throws MsmsException {
       
	   return cmd.getSocket();
   }
   
   public Object doPassThrough(MsmsMonitor.AdminCommand commandParams, boolean isCompress,
		   ResponseHandler<ResponseErrors> responseHandler) throws MsmsException {
		
	   String command = commandParams.action;
	   boolean runWithPassword = true;

       String userPassword = "";
       String userName="";
       boolean isForTop = false;
       String remoteTarget = null;
       String systemParams = "";

       // Each system parameter is appended as " key=value" in the map's iteration order; for
       // example, action vol_list with {pool=p1} becomes "vol_list pool=p1".
       if (commandParams.mapSystemParams != null)
       {
           Iterator<Map.Entry<String, String>> iterSystemParams = commandParams.mapSystemParams.entrySet().iterator();
           while (iterSystemParams.hasNext()) {
               Map.Entry<String, String> entry = iterSystemParams.next();
               systemParams += " "+entry.getKey()+"="+entry.getValue();
           }
           command += systemParams; 
       }
       
       // mapMsmsParams is read without a null check, so it must be present. Each missing key keeps
       // its default: empty user name and password, isForTop false, and no remote target.
       if (commandParams.mapMsmsParams.containsKey("_user_password"))
           userPassword = commandParams.mapMsmsParams.get("_user_password");

       if (commandParams.mapMsmsParams.containsKey("_username"))
           userName = commandParams.mapMsmsParams.get("_username");
       
       // Boolean.valueOf yields true only for "true" in any letter case; any other text, including
       // null, gives false.
       if (commandParams.mapMsmsParams.containsKey("isForTop"))
           isForTop = Boolean.valueOf(commandParams.mapMsmsParams.get("isForTop"));

       if (commandParams.mapMsmsParams.containsKey("remote_target"))
           remoteTarget = commandParams.mapMsmsParams.get("remote_target");

       int commandTimeout = 0;
       if (commandParams.mapMsmsParams.containsKey("timeout")) {
    	   String timeoutString = commandParams.mapMsmsParams.get("timeout");
    	   if (null != timeoutString) {
    		   // A timeout that does not parse, such as "abc", leaves commandTimeout at 0, the
    		   // same as when the key is absent.
    		   try {
    			   commandTimeout = Integer.parseInt(timeoutString);
    		   } catch (Exception e) {
    			   // nothing to do, use default
    		   }
    	   }
       }

       Object responseDoc =null;
       
       responseDoc = runAdminCommand(commandParams,command, runWithPassword, userName, userPassword, isForTop,
   		remoteTarget, isCompress, responseHandler, commandTimeout);
       
       return responseDoc;
   }

}
