/*
 * Keeps one UserAuthentication per credential pair and maps each system to a shared Authenticator
 * built from its LDAP servers. init must run first: isEnabled starts false, and the MsmsMonitor
 * that init stores supplies the scheduler, config reads and privileges; clearAll undoes this.
 * Public lookups turn credentials into a UserKey. On first use they create the user under this
 * object's lock, schedule a recurring UserTask for it, then wait outside the lock for its first
 * results. ldapChanged reads a system's LDAP config, builds a list of server ids and hands it to
 * AuthenticatorsContainer; the returned id is stored on the SystemState.
 */
package com.obtaren.msms.auth;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.auth.persistent.AuthPersistentContainer;
import com.obtaren.msms.auth.persistent.UserPersistentData;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/* Authentication center:
 * - AuthenticationCenter is singleton.
 * - Holds a map between user (unique by username : password) to its UserAuthentication,
 *   and a recurring task per user that removes the user when it is inactive.
 * - Authenticators are identified by the list of LDAP servers of the system. Systems with the same
 *   list of LDAP servers share the same authenticator, to avoid unnecessary connections.
 * - The LDAP configuration is read from misc.conf.acl.ldap_conf on gen3 systems, otherwise from conf.acl.ldap_conf.
 */

public class AuthenticationCenter implements DbObjectTypeEnum.ICommandGetter {

	private AuthenticatorsContainer authenticators = new AuthenticatorsContainer();
	
	/**
	 * Both maps are guarded by this object's monitor; every user created here also gets an entry
	 * in usersTasks.
	 */
	private HashMap<UserKey, UserAuthentication> users = new HashMap<UserKey, UserAuthentication>();
	private HashMap<UserKey, UserTask> usersTasks = new HashMap<UserKey, UserTask>();
	
	/**
	 * Stays null unless is_auth_persistent_enabled is set; each use checks for null.
	 */
	private AuthPersistentContainer authPersistenContainer  = null; 
	
	/**
	 * Read in seconds and converted to milliseconds; the default 60 gives 60,000.
	 */
	public static long USER_INACTIVE_TIME =  MSMSConf.getConf().getPropertyAsLong("user_inactive_before_removal_in_seconds", 60L) * 1000L;  
	/**
	 * Upper bound in milliseconds (default 5,000) on how long a creating lookup blocks in
	 * waitForAuth.
	 */
	static long TIME_TO_WAIT_TILL_INIT =  MSMSConf.getConf().getPropertyAsLong("wait_time_till_new_user_initialization_seconds", 5L) * 1000L;  
	
	private static AuthenticationCenter instance = new AuthenticationCenter();
	
	public static AuthenticationCenter instance() {
		return instance;
	}
	
	private static final Logger logger = Logger.getLogger(AuthenticationCenter.class);

	public static final String LDAP_ACTIVE  				= "active";
    private static final String	LDAP_USE_SSL			= "use_ssl";
    private static final String	LDAP_SERVER				= "servers";
    private static final String	LDAP_SERVER_ADDRESS		= "address";
    private static final String	LDAP_SERVER_DN			= "base_dn";
    private static final String	LDAP_SERVER_PORT		= "port";
    private static final String	LDAP_SERVER_SECURE_PORT	= "secure_port";

    private final static String LDAP_CONF_PATH_GEN3 = "misc.conf.acl.ldap_conf";
    private final static String LDAP_CONF_PATH_GEN2 = "conf.acl.ldap_conf";
    static VersionRange.VersionEnum gen3MinVersion = VersionRange.VersionEnum.Version_11_0;
	
    
	
	private MsmsMonitor monitor = null;
	
	
	/**
	 * Set by init and cleared by clearAll; while false, lookups return null and most public
	 * methods return empty or null results.
	 */
	private boolean isEnabled = false;
	
	
	/** Check if LDAP-authentication is enabled.
	 *    
	 * @return True if enabled.
	 */

	public boolean isEnabled() {
		return isEnabled;
	}
	
	
	int ldapChangeCountForTesting = 0;
	
	/**
	 * Must be called before any lookup; calling it again builds a new persistent container when
	 * the property is set.
	 */
	public void init(MsmsMonitor monitor) {
		this.monitor = monitor;
		isEnabled = true;
		logger.info("AuthenticationCenter is enabled.");
		boolean isUsePersistent = MSMSConf.getConf().getPropertyAsBoolean("is_auth_persistent_enabled", false);
		if (isUsePersistent) {
			authPersistenContainer = new AuthPersistentContainer();
			authPersistenContainer.init();
		}
	}
	
	
	/**
	 * Returns true when the user is already gone or has just been removed, and false while it is
	 * still active.
	 */
	public boolean removeUserIfNotAccessed(UserKey userId) {
		UserAuthentication user = null;
		logger.debug("Check if user shall be removed because it was inactive. user:" + userId);
		synchronized (this) {
			// All flags are false, so this check neither creates the user nor refreshes its access
			// time.
			user = getUserAuthenticator(userId, null, false, false, false);
			// An absent user means its entry is already gone, so only the task and the persistent
			// data are cleaned up.
			if (user == null) {
				UserTask task = usersTasks.remove(userId);
				if (task != null)
					task.cleanup();
				if (authPersistenContainer != null)
					authPersistenContainer.removeUser(userId);
				return true;
			}
			// With the 60,000 ms default, a user last accessed 45 s ago stays, and one last
			// accessed 70 s ago is removed.
			if (System.currentTimeMillis() - user.getLastAccessedTime() <= USER_INACTIVE_TIME) {
				return false;
			}
			logger.info("User is inactive - remove it. user:" + userId);
			user = users.remove(userId);
			usersTasks.remove(userId);
			if (authPersistenContainer != null)
				authPersistenContainer.removeUser(userId);
			
		}
		// Cleanup of the removed user runs after the lock is released.
		if (user != null)
			user.cleanup(this.authenticators);
		
		return true;
	}
	
	
	/**
	 * Returns -1 when the credentials are empty, the center is disabled or the user is unknown;
	 * never creates a user.
	 */
	public long getTimeTillInvalidateEnabled(IUserCredentialsProvider userAuthData) {
		UserAuthentication user = getUserAuthenticator(getUserKey(userAuthData), userAuthData, false, false, false);
		if (user == null)
			return -1;
		return user.getTimeTillInvalidateEnabled();
	}
	
	public void invalidateAll() {
		synchronized (this) {
			if (this.isEnabled == false)
				return;
			
			for (UserAuthentication user : users.values()) {
				user.invalidateAll(true);
			}
		}		
	}		
	
	/**
	 * Returns false for an unknown user instead of creating one.
	 */
	public boolean invalidateUser(IUserCredentialsProvider userAuthData, boolean isForce) {
		UserAuthentication user = getUserAuthenticator(getUserKey(userAuthData), userAuthData, false, false, false);
		if (user == null) 
			return false;
		return user.invalidateAll(isForce);
	}

	
	/**
	 * Unlike the invalidate methods, this creates the user on first call and can block for up to
	 * TIME_TO_WAIT_TILL_INIT while waiting for its first results.
	 */
	public AuthInfo getMachineAuthInfo(IUserCredentialsProvider userAuthData, String systemId) {
		
		if (!isEnabled)
			return null;
		
		UserAuthentication user = getUserAuthenticator(userAuthData);
		if (user == null)
			return null;

		AuthInfo  info = user.getMachineAuthInfo(systemId);
		logger.debug("Machine info user:" + user.getUserId()+" system:" + systemId + " info:" + info);
		return info;
	}
	
	/**
	 * This and getAllSystemsStatuses return a new empty map when the center is disabled or the
	 * credentials are empty.
	 */
	public Map<String, AuthInfo> getAuthorizedSystems(IUserCredentialsProvider userAuthData) {
		if (!isEnabled)
			return new HashMap<String, AuthInfo>();
		
		UserAuthentication user = getUserAuthenticator(userAuthData);
		if (user == null)
			return new HashMap<String, AuthInfo>();
		
		Map<String, AuthInfo> result = user.getAuthorizedSystems();
		
		if (logger.isDebugEnabled())
			logger.debug("authorized-systems for:" + user.getUserId()+" - " + result);
		return result;
	}


	public Map<String, AuthInfo> getAllSystemsStatuses(IUserCredentialsProvider userAuthData) {
		if (!isEnabled)
			return new HashMap<String, AuthInfo>();
		UserAuthentication user = getUserAuthenticator(userAuthData);
		if (user == null)
			return new HashMap<String, AuthInfo>();
		Map<String, AuthInfo> result = user.getAllSystemsStatus();
		if (logger.isDebugEnabled())
			logger.debug("all-systems for:" + user.getUserId()+" - " + result);
		return result;
	}


	public static class AuthInfo {
		public AuthInfo(AuthData.AUTH_STATUS status, String category,  String group) {
			this.category = category;
			this.status = status;
			this.group = group;
		}
		@Override
		public String toString() {
			return "<" + category + "," + group + "," +status.name() + ">";
		}
		
		String group;
		AuthData.AUTH_STATUS status;
		String category;
		public boolean isAuthorized() {
			return status == AuthData.AUTH_STATUS.AUTHORIZED;
		}
		public boolean isNotAuthorized() {
			return status == AuthData.AUTH_STATUS.NOT_AUTHORIZED;
		}
		
		/**
		 * INIT counts as a failure too, so a system whose authentication has not finished reports
		 * failed.
		 */
		public boolean isFailedToAuthorize() {
			return status == AuthData.AUTH_STATUS.FAILED_AUTHENTICATE || status == AuthData.AUTH_STATUS.INIT; 
		}
		
		public boolean isAccessDenied() {
			return SystemState.isAccessDeniedForCategory(category);
		}
		
		public String getCategory() {
			return category;
		}
		
		public String getGroup() {
			return group;
		}
		
		
	}
	
	/**
	 * A user is identified by the exact username and password pair; toString exposes only logData,
	 * in which the password is replaced by its hashCode.
	 */
	public static class UserKey {
		String logData;
		String combined;
		public UserKey(String username, String password) {
			logData = username + password.hashCode(); // avoid logging the password itself
			combined = username + "\n" + password;
		}
		@Override
		public int hashCode() {
			return combined.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			try {
				// A null or a different type makes the field access or the cast throw, and that is
				// turned into false.
				return combined.equals(((UserKey)o).combined);
			}
			catch (Exception e) {
				return false;
			}
		}
		@Override
		public String toString() {
			return logData;
		}
		/**
		 * Returns the username and password, split on the newline that joins them.
		 */
		public String[] getCreds() {
			return combined.split("\n");
		}
		
	}
	

	
	UserAuthentication getUserAuthenticator(UserKey userId) {
		return getUserAuthenticator(userId, null, false, false, false);
	}	
	
	private UserAuthentication getUserAuthenticator(IUserCredentialsProvider userAuthData) {
		return getUserAuthenticator(getUserKey(userAuthData), userAuthData, true, true, true);
	}
	
	/**
	 * isWait is only passed as true together with isCreate, so once the null-key and enabled
	 * checks pass, the user is non-null when waitForAuth is called.
	 */
	private UserAuthentication getUserAuthenticator(
			UserKey userId, 
			IUserCredentialsProvider userAuthData, 
			boolean isCreate, 
			boolean isUpdateAccessTime,
			boolean isWait) {
		
		if (userId == null)
			return null;
		
		UserAuthentication userAuthenticators = null;
		
		boolean isNewUser = false;
		
		synchronized (this) {
			if (this.isEnabled == false)
				return null;
			
			userAuthenticators = users.get(userId);
			// Creation and task scheduling happen inside the lock, so two threads using the same
			// key produce one user and one task.
			if (userAuthenticators == null && isCreate) {
				userAuthenticators = addNewUser(userId, userAuthData);
				launchNewUserTask(userId);
				isNewUser = true;
			}
			if (userAuthenticators != null && isUpdateAccessTime) 
				userAuthenticators.updateLastAccessTime();
			
		}
		
		// The wait happens after the lock is released, so other threads can still look up users
		// while this one blocks.
		if (isWait) {
			userAuthenticators.waitForAuth(TIME_TO_WAIT_TILL_INIT);
	
			if (isNewUser) {
				Map<String, AuthInfo> authSystems = userAuthenticators.getAuthorizedSystems();
				logger.info("New user added. user:"+userId +" auth-systems (may be partial) :" + authSystems.keySet().toString());
				
			}
		}
			
		return userAuthenticators;
	}



	/**
	 * Called only under this object's lock; the user is initialized with the shared authenticators
	 * and any persistent data before it is put in the map.
	 */
	private UserAuthentication addNewUser(UserKey userId, IUserCredentialsProvider userAuthData) {
		
		if (logger.isDebugEnabled()) 
			logger.debug("Add new user. id:" + userId);
		
		UserPersistentData userPersistentData = null;
		if (authPersistenContainer !=  null) {
			userPersistentData = authPersistenContainer.getOrCreateUserPersistentData(userId);
		}
		UserAuthentication userAuthenticators = new UserAuthentication(monitor.getScheduler(), monitor.getManagerInstance(), userId, userAuthData);
		userAuthenticators.init(this.authenticators, userPersistentData);
		users.put(userId, userAuthenticators);
		return userAuthenticators;
	}
	
	/**
	 * The task repeats every USER_INACTIVE_TIME / 2 milliseconds, which is 30,000 at the default.
	 */
	private void launchNewUserTask(UserKey user) {
		UserTask task = new UserTask(user);
		monitor.getScheduler().addRecurringTask(
				task.getTaskId(),
				task, 
				USER_INACTIVE_TIME / 2 ,
				false);
		usersTasks.put(user, task);
	}

	private void stopUserTask(UserKey user) {
		UserTask task = usersTasks.remove(user);
		if (task != null)
			monitor.getScheduler().stopTask(task.getTaskId());
	}

	public void removeSystem(String systemId) {
		if (!isEnabled)
			return;
		
		authenticators.removeSystem(systemId);
		
	}

	/**
	 * Leaves the center disabled; init has to be called again before users can be created.
	 */
	public synchronized void clearAll() {
		for (UserAuthentication user : users.values()) {
			user.cleanup(authenticators);
			this.stopUserTask(user.getUserId());
		}
		for (UserTask task : usersTasks.values()) 
			monitor.getScheduler().stopTask(task.getTaskId());
		usersTasks.clear();
		users.clear();
		authenticators.clearAll();
		this.isEnabled = false;
		
	}


	boolean isUserExist(IUserCredentialsProvider userAuthData) {
		return getUserAuthenticator(getUserKey(userAuthData), null, false, false, false) != null;
	}
	
	Map<String, Authenticator> getSystemsToAuthenticators() {
		return authenticators.getSystemsToAuthenticators();
	}

	
	private String getLdapConfPathAccordingToVersion(VersionRange.VersionEnum version) {
		if (version == null){
			logger.error("There is no version for su=ystem - cant get ldap info.");
			return null;
		}
		// A system at Version_11_0 or later reads the gen3 path, and an older one reads the gen2
		// path.
		if (version.isHigherOrEquals(gen3MinVersion)) {
			return LDAP_CONF_PATH_GEN3;
			
		}
		else {
			return LDAP_CONF_PATH_GEN2;
		}
		
	}


	/**
	 * Ignored while disabled; otherwise the SystemState's authenticator id is updated from the
	 * rebuilt server list.
	 */
	public void ldapChanged(SystemState systemState) {
		if (this.isEnabled == false)
			return;
		
		this.ldapChangeCountForTesting++;
		
		String systemId =  systemState.getMachineId();
		logger.info("ldap changed" + systemId);
		List<String> servers = buildServersList(systemId);
		
		if (servers != null) {
			String authenticatorId = authenticators.updateLDAPServer(systemId, servers);
			systemState.updateAuthenticatorId(authenticatorId);
		}			
		
	}


	/**
	 * Only the first LDAP object returned is used, and any exception is logged. A missing,
	 * inactive or unreadable configuration falls back to a list holding just systemId, which
	 * Authenticator.buildId turns into an id equal to systemId.
	 */
	List<String> buildServersList(String systemId) {
		List<String> servers =  null;
		try {
			Map<String, Map<String, IMsmsParameterValue>> ldapObjects = monitor.readObjects(systemId, DbObjectTypeEnum.LDAP_FULL_CONFIG);
			if (ldapObjects != null && !ldapObjects.isEmpty())
				servers =  buildServersListAccordingToLdap(systemId, ldapObjects.values().iterator().next());
		}
		catch (Exception e) {
			logger.error("Caught an exception during get ldap data. system:" + systemId, e);
		}
		
		if (servers == null ) {
			servers = new LinkedList<String>();
			servers.add(systemId);
		}
		return servers;
		
	}
	
	/**
	 * Returns null when the key is absent, otherwise the value's toString.
	 */
	public static String getAsString(Map<String , ? extends IMsmsParameterValue> ldapData, String key) {
		IMsmsParameterValue v = ldapData.get(key);
		if (v == null) 
			return null;
		return v.getValue().toString();
	}
	
	@SuppressWarnings("unchecked")
	List<String> buildServersListAccordingToLdap(String systemId, Map<String, IMsmsParameterValue> ldapData) {
		
		// Returns null when active is missing or not "yes" (ignoring case), or when there is no
		// servers entry; otherwise the list is never empty.
		String active = getAsString(ldapData, AuthenticationCenter.LDAP_ACTIVE);
		if (active == null ||  active.isEmpty()) {
			logger.error("Failed to get active attribute.");
			return null;
		}
		if (!"yes".equalsIgnoreCase(active)) {
			return null;
		}
		
		// When use_ssl is "yes", every server contributes its secure_port instead of its port.
		final boolean isSsl = "yes".equalsIgnoreCase(getAsString(ldapData, AuthenticationCenter.LDAP_USE_SSL));
		IMsmsParameterValue params = ldapData.get(AuthenticationCenter.LDAP_SERVER);
		
		if (params == null) {
			logger.error("Failed to get servers info. system:" + systemId);
			return null;
		}
		
		List<String> ldapServers = new LinkedList<String>();
		
		// Assumes the servers value is a collection of maps; any other type throws
		// ClassCastException, which buildServersList catches.
		Collection<Map<String , ? extends IMsmsParameterValue>> servers = (Collection<Map<String , ? extends IMsmsParameterValue>> ) params.getValue();
		for (Map<String , ? extends IMsmsParameterValue> server : servers) {
			// A server missing its address, the chosen port or base_dn is skipped with an error,
			// and the loop continues with the next one.
			String address = getAsString(server, AuthenticationCenter.LDAP_SERVER_ADDRESS);
			if (address == null || address.isEmpty()) {
				logger.error("Failed to find address attrinbute. system:" + systemId);
				continue;
			}
			
			String port = null;
			if (isSsl) {
				port = getAsString(server, AuthenticationCenter.LDAP_SERVER_SECURE_PORT);
			}
			else {
				port = getAsString(server, AuthenticationCenter.LDAP_SERVER_PORT);
			}
			if (port == null || port.isEmpty()) {
				logger.error("Failed to find port attrinbute. system:" + systemId);
				continue;
			}
			
			String dn = getAsString(server, AuthenticationCenter.LDAP_SERVER_DN);
			
			if (dn == null || dn.isEmpty()) {
				logger.error("Failed to find dn attrinbute. system:" + systemId);
				continue;
			}
			
			// For address ldap1, port 636 and base_dn dc=corp, the id is "ldap1~636~dc=corp".
			String serverId = address+"~"+port+"~"+dn;
			if (logger.isDebugEnabled()) 
				logger.debug("Add LDAP server:"+serverId);
			ldapServers.add(serverId);
		}

		// When every server is skipped, the system falls back to its own id, as it does when LDAP
		// cannot be read.
		if (ldapServers.isEmpty()) {
			logger.error("No ldap servers found. system:" + systemId);
			ldapServers.add(systemId);
		}
		
		return ldapServers;
	}
	

	/**
	 * A null result makes callers treat the request as coming from an unknown user.
	 */
	private UserKey getUserKey(IUserCredentialsProvider user) {
		String password = user.getPassword();
		if (password == null || password.length() == 0) {
			logger.warn("Invalid user auth data - empty password.");
			return null;
		}
		String username = user.getUsername();
		if (username == null || username.length() == 0) {
			logger.warn("Invalid user auth data - empty username.");
			return null;
		}
		
		return new UserKey(username, password);
	}


	@Override
	public String getListCommand(VersionRange.VersionEnum version) {
		String path = getLdapConfPathAccordingToVersion(version); 
		if (path ==  null)
			return null;
		return "conf_get path="+path;
	}
	
	
	/**
	 * Privileges are stored per UserContext for the username, not per credential pair.
	 */
	protected void setUserPrivileges(String userName, SystemState systemState, String category,
			boolean isGlobalDomainAdmin, Collection<String> domainUids) {
		monitor.setUserPrivileges(UserContext.getContext(userName), systemState, category, isGlobalDomainAdmin, domainUids);
		
	}

	protected UserOnSystemPrivileges getUserPrivileges(String userName, SystemState systemState) {
		return this.monitor.getUserPrivilegesManager().getUserPrivileges(UserContext.getContext(userName), systemState.getMachineId());
	}
	

}
