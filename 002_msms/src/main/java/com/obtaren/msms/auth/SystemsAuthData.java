package com.obtaren.msms.auth;

import com.obtaren.msms.auth.AuthData.AUTH_STATUS;
import com.obtaren.msms.auth.AuthenticationCenter.AuthInfo;
import com.obtaren.msms.auth.AuthenticatorData.ITaskHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class handles authentication requests (including re-auth) to all systems that use a specific authenticator.
 * It makes sure that there is only one auth-task running for each system.
 *
 */
public class SystemsAuthData {

	/**
	 * One entry per system, and each entry holds at most one get-category task.
	 */
	private Map<String, SystemAuthData> systemsAuthData = new HashMap<String, SystemAuthData>();
	private ITaskHelper taskHelper = null;
	private ICategoryTaskHandler categoryTaskHandler = null;
	private Logger logger = Logger.getLogger(SystemsAuthData.class);
	private String authenticatorId = null;

	// Maximal time (3 minutes) that a get-category task may wait before it is considered stuck.
	private static final long MAX_AUTH_EXECUTION_TIME = 180000;

	public SystemsAuthData(ITaskHelper taskHelper, ICategoryTaskHandler categoryTaskHandler, String authenticatorId) {
		this.taskHelper = taskHelper;
		this.categoryTaskHandler = categoryTaskHandler;
		this.authenticatorId = authenticatorId;
	}

	/**
	 * Stop all the tasks that auth system and remove the data of that system.
	 */
	public void removeSystem(String systemId) {
		if (logger.isDebugEnabled()) logger.debug("Remove system from the systemsAuthData. system:"+systemId+" authenticator:"+authenticatorId);
		SystemAuthData systemAuthData = systemsAuthData.remove(systemId);
		if (systemAuthData != null) {
			cancelTask(systemAuthData);
		}
	}

	/**
	 * Start authenticate with the system if needed.
	 * if there is a thread that get this data - do nothing, else create a new thread.
	 */
	public void handleCategoryForSystem(String systemId) {
		if (logger.isDebugEnabled()) logger.debug("Start getting category for system. system:"+systemId);

		SystemAuthData systemAuthData = getSystemAuthData(systemId, true);

		// If the auth info for this system is not authorized, reset it to authorized without category.
		if (!systemAuthData.authInfo.isAuthorized()) {
			// While the category is fetched, a non-authorized entry is shown as authorized with no
			// category.
			systemAuthData.authInfo = new AuthInfo(AUTH_STATUS.AUTHORIZED, null, null);
		}

		if (systemAuthData.task!=null) {
			// expectedRunningTime is when the task should start, and 0 means it is not tracked. A
			// task more than 180000 ms (3 minutes) past that time is treated as stuck and
			// replaced.
			if (systemAuthData.expectedRunningTime!=0 && System.currentTimeMillis() - systemAuthData.expectedRunningTime > MAX_AUTH_EXECUTION_TIME) {
				logger.error("There is a task for this system and it was not run yet - stop it. system:"+systemId);
				cancelTask(systemAuthData);
			}
			else {
				logger.info("There is a task for this system - do not launch a new one. system:"+systemId);
			}
		}

		// This is reached both when no task existed and after a stuck task was cancelled.
		if (systemAuthData.task==null) {
	    	systemAuthData.task = taskHelper.launchNewSystemGetCategoryTask(categoryTaskHandler, systemId, authenticatorId, 0);
	    	systemAuthData.expectedRunningTime = System.currentTimeMillis();
		}
	}

	/**
	 * Get the category for all the given systems.
	 */
	public void handleCategoryForSystems(AuthData authData, Collection<String> systems) {
		// Get the system that was use for successful auth.
		String usedSystem = authData.getUsedSystemId();
    	for (String system: systems) {
    		// If usedSystem is null, no system matches and every system gets a category task.
    		if (system.equals(usedSystem)) {
    			// This is the system that was used for authenticating - it has the new data from the user-auth task, no need to re-auth it.
    			SystemAuthData systemAuthData = getSystemAuthData(system, true);
    			systemAuthData.authInfo = new AuthInfo(AUTH_STATUS.AUTHORIZED, authData.getCategory(), authData.getGroup());
    			// The category from the user auth-task is kept, so a pending fetch for this system
    			// is not needed.
    			cancelTask(systemAuthData); // in case that there was already a get category task - cancel it, we already have a category.
    			continue;
    		}

    		handleCategoryForSystem(system);
    	}
	}

	/**
	 * Cancel all running auth tasks and remove all systems auth-data of the systems.
	 */
	public void clearAllSystemAuthData() {
		stopAllRunningTasks();
    	systemsAuthData.clear();
	}

	/**
	 * Update the auth data of the system.
	 */
	public void updateCategory(String taskId, String systemId, AUTH_STATUS status, String category, String group) {
		SystemAuthData systemAuthData = getSystemAuthData(systemId, false);
		if (systemAuthData==null) {
			logger.info("The system is no longer part of this systems-auth-data. system:"+systemId);
			return;
		}

		// A result from any task other than the system's current one is dropped.
		if (!taskId.equals(systemAuthData.task.getTaskId())) {
			logger.info("The task is not the one handle it. system:"+systemId);
			return;
		}

		if (status == AUTH_STATUS.FAILED_AUTHENTICATE) {
			logger.info("Failed to authenticate so reschedule the task:"+systemAuthData.task.getTaskId());
			// On failure the same task is rescheduled and the previous authInfo is kept. The
			// expected start moves to now plus the retry interval, so the stuck check counts from
			// there.
			taskHelper.rescheduleTask(systemAuthData.task, UserAuthentication.REAUTH_INTERVAL_FOR_FAILED_TO_AUTH);
			systemAuthData.expectedRunningTime = System.currentTimeMillis() + UserAuthentication.REAUTH_INTERVAL_FOR_FAILED_TO_AUTH;
		}
		else {
			logger.info("update the auth-info for the system. system:"+systemId+" status:"+status.name()+" category:"+category);
			systemAuthData.authInfo = new AuthInfo(status, category, group);
			// Clearing the task lets the next handleCategoryForSystem launch a new one.
			systemAuthData.task = null;
			systemAuthData.expectedRunningTime = 0;
		}
	}

	class SystemAuthData {
		SystemGetCategoryTask task = null;
		long expectedRunningTime = 0;
		/**
		 * New entries start authorized with no category or group.
		 */
		AuthInfo authInfo = new AuthInfo(AUTH_STATUS.AUTHORIZED, null, null);
	}

	/**
	 * Cancel the task of this system.
	 */
	private void cancelTask(SystemAuthData systemAuthData) {
		// Null-tolerant. Resetting both fields leaves the entry idle with its authInfo kept.
		if (systemAuthData!=null && systemAuthData.task!=null) {
			logger.info("Stop task:"+systemAuthData.task.getTaskId());
			systemAuthData.task.cancelTask();
			taskHelper.stopTask(systemAuthData.task.getTaskId());
			systemAuthData.task = null;
			systemAuthData.expectedRunningTime = 0;
		}
	}

	/**
	 * Get the auth-data of the system, create it if it does not exist and isCreate is set.
	 */
	private SystemAuthData getSystemAuthData(String systemId, boolean isCreate) {
		SystemAuthData systemAuthData = systemsAuthData.get(systemId);
		if (systemAuthData == null && isCreate) {
			systemAuthData = new SystemAuthData();
			systemsAuthData.put(systemId, systemAuthData);
		}
		return systemAuthData;
	}

	/**
	 * Get the auth-info of the system.
	 */
	public AuthInfo getAuthInfo(String systemId) {
		SystemAuthData systemAuthData = getSystemAuthData(systemId, false);
		if (systemAuthData!=null) return systemAuthData.authInfo;
		return null;
	}

	/**
	 * Stop all running tasks.
	 */
	public void stopAllRunningTasks() {
		// Only the tasks are stopped; the entries and their authInfo stay until
		// clearAllSystemAuthData or removeSystem.
		for (SystemAuthData systemAuthData: systemsAuthData.values()) {
			cancelTask(systemAuthData);
		}
	}

}
