package com.obtaren.msms.auth;

import com.obtaren.msms.auth.AuthData.AUTH_STATUS;
import com.obtaren.msms.auth.AuthenticationCenter.AuthInfo;
import com.obtaren.msms.auth.persistent.UserPersistentData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents an authenticator with all related data.
 * It handles the user auth-task and all systems using the authenticator.
 *
 */
public class AuthenticatorData implements ICategoryTaskHandler {

	/**
	 * Helper for handling the user auth-task and getCategory tasks.
	 *
	 */
	public interface ITaskHelper {
		void stopTask(String taskId);
		UserAuthenticatorAuthTask launchNewUserAuthTask(String authenticatorId, long initialDelay);
		SystemGetCategoryTask launchNewSystemGetCategoryTask(ICategoryTaskHandler taskHandler, String systemId, String authenticatorId, long initialDelay);
		void rescheduleTask(UserAuthenticatorAuthTask task, long interval);
	}

	private AuthData authData = null;
	private UserAuthenticatorAuthTask authTask = null;
	private Authenticator authenticator = null;
	private ITaskHelper taskHelper = null;
	/**
	 * Starts true and only cleanup sets it false; after that, updates, reschedules, invalidations
	 * and category results are all ignored.
	 */
	private boolean isActive = true;
	private Logger logger = Logger.getLogger(AuthenticatorData.class);
	private SystemsAuthData systemsAuthData = null;
	private UserPersistentData userPersistentData = null;

	public AuthenticatorData(Authenticator authenticator, UserAuthenticatorAuthTask authTask, ITaskHelper taskHelper, UserPersistentData userPersistentData) {
		this.authenticator = authenticator;
		this.authData = createAuthData();
		this.authTask = authTask;
		this.taskHelper = taskHelper;
		// This object is passed as the category task handler, so get-category results for the
		// systems come back through doneGetCategory.
		systemsAuthData = new SystemsAuthData(taskHelper, this, authenticator.getId());
		this.userPersistentData = userPersistentData;
	}

	/**
	 * This c'tor is called when there is no auth-task for this object.
	 * The auth data is marked as failed.
	 */
	public AuthenticatorData(Authenticator authenticator, ITaskHelper taskHelper, UserPersistentData userPersistentData) {
		this.authenticator = authenticator;
		this.authData = createAuthData();
		this.authTask = null;
		this.taskHelper = taskHelper;
		systemsAuthData = new SystemsAuthData(taskHelper, this, authenticator.getId());
		// With no auth-task, the data starts as failed and records no used system.
		authData.authenticationFailed(null);
		this.userPersistentData = userPersistentData;
	}

	/**
	 * This method is called to update the auth data:
	 * either update the category, or set authentication failure time, or set authorization failure time.
	 * Returns true if the auth data was in its initial state before this update.
	 */
	public synchronized boolean updateAuthentication(String taskId, String authenticatorId, String systemUsed, AUTH_STATUS status, String category, String group) {
		if (!isActive) return false;
		// Only results from the current auth-task are accepted; a task replaced by invalidate or
		// dropped by doneAuthUser has a stale id and is ignored. taskId must not be null.
		if ((authTask != null) && taskId.equals(authTask.getTaskId())) {
			if (!authenticator.isSystemUsingThisAuthenticator(systemUsed)) {
				// The system that was used to authenticate is no longer part of this authenticator - invalidate the auth data.
				if (logger.isDebugEnabled()) logger.debug("System that used to auth is no longer part of this authenticator - exit.");
				authData.invalidate();
				return false;
			}
			if (logger.isDebugEnabled()) logger.debug("updateAuthentication. authenticatorId:"+authenticatorId+" status:"+status.name());

			// Read before the update, so the result tells whether this is the first result since
			// the data was created or invalidated.
			boolean result = authData.getStatus() == AUTH_STATUS.INIT;
			if (status == AUTH_STATUS.FAILED_AUTHENTICATE) {
				authData.failedToAuthenticate(systemUsed);

				// cancel all tasks of the systems that use this authenticator.
				if (logger.isDebugEnabled()) logger.debug("Failed to authenticate - stop all running tasks.");
				systemsAuthData.stopAllRunningTasks();
			}
			else if (status == AUTH_STATUS.NOT_AUTHORIZED) {
				authData.authenticationFailed(systemUsed);
				logger.info("The use is not authorized for this authenticator.");
				// Mark this authenticator as not-allowed authenticator.
				if (userPersistentData != null) {
					userPersistentData.markAuthenticatorAsNotAuthorized(authenticatorId);
				}
			}
			else {
				authData.authenticated(category, group, systemUsed);
				if (logger.isDebugEnabled()) logger.debug("user authorized - handle get categories for systems.");
				// update all the systems too - if the user auth task completed successfully, make sure we also have data for all system.
				// if there is a task for this system (thread), don't launch a new one.
				systemsAuthData.handleCategoryForSystems(authData, authenticator.getSystemsUsingThisAuthenticator());
			}

			// If the user isn't authorized, no need to auth all the systems too.
			if (authData.getStatus()==AUTH_STATUS.NOT_AUTHORIZED) {
				if (logger.isDebugEnabled()) logger.debug("user not authorized - clear all systems data.");
				// This tests the status authData ended up with, not the reported status, so the
				// systems' data is cleared whenever the update leaves the authenticator not
				// authorized.
				systemsAuthData.clearAllSystemAuthData();
			}

			return result;
		}
		else {
			if (logger.isDebugEnabled()) logger.debug("Not the task that shall handle this authenticator - exit.");
		}

		return false;
	}

	/**
	 * This method is called by the user auth-task when the run() method is done.
	 * We should reschedule the task as it is a re-authentication task.
	 */
	public synchronized void doneAuthUser(String taskId) {
		if (!isActive) return;
		if ((authTask != null) && taskId.equals(authTask.getTaskId())) {
			if (authData.isDisabledReauthAccordingToState()) {
				// Do not reschedule the task - we don't need to re-auth.
				logger.info("No need to re-authenticate this authenticator - it is disabled.");
				// Clearing the task makes later results for its id fail the task check; only
				// invalidate launches a new auth-task.
				authTask = null;
				return;
			}

			long interval = authData.getInterval();
			// The same task object is rescheduled, so its id stays the one that
			// updateAuthentication accepts.
			taskHelper.rescheduleTask(authTask, interval);
		}
		else {
			if (logger.isDebugEnabled()) logger.debug("Not the task that shall handle this authenticator - exit.");
		}
	}

	public synchronized Authenticator getAuthenticator() {
		return authenticator;
	}

	public synchronized boolean isNeedToAuthenticate() {
		return authData.isNeedToAuthenticate();
	}

	public synchronized void cleanup() {
		if (authTask != null) {
			authTask.cancelTask();
			taskHelper.stopTask(authTask.getTaskId());
			authTask = null;
		}
		// Cleanup cannot be undone: once isActive is false, invalidate no longer launches a task.
		isActive = false;
		systemsAuthData.clearAllSystemAuthData();
	}

	/**
	 * Replace the authenticator with a new one.
	 */
	public synchronized void setAuthenticator(Authenticator newAuthenticator) {
		// Read before the swap, because the diff below needs the old system list.
		Collection<String> oldAuthenticatorSystems = authenticator.getSystemsUsingThisAuthenticator();
		this.authenticator = newAuthenticator;

		// Check if the systemId that we used to auth this authenticator is still part of it.
		// If it is not part of it any more and the last auth was recent, we should re-auth this data.
		if (authData.getUsedSystemId()!=null &&
			!authenticator.isSystemUsingThisAuthenticator(authData.getUsedSystemId()) &&
			System.currentTimeMillis() - authData.getLastAuthTime() < 30000) {
			logger.info("This autheniticator authenticated itself using system that is not part of it any more - invalidate. system:"+authData.getUsedSystemId());
			// Delay 0 re-authenticates at once instead of waiting REAUTH_AFTER_INVALIDATE.
			invalidate(0);
		} else if (authData.getStatus()==AUTH_STATUS.AUTHORIZED) {
			//Check if the systems using the authenticator were changed.
			logger.info("authenticator changed - find dif.");
			HashSet<String> oldSystems = new HashSet<String>(oldAuthenticatorSystems);
			Collection<String> newSystems = authenticator.getSystemsUsingThisAuthenticator();

			for (String systemId: newSystems) {
				// remove returns false only for systems missing from the old set. With old {A,B}
				// and new {B,C}, C gets a category task and A is left over for removal.
				if (!oldSystems.remove(systemId)) {
					logger.info("New system was added to this authenticator - add it to systemsAuthData.");
					systemsAuthData.handleCategoryForSystem(systemId);
				}
			}

			// The rest of oldSystems were removed - they shall be removed from the systemsAuthData
			for (String systemId: oldSystems) {
				logger.info("System was removed from this authenticator - remove it from systemsAuthData.");
				systemsAuthData.removeSystem(systemId);
			}
		}
	}

	public synchronized void invalidate() {
		invalidate(UserAuthentication.REAUTH_AFTER_INVALIDATE);
	}

	/**
	 * The new task's id replaces the old one, so late results from the cancelled task are ignored.
	 */
	private synchronized void invalidate(long delay) {
		if (!isActive) return;

		if (authTask != null) {
			authTask.cancelTask();
			taskHelper.stopTask(authTask.getTaskId());
		}
		authData.invalidate();
		systemsAuthData.stopAllRunningTasks();
		authTask = taskHelper.launchNewUserAuthTask(authenticator.getId(), delay);
	}

	/**
	 * Put all the authorized systems data in the map.
	 * @param authorized
	 */
	public synchronized void fillAuthorizedSystemsStatuses(Map<String, AuthInfo> authorized) {
		// If we are not authorized - don't look at the systems data.
		if (authData.getStatus() != AUTH_STATUS.AUTHORIZED) return;

		// Here we get list of systems that talk with this specific authenticator.
		for (String systemId: authenticator.getSystemsUsingThisAuthenticator()) {
			AuthInfo info = getSystemAuthInfo(systemId);
			// Systems that are authorized but still have no category are left out of the map.
			if (info!=null && info.isAuthorized() && info.getCategory()!=null) authorized.put(systemId, info);
		}
	}

	/**
	 * Put all the systems statuses data in the map.
	 * @param systemsStatuses
	 */
	public synchronized void fillAllSystemsStatuses(Map<String, AuthInfo> systemsStatuses) {
		for (String systemId: authenticator.getSystemsUsingThisAuthenticator()) {
			AuthInfo info = getSystemAuthInfo(systemId);
			if (info!=null) systemsStatuses.put(systemId, info);
		}
	}

	public synchronized String getAuthTaskId() {
		return (authTask!=null)?authTask.getTaskId():null;
	}

	public synchronized AuthData getAuthData() {
		return authData;
	}

	public synchronized AuthInfo getSystemAuthInfo(String systemId) {
		// Systems not on this authenticator get null, not a status.
		if (!authenticator.isSystemUsingThisAuthenticator(systemId)) return null;

		if (authData.getStatus() == AUTH_STATUS.AUTHORIZED) {
			AuthInfo authInfo = systemsAuthData.getAuthInfo(systemId);
			if (authInfo!=null) return authInfo;
		}

		// Without per-system data, the authenticator's own status is reported with no category or
		// group.
		return new AuthInfo(authData.getStatus(), null, null);
	}

	/**
	 * This is called from the constructor before the other fields are set, so an override must not
	 * use them.
	 */
	protected AuthData createAuthData() {
		return new AuthData();
	}

	@Override
	public void doneGetCategory(String taskId, String systemId, AUTH_STATUS status, String category, String group) {
		if (!isActive) return;

		// Late results for a system that has since left this authenticator are dropped.
		if (!authenticator.isSystemUsingThisAuthenticator(systemId)) {
			logger.info("This authenticator does not handle this system - ignore getCategory response. system:"+systemId);
			return;			
		}

		systemsAuthData.updateCategory(taskId, systemId, status, category, group);
	}

}
