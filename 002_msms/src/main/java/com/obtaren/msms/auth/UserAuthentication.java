/*
 * Tracks one user's authentication state across the authenticators supplied by an
 * AuthenticatorsContainer, keeping one AuthenticatorData per authenticator id in a map guarded by
 * a read-write lock. init registers the object as a change listener and builds entries for the
 * current authenticators, and later additions, removals and replacements arrive through
 * authenticatorChanged. Each new authenticator that was not persisted as not authorized gets an
 * auth task scheduled at once and joins a pending set, which waitForAuth blocks on until tasks
 * report back through updateAuthentication. The object is also the task helper, scheduling auth
 * and category tasks on the TaskScheduler with the user's credentials. After cleanup, change
 * notifications and invalidation requests are ignored.
 */
package com.obtaren.msms.auth;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemsManager;
import com.obtaren.msms.auth.AuthData.AUTH_STATUS;
import com.obtaren.msms.auth.AuthenticationCenter.AuthInfo;
import com.obtaren.msms.auth.AuthenticationCenter.UserKey;
import com.obtaren.msms.auth.AuthenticatorData.ITaskHelper;
import com.obtaren.msms.auth.AuthenticatorsContainer.ChangeObject;
import com.obtaren.msms.auth.AuthenticatorsContainer.IAuthenticatorsChangesListeners;
import com.obtaren.msms.auth.persistent.UserPersistentData;
import com.obtaren.msms.engine.tasks.TaskScheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class UserAuthentication implements IAuthenticatorsChangesListeners, ITaskHelper{
	/**
	 * Keyed by authenticator id; read under the read lock and changed only under the write lock.
	 */
	private Map<String, AuthenticatorData> authenticatorsData = new HashMap<String, AuthenticatorData>();
	private UserKey userId;
	/**
	 * Atomic so it can be read and updated without taking the read-write lock.
	 */
	private AtomicLong lastAccessedTime = new AtomicLong(System.currentTimeMillis());
	private String username;
	private String password;
	private TaskScheduler taskScheduler;
	private SystemsManager systemManager;
	/**
	 * Cleared only by cleanup under the write lock; authenticatorChanged and invalidateAll check
	 * it under the same lock.
	 */
	private boolean isActive = true;
	/**
	 * Uses its own monitor rather than the read-write lock, so a waiting caller does not block map
	 * updates.
	 */
	private NoneInitializedAuthenticatorId noneInitialized = new NoneInitializedAuthenticatorId();
	
	private static Logger logger = Logger.getLogger(UserAuthentication.class);
	
	/**
	 * newAuthenticator launches its first auth task through this field rather than calling the
	 * method on this object directly.
	 */
	ITaskHelper taskHelper = null;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Static, so the counter is shared by every user instance; the first id it hands out is 2.
	 */
	private static AtomicInteger listenerIdGen = new AtomicInteger(1);

	// We keep the listener id in order to unregister it when the user is not in used any more.
	private String listenerId;
	
	/**
	 * Zero lets the first non-forced invalidation pass at once unless persisted data supplies an
	 * earlier time.
	 */
	private long lastInvalidateTime = 0;
	private UserPersistentData userPersistentData = null;
	
	// The minimal interval between two non-forced invalidations
	static long INVALIDATE_INTERVAL = 
			MSMSConf.getConf().getPropertyAsLong("invalidate_interval_in_seconds", 1200) * 1000; 
	
	/**
	 * Configured in seconds and kept in milliseconds: the default 1200 becomes 1,200,000 ms.
	 */
	static long REAUTH_INTERVAL_FOR_AUTHORIZED = 
			MSMSConf.getConf().getPropertyAsLong("reauth_interval_authorized_seconds", 1200) * 1000;
	
	static long REAUTH_INTERVAL_FOR_NOT_AUTHORIZED =
			MSMSConf.getConf().getPropertyAsLong("reauth_interval_not_authorized_seconds", 1200) * 1000;

	/**
	 * Default of 60 seconds gives 60,000 ms, much shorter than the other intervals.
	 */
	static long REAUTH_INTERVAL_FOR_FAILED_TO_AUTH = 
			MSMSConf.getConf().getPropertyAsLong("reauth_interval_failed_to_auth_seconds", 60) * 1000;
	
	/**
	 * Fixed at one second in milliseconds; it is not read from configuration.
	 */
	static long REAUTH_AFTER_INVALIDATE = 1000;
	

	/**
	 * Credentials are read once from the provider here; the listener id is the user id, a colon
	 * and the next counter value, so each instance registers under its own id.
	 */
	public UserAuthentication(
			TaskScheduler taskScheduler, 
			SystemsManager systemManager, UserKey id,
			IUserCredentialsProvider userAuth) {
		super();
		userId = id;
		username = userAuth.getUsername();
		password = userAuth.getPassword();
		this.taskScheduler = taskScheduler;
		this.systemManager = systemManager;
		this.taskHelper = this;
		listenerId = userId.toString() + ":" + listenerIdGen.incrementAndGet();
	}
	
	/**
	 * The write lock is held across registration and entry creation, so a change notification,
	 * which also takes the write lock, cannot run before every initial authenticator is added;
	 * newAuthenticator re-enters the same lock.
	 */
	public void init(AuthenticatorsContainer authenticatorContainer, UserPersistentData userPersistentData){
		this.lock.writeLock().lock();
		this.userPersistentData = userPersistentData;
		
		if (userPersistentData != null)
			lastInvalidateTime = userPersistentData.getLastInvalidateTime();

		try {
			// Registration returns the authenticators that exist at this moment; later ones come
			// through authenticatorChanged.
			Collection<Authenticator> authenticators = authenticatorContainer.registerNewListsner(listenerId, this);
			
			for (Authenticator authenticator: authenticators) {
				newAuthenticator(authenticator);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Done init user. id:"+this.userId);
		}
	}
	
	/**
	 * Called by auth tasks; an id with no entry, for example after removal or cleanup, is ignored.
	 */
	public void updateAuthentication(String taskId, String authenticatorId, String systemUsed, AUTH_STATUS status, String category, String group){
		
		if (logger.isDebugEnabled()) {
			logger.debug("updateAuthentication called uid:"+ this.userId+" authId:"+ authenticatorId);
		}
		
		AuthenticatorData authenticatorData = getAuthenticatorData(authenticatorId);
		
		if (authenticatorData == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("The auth data is null.");
			}
			return;
		}
		
		// The update runs on the data object outside the lock, so the map entry is re-read
		// afterwards under the read lock before clearing the pending id.
		if (authenticatorData.updateAuthentication(taskId, authenticatorId, systemUsed, status, category, group)) {
			// The authenticator was updated successfully. 
			
			this.lock.readLock().lock();
			
			try {
				AuthenticatorData currentAuthenticatorData = getAuthenticatorData(authenticatorId);
				
				// We can remove the authenticator only if the authenticatorData object was never replaced.
				if (currentAuthenticatorData == authenticatorData) {
					noneInitialized.removeAuthenticatorId(authenticatorId);
				} 
			} finally {
				this.lock.readLock().unlock();
			}
		}
	}

	/**
	 * Unknown ids are ignored, so a task finishing after its authenticator was removed has no
	 * effect.
	 */
	public void doneAuthUser(String taskId, String authenticatorId) {
		AuthenticatorData authenticatorData = getAuthenticatorData(authenticatorId);
		
		if (authenticatorData == null)
			return;
		
		authenticatorData.doneAuthUser(taskId);
	}
	
	public Authenticator getAuthenticator(String authenticatorId)
	{
		AuthenticatorData authenticatorData = getAuthenticatorData(authenticatorId);
		
		if (authenticatorData == null)
			return null;
		
		return authenticatorData.getAuthenticator();
	}

	/**
	 * Returns false for an unknown id, which makes a running auth task stop without trying any
	 * system.
	 */
	public boolean isNeedToAuthenticate(String authenticatorId)
	{
		AuthenticatorData authenticatorData = getAuthenticatorData(authenticatorId);
		
		if (authenticatorData == null)
			return false;
		
		return authenticatorData.isNeedToAuthenticate();
	}
	
	/**
	 * The lock covers only the lookup; callers use the returned object without holding it.
	 */
	private AuthenticatorData getAuthenticatorData(String authenticatorId){
		lock.readLock().lock();
		
		try {
			return authenticatorsData.get(authenticatorId);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Non-forced, so only the first call for this user actually blocks; later calls return at
	 * once.
	 */
	void waitForAuth(long timeInMillis){
		noneInitialized.waitForAuth(timeInMillis, false);
	}

	/**
	 * Ids persisted as not authorized get data with no task and are not added to the pending set,
	 * so waitForAuth never waits on them; every other id gets a task with zero delay.
	 */
	private void newAuthenticator(Authenticator authenticator){
		this.lock.writeLock().lock();
		
		try {
		
			boolean wasNotAuthorized = false;
			
			if (userPersistentData != null) {
				wasNotAuthorized = userPersistentData.isAuthenticatorNotAuthorized(authenticator.getId());
			}
			
			AuthenticatorData authenticatorData = null;
			
			if (wasNotAuthorized) {
				logger.info("The authenticator was not authorized before - mark it as not authorized. id:"+authenticator.getId());
				authenticatorData = new AuthenticatorData(authenticator, taskHelper, userPersistentData);
			} else {
				UserAuthenticatorAuthTask task = taskHelper.launchNewUserAuthTask(authenticator.getId(), 0);
				authenticatorData = new AuthenticatorData(authenticator, task, taskHelper, userPersistentData);
				noneInitialized.addAuthenticatorId(authenticator.getId());
			}
			
			// For a duplicate id the new data replaces the old entry and only a warning is logged.
			if (authenticatorsData.put(authenticator.getId(), authenticatorData) != null){
				logger.warn("A new authenticator was added - but already exist.");
			}
		}
		finally {
			this.lock.writeLock().unlock();
		}
		
		logger.info("add new authenticator. authId:"+authenticator.getId() + " user:"+userId);
	}
	
	/**
	 * Removing the id from the pending set may wake waiters if it was the last pending one; the
	 * persisted record is removed after the lock is released.
	 */
	private void removeAuthenticator(Authenticator authenticator){
		this.lock.writeLock().lock();
		
		try {
			AuthenticatorData authenticatorData = authenticatorsData.remove(authenticator.getId());
			
			if (authenticatorData == null){
				logger.warn("An authenticator was removed - but it is not in this user. uid:"+this.userId+" authid:"+authenticator.getId());
				return;
			}
			
			noneInitialized.removeAuthenticatorId(authenticator.getId());
			authenticatorData.cleanup();
		}
		finally {
			this.lock.writeLock().unlock();
		}
		
		if (userPersistentData != null) {
			userPersistentData.removeAuthenticator(authenticator.getId());
		}
			
		logger.info("remove authenticator. authId:"+authenticator.getId() + " user:"+userId);
	}
	
	/**
	 * Keeps the existing AuthenticatorData and swaps only its Authenticator, so pending state and
	 * tasks stay in place; the read lock inside getAuthenticatorData is allowed because this
	 * thread already holds the write lock.
	 */
	private void authenticatorChanged(Authenticator authenticator){
		this.lock.writeLock().lock();
		
		try {
			AuthenticatorData authenticatorData = getAuthenticatorData(authenticator.getId());
			
			if (authenticatorData == null){
				logger.warn("An authenticator was removed - but it is not in this user. uid:"+this.userId+" authid:"+authenticator.getId());
				return;
			}
			
			authenticatorData.setAuthenticator(authenticator);
		}
		finally {
			this.lock.writeLock().unlock();
		}
		
		logger.info("replace authenticator. authId:"+authenticator.getId() + " user:"+userId);

	}

	/**
	 * Each change carries the affected authenticator in newAuthenticator, including removals,
	 * where only its id is used.
	 */
	@Override
	public void authenticatorChanged(List<ChangeObject> changes){
		
		logger.info("user authenticators changed. user:"+userId);
		
		this.lock.writeLock().lock();
		
		try {
			if (!isActive)
				return;

			for (ChangeObject change: changes) {
				switch (change.type) {
				case AUTHENTICATOR_REMOVED:
					removeAuthenticator(change.newAuthenticator);
					break;
				case NEW_AUTHENTICATOR:
					newAuthenticator(change.newAuthenticator);
					break;
				case AUTHENTICATOR_CHANGED:
					authenticatorChanged(change.newAuthenticator);
					break;
				}
			}
		}
		finally {
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-forced calls are refused while the interval since the last invalidation has not passed;
	 * a forced call resets lastInvalidateTime, which restarts that interval for later non-forced
	 * calls.
	 */
	public boolean invalidateAll(boolean isForce) {
		this.lock.writeLock().lock();
		
		try {
			if (!isActive)
				return false;
			
			if (!isForce && (getTimeTillInvalidateEnabled() > 0)){
				if (logger.isDebugEnabled()){
					logger.debug("Not enough time till invalidate.");
				}
				return false;
			}
			
			lastInvalidateTime = System.currentTimeMillis();

			if (userPersistentData != null) {
				userPersistentData.invalidate();
			}
			
			logger.info("Invalidate all auth data. uid:"+this.userId);

			for (AuthenticatorData authenticatorData : this.authenticatorsData.values()) {
				authenticatorData.invalidate();
			}

			return true;
		}
		finally {
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Example with the default 1,200,000 ms: last invalidation 600,000 ms ago gives 600,000;
	 * 1,199,500 ms ago gives 500, which is under 1000 and returns 0; lastInvalidateTime 0 gives a
	 * negative value and also 0.
	 */
	public long getTimeTillInvalidateEnabled() {
		long interval =  INVALIDATE_INTERVAL - (System.currentTimeMillis() - lastInvalidateTime);
		
		return ((interval < 1000)?0:interval);
	}
	
	public long getLastAccessedTime() {
		return lastAccessedTime.longValue();
	}
	
	public void updateLastAccessTime() {
		lastAccessedTime.set(System.currentTimeMillis());
	}
	
	/**
	 * Clearing the map makes later lookups return null, so running tasks find no authenticator and
	 * exit.
	 */
	public void cleanup(AuthenticatorsContainer authenticatorContainer) {
		
		if (logger.isDebugEnabled())
			logger.debug("cleanup was called. uid:"+userId);
		
		lock.writeLock().lock();
		
		try {
			isActive = false;

			for (AuthenticatorData authenticatorData: this.authenticatorsData.values()){
				authenticatorData.cleanup();
			}
			
			this.authenticatorsData.clear();
			
			authenticatorContainer.unregisterListener(this.listenerId);
		}
		finally {
			lock.writeLock().unlock();
		}
		
	}
	
	@Override
	public void stopTask(String taskId) {
		this.taskScheduler.stopTask(taskId);
	}
	
	/**
	 * Scheduled as a one-shot task; running it again needs rescheduleTask with the same task id.
	 */
	@Override
	public UserAuthenticatorAuthTask launchNewUserAuthTask(String authenticatorId, long delay) {
		UserAuthenticatorAuthTask task = new UserAuthenticatorAuthTask(systemManager, authenticatorId, userId, username, password);
		this.taskScheduler.addFutureNoneRecurringTask(task.getTaskId(), task, delay, false);
		
		return task;
	}
	
	@Override
	public SystemGetCategoryTask launchNewSystemGetCategoryTask(ICategoryTaskHandler handler, String system, String authenticatorId, long delay){
		SystemGetCategoryTask task = new SystemGetCategoryTask(handler, system, systemManager, authenticatorId, userId, username, password);
		this.taskScheduler.addFutureNoneRecurringTask(task.getTaskId(), task, delay, false);
		
		return task;
	}
	
	/**
	 * Re-adds the existing task object under its own id instead of creating a new task.
	 */
	@Override
	public void rescheduleTask(UserAuthenticatorAuthTask task, long delayMillis){
		this.taskScheduler.addFutureNoneRecurringTask(task.getTaskId(), task, delayMillis, false);
	}
	
	public UserKey getUserId() {
		return userId;
	}
	
	/**
	 * Set of authenticator ids whose first authentication result is still pending; removing the
	 * last id wakes every thread in waitForAuth.
	 */
	class NoneInitializedAuthenticatorId {
		private Set<String> notAuthenticatedAuthenticators = new HashSet<String>();
		private boolean alreadyWaited = false;

		synchronized void addAuthenticatorId(String authenticatorId){
			if (logger.isDebugEnabled()){
				logger.debug("add authenticator to the non-init list. id:"+authenticatorId);
			}
			
			notAuthenticatedAuthenticators.add(authenticatorId);
		}

		synchronized void removeAuthenticatorId(String authenticatorId){
			if (logger.isDebugEnabled()){
				logger.debug("remove authenticator from the non-init list. id:"+authenticatorId);
			}
			
			notAuthenticatedAuthenticators.remove(authenticatorId);
			
			if (notAuthenticatedAuthenticators.isEmpty()){
				notifyAll();
			}
		}
		
		/**
		 * Loops because wait can wake early; an interrupt is swallowed and the loop re-checks.
		 * With a 5000 ms limit, once 4800 ms have passed dif is 200, below 250, and the wait ends
		 * even if ids are still pending.
		 */
		synchronized void waitForAuth(long timeInMillis, boolean isForce){
			
			if (!isForce && alreadyWaited){
				return;
			}
			
			long start = System.currentTimeMillis();
			
			while ((!notAuthenticatedAuthenticators.isEmpty()) && (!alreadyWaited || isForce)){
				long dif = timeInMillis - (System.currentTimeMillis()-start);
				if (dif <= 250){ //stop when no more than 250 ms are left
					break;
				}

				try {
					wait(dif);
				} catch (InterruptedException e) {
				}
			}
			
			// After waiting once, later non-forced calls don't wait again.
			alreadyWaited = true;
			if (logger.isDebugEnabled()){
				logger.debug("Done waiting for all to auth. time:"+(System.currentTimeMillis()-start)+" numberOfInit:"+notAuthenticatedAuthenticators.size());
			}
		}
	}

	/**
	 * Returns the live map without taking the lock.
	 */
	Map<String, AuthenticatorData> getAuthenticatorsDataForTestingOnly() {
		return authenticatorsData;
	}

	/**
	 * Every authenticator adds into one shared result map while the read lock is held.
	 */
	public Map<String, AuthInfo> getAuthorizedSystems() {
		Map<String, AuthInfo> ret = new HashMap<String, AuthenticationCenter.AuthInfo>();
		
		this.lock.readLock().lock();
		
		try{
			for (AuthenticatorData authenticatorData: this.authenticatorsData.values()){
				authenticatorData.fillAuthorizedSystemsStatuses(ret);
			}
		} finally{
			this.lock.readLock().unlock();
		}
		
		return ret;
	}

	public Map<String, AuthInfo> getAllSystemsStatus() {
		Map<String, AuthInfo> ret = new HashMap<String, AuthenticationCenter.AuthInfo>();
		
		this.lock.readLock().lock();
		
		try{
			for (AuthenticatorData authenticatorData: this.authenticatorsData.values()){
				authenticatorData.fillAllSystemsStatuses(ret);
			}
		} finally{
			this.lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Returns the first non-null answer; HashMap iteration order is unspecified, so if several
	 * authenticators know the system, which one answers is not defined.
	 */
	public AuthInfo getMachineAuthInfo(String systemId){
		AuthInfo ret = null;
		
		this.lock.readLock().lock();
		
		try{
			for (AuthenticatorData authenticatorData: this.authenticatorsData.values()){
				ret = authenticatorData.getSystemAuthInfo(systemId);
				
				if (ret != null){
					break;
				}
			}
		} finally{
			this.lock.readLock().unlock();
		}
		
		return ret;
	}
}
