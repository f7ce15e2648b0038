/*
 * One-shot scheduled task that authenticates a user for one authenticator by trying each system
 * that uses it until one gives a definite answer. It looks the user up through
 * AuthenticationCenter, does nothing when the user reports no authentication is needed, and,
 * unless canceled, reports the outcome with updateAuthentication and then doneAuthUser. A
 * per-system attempt sends the credentials through the static command object and maps the reply to
 * AUTHORIZED, NOT_AUTHORIZED, or null to move on. On success it also stores the user's category,
 * global-domain flag and domain ids as privileges in AuthenticationCenter.
 */
package com.obtaren.msms.auth;

import com.obtaren.core.cmds.GeneralCommandsSAX;
import com.obtaren.core.common.Constants;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.AdministratorCmd.CommandFailedException;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemsManager;
import com.obtaren.msms.auth.AuthenticationCenter.AuthInfo;
import com.obtaren.msms.auth.AuthenticationCenter.UserKey;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.engine.tasks.Task;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class UserAuthenticatorAuthTask extends Task{
	protected String authenticatorId;
	protected UserKey userId;
	protected String username;
	protected String password;
	protected SystemsManager systemManager = null;
	/**
	 * Set by cancelTask and checked at the start, before each system and in the finally block.
	 */
	protected boolean canceled = false;
	protected static AtomicInteger seqId = new AtomicInteger(1);
	protected String taskId = null;
	
	private static Logger logger = Logger.getLogger(UserAuthenticatorAuthTask.class);
	
	/**
	 * Static and package-visible, so every task sends its request through this one object.
	 */
	static AuthenticateUserCommand authCmd = new AuthenticateUserCommand();
	
	public UserAuthenticatorAuthTask(
			SystemsManager systemManager,
			String authenticatorId, 
			UserKey userId, 
			String username, 
			String password){
		super("{UserAuthenticatorAuthTask}");
		
		this.username = username;
		this.password = password;
		this.systemManager = systemManager;
		this.authenticatorId = authenticatorId;
		this.userId = userId;
		this.taskId = generateTaskId();
		
		logger.info("New task was created id:"+this.taskId + " authenticatorId:"+authenticatorId+" user:"+userId);
	}
	
	public String getTaskId(){
		return taskId;
	}
	
	/**
	 * Returns false when canceled or when the user or authenticator is gone, and true in every
	 * other case, including a failed authentication.
	 */
	@Override
	protected boolean doRun() {
		
		if (logger.isDebugEnabled()){
			logger.debug("Task is running. id:"+this.taskId);
		}
		if (canceled)
		{
			if (logger.isDebugEnabled())
				logger.debug("Task was canceled - exit.");
			
			return false;
		}
		
		AuthInfo authResult = null; 
		UserAuthentication user = AuthenticationCenter.instance().getUserAuthenticator(userId);
	
		if (user == null) {
			if (logger.isDebugEnabled())
				logger.debug("The user was not found - exit.");
			
			return false;
		}

		Authenticator authenticator = user.getAuthenticator(authenticatorId);
		
		if (authenticator == null) {
			if (logger.isDebugEnabled())
				logger.debug("The authenticator was not found. authenticatorId:"+authenticatorId);
			
			return false;
		}
		
		String systemUsed = null;
		boolean isSkipped = false;
		try {
		
			if (!user.isNeedToAuthenticate(authenticatorId)){
				logger.info("No need to authenticate - exit.");
				isSkipped = true;
				// Returning from inside try still runs the finally block; isSkipped keeps it from
				// reporting a result.
				return true;
			}
			
			for (String systemId: authenticator.getSystemsUsingThisAuthenticator()){
			
				if (canceled){
					if (logger.isDebugEnabled()){
						logger.debug("Task was canceled - exit.");
					}
					
					break;
				}
				
				systemUsed = systemId;
				// Null means try the next system; an authorized or not-authorized answer ends the
				// loop.
				authResult = authenticateWithSystem(systemId);
				
				if (authResult != null) {
					break;
				}
			}
			
		} finally {
			// If cancellation happens mid-loop, neither the result nor completion is reported.
			if (!canceled){
				if (!isSkipped){

					// Covers an empty system list, unusable systems and errors on all of them;
					// systemUsed is then the last system tried, or null if none was.
					if (authResult == null) {
							authResult = new AuthInfo(AuthData.AUTH_STATUS.FAILED_AUTHENTICATE, null, null);
					}
					
					user.updateAuthentication(taskId, authenticatorId, systemUsed, authResult.status, authResult.category, authResult.group);
				}

				// called whenever the task was not canceled, also when skipped
				user.doneAuthUser(taskId, authenticatorId);
			}
		}
		
		return true;
	}
	
	public void cancelTask(){
		canceled = true;
	}

	/**
	 * Ids come from one counter shared by all tasks, so they run AuthTask2, AuthTask3 and so on.
	 */
	protected String generateTaskId(){
		return ("AuthTask" + seqId.incrementAndGet());
	}
	
	protected boolean isStateCorrect(SystemState systemState){
	
		com.obtaren.core.state.MonitoringState.State state = systemState.getState();
		
		// Only systems that are not in error or in problem state are used
		return ((state != com.obtaren.core.state.MonitoringState.State.ERROR) && (state != com.obtaren.core.state.MonitoringState.State.PROBLEM));
	}
	
	/*
	 * errors code that indicate on not authenticated
	 */
	protected boolean isErrorIsNotAuthenticatedError(String error){
		return Constants.NOT_AUTH_CODES.contains(error);
	}
	
	protected AuthInfo authenticateWithSystem(String systemId){
	
		if (logger.isDebugEnabled()){
			logger.debug("try to authenticate user using system "+systemId);
		}
		
		SystemState systemState = this.systemManager.getSystem(systemId);
		
		if (systemState == null){
			if (logger.isDebugEnabled()){
				logger.debug("Failed to find the system - exit.");
			}
			
			return null;
		}

		if (!isStateCorrect(systemState)){
			if (logger.isDebugEnabled()){
				logger.debug("The state of this system is not correct - exit.");
			}
			
			return null;
		}
		
		try {
			
			// Read before the command so the comparison below sees the privileges stored before
			// this answer.
			UserOnSystemPrivileges currUserOnSystemPrivileges = AuthenticationCenter.instance().getUserPrivileges(username, systemState);
			
			logger.info("Authenticate user with a system. user:"+username+" system:"+systemState.getMachineId()+" authId:"+ authenticatorId);
			Map<String, String> result = authCmd.authenticate(systemState, username, password);
			
			if (result == null) {
				logger.error("Failed to authenticate - result is null. systemId:"+systemId);
				return null;
				
			} else {
				// An error code ends this attempt: codes listed in NOT_AUTH_CODES mean not
				// authorized, any other means try the next system.
				String error = result.get("error");
					
				// error may be the error that indicates on not authorized user
				if (error != null){
					
					if (isErrorIsNotAuthenticatedError(error)){
						if (logger.isDebugEnabled())
							logger.debug("the user is not authorized. code:"+error);	
						
						return new AuthInfo(AuthData.AUTH_STATUS.NOT_AUTHORIZED, null, null);
						
					} else {
						logger.error("Failed to authenticate - got en error. systemId:"+systemId + " error:"+error);
				
						return null;
					}
				} else {
					
					String category = result.get("category");
					
					if (category == null){
						logger.error("no category in the response although the authentication passed. systemid:"+systemId);
						return null;
					} else {

						String group = result.get("user_group");
						
						if (logger.isDebugEnabled())
							logger.debug("User is authorized. category:"+ category);
						
						// A missing key counts as global access; when present only the exact
						// string "yes" grants it, so "no" or "Yes" gives false.
						boolean isGlobalDomainAdmin = true;
						
						if (result.containsKey("global_domain_access")) {
							isGlobalDomainAdmin = "yes".equals(result.get("global_domain_access"));
						}
						
						Set<String> domainUids = new HashSet<String>();
			
						// Every key ending in domain_uid counts, for example domain_uid and
						// x_domain_uid; equal values collapse in the set.
						for (Entry<String, String> entry : result.entrySet()) {
							if (entry.getKey().endsWith("domain_uid")) {
								domainUids.add(entry.getValue());
							}
						}

						// Mark the system for refresh if the domains or the global domain access changed.
						Set<String> currUserDomainUids = null;
						boolean currUserIsGlobalAdmin = false;
						
						if (currUserOnSystemPrivileges != null) {
							currUserDomainUids = currUserOnSystemPrivileges.getDomains();
							currUserIsGlobalAdmin = currUserOnSystemPrivileges.isGlobalAdmin();
						} 
						
						// With no previous privileges nothing changed: the first answer only sets them.
						// A super user's privileges are a new unrestricted object, never stored.
						if (currUserOnSystemPrivileges != null && !currUserOnSystemPrivileges.isSuperUser()
								&& (!domainUids.equals(currUserDomainUids) || isGlobalDomainAdmin != currUserIsGlobalAdmin)) {
							systemState.setNeedToRefreshUponUserDomainChange(true);
						}
						
						// Privileges are stored on every successful answer, whether or not they
						// changed.
						AuthenticationCenter.instance().setUserPrivileges(username, systemState, category, isGlobalDomainAdmin,  domainUids);
						return new AuthInfo(AuthData.AUTH_STATUS.AUTHORIZED, category, group);
					}
				}
			}
			
		} catch (AdministratorCmd.CommandFailedException e) {
			logger.error("failed to authenticate user.", e);
			return null;
		}
	}

	/**
	 * Thin wrapper around the static command call, used through the shared authCmd field.
	 */
	static class AuthenticateUserCommand {
		public Map<String, String> authenticate(SystemState systemState, String username, String password) throws CommandFailedException{
			return GeneralCommandsSAX.authenticateUser(systemState, username, password);
		}
	}
}
