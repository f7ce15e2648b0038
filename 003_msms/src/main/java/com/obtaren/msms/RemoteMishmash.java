/*
 * Server-side remote entry point that adds per-user authorization to the inherited Mishmash
 * request handling and exposes administrative operations over RMI. Read paths first ask
 * AuthenticationCenter for the caller's per-system AuthInfo, then drop or annotate the systems,
 * entries and alerts that user may not see before results go back. Administrative calls gate on
 * isServerAdmin, which admits any call arriving from this host and otherwise checks the caller's
 * access code, then delegate to the shared monitor, MsAdminAuthentication, ScriptUtil, FileUtil or
 * SMTPConf. The monitor is a distributed one whose robot credentials are read live from
 * MsAdminAuthentication, and saved workspaces live in a container registered with
 * PersistentManager at construction.
 */
package com.obtaren.msms;

import com.obtaren.babysitter.BaseNotificationCenter;
import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.FileUtil;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MachineCommunicationInfo;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.authentication.exception.MsmsRobotUserNotSetException;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.alerts.Alert;
import com.obtaren.msms.db.alerts.AlertsMetaData;
import com.obtaren.msms.db.alerts.AlertsUtils;
import com.obtaren.msms.engine.DistributedMsmsMonitor;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.engine.tasks.distributedSystems.CassandraSharedSystemsHandler;
import com.obtaren.msms.engine.tasks.distributedSystems.ISharedSystemsHandler;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicenseManager;
import com.obtaren.msms.ndb.DBObject;
import com.obtaren.msms.ndb.NDBUtils;
import com.obtaren.msms.persistency.PersistentManager;
import com.obtaren.msms.persistency.WorkspacesContainer;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.management.CapacityDataManagerCSV;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.msms.trendanalysis.capacityplanning.report.ReportGenerator;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseReportGenerator;
import com.obtaren.smtp.SMTPConf;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.statistics.StatisticsManager;
import com.obtaren.utils.GeneralOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.FileAppender;

/**
 * Overrides the authorization hooks of Mishmash with AuthenticationCenter lookups; several hooks
 * remove items from the collections and maps they are given, so callers must pass modifiable ones
 * and read the filtered result from them.
 */
public class RemoteMishmash extends Mishmash{
	
	/**
	 * Fallback directory for DEBUG dump files, used when the log4j appender chain cannot be read.
	 */
	private static final String	LOG_PATH						= MSMSConf.getMsmsRootHome() + "/server/logs";
															
	/**
	 * Text of LOGIN_FAILURE_ERROR, reported when the user is known to a system but not authorized
	 * on it.
	 */
	private static final String	LOGIN_FAILURE_STATUS_STR		= "MSMS error - user is not authorized for this machine";
																
	/**
	 * Public so other classes can recognise the access-denied error by its code string.
	 */
	public static final String	ACCESS_DENIED_STATUS_CODE		= "USER_ACCESS_DENIED";
																
	private static final int	ACCESS_DENIED_STATUS_NUMERIC	= 4;
																
	private static final String	ACCESS_DENIED_STATUS_STR		= "MSMS error - user access is denied for this machine";
																
	/**
	 * Shares numeric code 3 with FAILED_TO_AUTHENTICATE_ERROR, so the two are told apart only by
	 * their code strings.
	 */
	private static MishmashError LOGIN_FAILURE_ERROR = new MishmashError(
			"LOGIN_FAILURE_USER_FAILED_TO_LOGIN", 3,
			LOGIN_FAILURE_STATUS_STR);
			
	/**
	 * Used when there is no AuthInfo for a system or when its lookup reports a failure to
	 * authorize.
	 */
	private static MishmashError FAILED_TO_AUTHENTICATE_ERROR = new MishmashError(
			"FAILED_TO_AUTH_USER", 3, "Failed to authenticate user.");
			
	/**
	 * The only error here with numeric code 4; returned by isMachineAuthorized after the other two
	 * checks pass.
	 */
	private static MishmashError USER_ACCESS_DENIED_ERROR = new MishmashError(
			ACCESS_DENIED_STATUS_CODE, ACCESS_DENIED_STATUS_NUMERIC,
			ACCESS_DENIED_STATUS_STR);
			
	/**
	 * Read each time createSharedSystemsHandler runs, so changing this public field affects only
	 * handlers created afterwards.
	 */
	public static String KEYSPACE="Keyspace1";
	
	/**
	 * Per-key workspace strings used by saveWorkspace and loadWorkspace; the constructor fills it
	 * from persistent storage and registers it with PersistentManager.
	 */
	private WorkspacesContainer workspaces = new WorkspacesContainer();
	
	/**
	 * Read once at class load from the mc_pool_size_remote property, defaulting to 50, and
	 * returned by getMcPoolSize.
	 */
	private final static int MC_POOL_SIZE_REMOTE = MSMSConf.getConf()
			.getPropertyAsInt("mc_pool_size_remote", 50);
	
    public RemoteMishmash(String username, String password) throws IOException{
    	super(username,password);
    	// Stored workspaces are loaded before the container is registered, so it already holds
    	// them when PersistentManager starts tracking it.
    	workspaces.initializeFromPersistent();
    	PersistentManager.getInstance().addContainer(workspaces);
    }
    
    @Override
    protected MsmsMonitor createMsmsMonitor()throws IOException{
    	// The shared-systems handler is built first because the monitor takes it as a constructor
    	// argument.
    	ISharedSystemsHandler h = createSharedSystemsHandler();
    	// Robot credentials are looked up from MsAdminAuthentication on every getter call rather
    	// than captured here, so a change made through setServerRobotCredentials is seen by later
    	// calls without rebuilding the monitor.
    	return new DistributedMsmsMonitor(h) {
    		@Override
			public String getUsername() {
				return MsAdminAuthentication.getInstance()
						.getRoboCredentials().getUsername();
			}
    		@Override
			public String getPassword() {
				return MsAdminAuthentication.getInstance()
						.getRoboCredentials().getPassword();
			}
    		@Override
    		public String getAccessCode() {
    			return MsAdminAuthentication.getInstance()
    					.getRoboCredentials().getAccessCode();
    		}
    	};
    }
    
    /**
     * Overridable factory; the default handler is keyed by the current value of KEYSPACE.
     */
    protected ISharedSystemsHandler createSharedSystemsHandler(){
    	return new CassandraSharedSystemsHandler(KEYSPACE);
    }
    
	/**
	 * Removes from systemsIds every system the user cannot use and returns a map from each removed
	 * id to its error; systemsIds itself becomes the filtered result. Statuses for all systems are
	 * fetched once up front instead of once per id.
	 */
	@Override
	protected Map<String, MishmashError> filterOutMachinesAccordingToAuth(
			Collection<String> systemsIds,
			IUserAuthData userAuthData) {
		Map<String, MishmashError> notMonitored = new HashMap<String, MishmashError>();
		Map<String, AuthenticationCenter.AuthInfo> machineStatus = AuthenticationCenter.instance().getAllSystemsStatuses(userAuthData);
		Iterator<String> systemIter = systemsIds.iterator();
		while (systemIter.hasNext()){
			String system = systemIter.next();
			// The CROSS_SYSTEM id is left in systemsIds unchecked and gets no error entry.
			if (system.equals("CROSS_SYSTEM")){
				continue;
			}
			AuthenticationCenter.AuthInfo info = machineStatus.get(system);
			// A missing status counts as failure: an id absent from the status map gets
			// FAILED_TO_AUTHENTICATE_ERROR rather than LOGIN_FAILURE_ERROR.
			if ((info == null) || info.isFailedToAuthorize()){
				notMonitored.put(system, FAILED_TO_AUTHENTICATE_ERROR);
				log.info("Failed to authorize the user with this system. id:" + system);
				systemIter.remove();
				continue;
			}
			// Reached only when the lookup did not fail; a known but unauthorized system gets
			// LOGIN_FAILURE_ERROR. Systems passing both checks stay in the collection.
			if (!info.isAuthorized()){
				log.info("The system is not authorized for user. id:" + system);
				notMonitored.put(system, LOGIN_FAILURE_ERROR);
				systemIter.remove();				
			}
		}
		
		return notMonitored;
	}
	
	/**
	 * Turns each requested change set into an MsmsChangesGetRequest for systems the user may read.
	 * Rejected systems get an error response written straight into the caller's response map and
	 * produce no request, so the returned list and the map together cover every input system; a
	 * repeated rejected id leaves a single map entry.
	 */
	@Override
	protected List<MsmsChangesGetRequest> buildChnagesGetRequestAccordingToAuthorization(
			Collection<IChangesGetRequest> systemsChanges, IUserAuthData userAuthData, Map<String, MishmashChangesGetResponse> response) {
		
		// One status lookup for all systems, shared by every iteration below.
		Map<String, AuthenticationCenter.AuthInfo> systemStatuses = AuthenticationCenter.instance().getAllSystemsStatuses(userAuthData);
		
		List<MsmsChangesGetRequest> changesGetRequest = new LinkedList<MsmsChangesGetRequest>();
		for (IChangesGetRequest systemChange : systemsChanges){
			String machineId = systemChange.getMachineId();
			AuthenticationCenter.AuthInfo info = systemStatuses.get(machineId);
			if ((info == null) || info.isFailedToAuthorize()){
				log.info("Info is null or failed to authorize. system:" + machineId);
				response.put(machineId, new MishmashChangesGetResponse(FAILED_TO_AUTHENTICATE_ERROR));
				continue;
			}
			
			if (!info.isAuthorized()){
				log.info("User is not authorized for a system. system:" + machineId);
				response.put(machineId, new MishmashChangesGetResponse(LOGIN_FAILURE_ERROR));
				continue;
			}
			
			// Type enums are sent by name; a null type collection yields an empty list, which is
			// still sent with the request.
			List<String> requiredObjects = new LinkedList<String>();
			Collection<DbObjectTypeEnum> objects = systemChange.getTypes();
			if (objects != null){
				for (DbObjectTypeEnum dbObject : objects){
					requiredObjects.add(dbObject.name());
				}
			}
			//create the required objects related on the groups.
			List<String> authorizedObjects = createRequiredObjectsAccordingToAuthorization(machineId, requiredObjects);
			
			// Change index, up-to-date flag and add/remove-only flag are copied unchanged from the
			// client request.
			changesGetRequest.add(new MsmsChangesGetRequest(machineId, authorizedObjects, systemChange.getChangeIndex(), systemChange.isUpToDate(), systemChange.considerOnlyAddRemove()));
		}
		
		
		return changesGetRequest;
	}
	
	/**
	 * Returns the very list it is given, so the request holds the same list object that was built
	 * from the type names.
	 */
	private List<String> createRequiredObjectsAccordingToAuthorization(String machineId, List<String> requestRequiredObjects){
		return requestRequiredObjects;
	}
	
	/**
	 * Returns null when none of the three error cases applies, and an error response otherwise.
	 * Checks run in order: missing or failed info, then not authorized, then access denied, so a
	 * status that is both not authorized and access denied reports LOGIN_FAILURE_ERROR.
	 */
	@Override
	protected MishmashMapResponse isMachineAuthorized(
			IUserAuthData userAuthData, String machineName) {
		AuthenticationCenter.AuthInfo info = AuthenticationCenter.instance().getMachineAuthInfo(userAuthData, machineName);
		if ((info == null) || info.isFailedToAuthorize())
			return new MishmashMapResponse(FAILED_TO_AUTHENTICATE_ERROR);
		
		if (info.isNotAuthorized())
			return new MishmashMapResponse(LOGIN_FAILURE_ERROR);
		
		if (info.isAccessDenied()) {
			return new MishmashMapResponse(USER_ACCESS_DENIED_ERROR);
		}
		
		return null;
	}
	
	/**
	 * Walks the systems-summary objects keyed by object name, first feeding each entry into the
	 * monitor's domain counters and aggregates, then removing entries of systems the user is not
	 * authorized on and stamping the rest with the user's group, category, status and domain
	 * privileges. The objects map is modified in place.
	 */
	@Override
	protected void updateSystemSummaryAccordingToAuth(
			Map<String, Map<String, IMsmsParameterValue>> objects,
			IUserAuthData userAuthData) {
		Map<String, AuthenticationCenter.AuthInfo> allSystemsStatus = AuthenticationCenter.instance().getAllSystemsStatuses(userAuthData);
		
		Iterator<String> itrKeys = objects.keySet().iterator();
		while (itrKeys.hasNext()){
			String key = itrKeys.next();
			Map<String, IMsmsParameterValue> map = objects.get(key);
			
			// Only entries that carry a pools count update domain object counters, and only for
			// systems that have domains.
			if(map.containsKey(NDBUtils.ObjectsCount.POOLS_COUNT.getKeyName())){
				String systemId = ParsingUtils.getSystemIdFromSystemData(key);
				if(monitor.hasDomains(systemId)){
					this.monitor.updateDomainObjectCounters(systemId, map, UserContext.getContext(userAuthData.getUsername()));
				}
			}
			
			// Aggregated domain data is updated for every entry; a DbException is logged so the
			// remaining entries are still processed.
			try {
				this.monitor.updateDomainAggregatedData(ParsingUtils.getSystemIdFromSystemData(key), map, UserContext.getContext(userAuthData.getUsername()));
			} catch (DbException e1) {
				log.error("DbException exception: ", e1);
			}
			
			// Uncleared events are pushed only for systems with domains; a failure here is logged
			// and does not stop the loop.
			if (map.containsKey("uncleared_events_count")){
				String systemId = ParsingUtils.getSystemIdFromSystemData(key);
				if(monitor.hasDomains(systemId)){
					try {
						this.monitor.updateDomainUnclearedEventsCount(UserContext.getContext(userAuthData.getUsername()), systemId, map);
					} catch (DbException e) {
						log.error("DbException exception: ", e);
					}
				}
			}
			
			// Entries without a machine_id field are kept as they are: they have already fed the
			// domain updates above but receive no user fields.
			IMsmsParameterValue machineId = map.get("machine_id");
			if (machineId == null)
				continue;
			// Removal happens after the domain updates, so entries of unauthorized systems have
			// still been counted by the monitor before they are dropped.
			AuthenticationCenter.AuthInfo auth = allSystemsStatus.get(machineId.getValue().toString());
			if ((auth == null) || (!auth.isAuthorized())){
				itrKeys.remove();
				continue;
			}
			
			
			//else - update the group of the user on this system.
			String group = auth.getGroup();
			// A null group is written as an empty string so the field is always present on
			// authorized entries.
			map.put("user_group", new MsmsStringValue((group == null) ? "" : group));
			map.put("user_category", new MsmsStringValue(auth.getCategory()));
			map.put("user_auth_status", new MsmsStringValue("authorized"));
			try{
				
				// A failure while reading privileges is logged and skipped, leaving the entry
				// authorized but without the domain fields.
				UserOnSystemPrivileges userPrivileges = getUserPrivileges(machineId.getValue().toString(), userAuthData);
				boolean hasDomains = (userPrivileges != null) && (!userPrivileges.getDomains().isEmpty());
				// Having no privilege record counts as global access: a null result gives
				// has_domians "false" and global_domain_access "true".
				boolean hasGlobalAccess = (userPrivileges == null) || (userPrivileges.isGlobalAdmin()) || (userPrivileges.isSuperUser());
				String domains = null;
				if(userPrivileges != null){
					// The domians field is written only when the joined domain set is non-empty.
					domains = GeneralOperations.setToString(userPrivileges.getDomains());
					if(!domains.isEmpty()){
						map.put("domians", new MsmsStringValue(domains));	
					}
				}
				map.put("has_domians", new MsmsStringValue(Boolean.toString(hasDomains)));
				map.put("global_domain_access", new MsmsStringValue(Boolean.toString(hasGlobalAccess)));
			}catch(Exception e){
				log.error(e.getMessage(),e);
			}
			
			// Access denied only rewrites an existing status field; entries without one get no
			// status added.
			if (auth.isAccessDenied()){
				if (map.containsKey("status")){
					map.put("status", new MsmsStringValue("access_denied"));
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Removes entries whose system is not among the user's monitored machine ids, using the object
	 * type to decide how the system is read from each key, and then, for the systems summary only,
	 * adds placeholder status entries.
	 */
	@Override
	protected void filterAccordingToAuthorization(
			Map<String, Map<String, IMsmsParameterValue>> objects,
			IUserAuthData userAuthData, final DbObjectTypeEnum objectType) {
		Collection<String> authenticatedMachines = userAuthData.getUserMonitoredMachinesIds();
		Iterator<Map.Entry<String, Map<String, IMsmsParameterValue>>> entryIterator = objects.entrySet().iterator();
		while (entryIterator.hasNext()){	
			Map.Entry<String, Map<String, IMsmsParameterValue>> entry = entryIterator.next();
			if (!isEntryAuthenticated(UserContext.getContext(userAuthData.getUsername()),objectType, entry, authenticatedMachines)){
					entryIterator.remove();
			}
 		}
		
		// Runs after the removal loop so the placeholder entries are never themselves filtered.
		createMachineStatusObjectForNonAuthenticatedMachines(userAuthData,authenticatedMachines,objects,objectType);
		
	}
	
	/**
	 * Acts only for SYSTEMS_SUMMARY requests: every id from a fresh call to
	 * getUserMonitoredMachinesIds that is not in the authenticatedMachines collection passed in
	 * gets an authentication-failure status entry.
	 */
	private void createMachineStatusObjectForNonAuthenticatedMachines(IUserAuthData userAuthData,Collection<String> authenticatedMachines,Map<String, Map<String, IMsmsParameterValue>> objects,DbObjectTypeEnum objectType){
		if (DbObjectTypeEnum.SYSTEMS_SUMMARY.equals(objectType)){
			for (String monitoredMachineId : userAuthData.getUserMonitoredMachinesIds()){
				if (!authenticatedMachines.contains(monitoredMachineId)){ // Authentication Failure Machine status
					addMachineStatusAuthenticationFailure(monitoredMachineId,objects);
				}
				
			}
		}
	}
	
	/**
	 * Builds a minimal status record of machine id, status "Authentication Failure" and
	 * is_connected "false"; an existing entry under the same key is replaced.
	 */
	private void addMachineStatusAuthenticationFailure(String machineId,Map<String, Map<String, IMsmsParameterValue>> objects){
		Map<String, IMsmsParameterValue> statusMap = new HashMap<String, IMsmsParameterValue>();
		statusMap.put("machine_id", new MsmsStringValue(machineId));
		statusMap.put("status", new MsmsStringValue("Authentication Failure"));
		statusMap.put("is_connected", new MsmsStringValue(Boolean.FALSE.toString()));
		objects.put(createMachineStatusKey(machineId), statusMap);
	}
	
	/**
	 * Example: machine id "m1" gives the key "machine_status~m1~machine_status~SYSTEMS_SUMMARY".
	 */
	private String createMachineStatusKey(String machineId){
		StringBuilder sb = new StringBuilder();
		sb.append("machine_status~")
		.append(machineId).append("~machine_status")
		.append("~")
		.append("SYSTEMS_SUMMARY");
		return sb.toString();
	}
	
	/**
	 * Non-connectivity alerts always pass. A connectivity alert passes only when both machines are
	 * among the authenticated machines and both target ids are present and visible to the user; a
	 * missing target id counts as hidden. Example: first target visible, second_target_id absent,
	 * gives false.
	 */
	@Override
	protected boolean isAlertAuthenticated(UserContext userContext, Map<String, IMsmsParameterValue> alert, Collection<String> authenticatedMachines){
		String alertType = alert.get("type").getValue().toString();
		
		if(!AlertsMetaData.AlertType.CONNECTIVITY.toString().equals(alertType)){
			return true;
		}
		
		String machine1 = alert.get("first_machine_id").getValue().toString();
		String machine2 = alert.get("second_machine_id").getValue().toString();
		
		if(!authenticatedMachines.contains(machine1) || !authenticatedMachines.contains(machine2)){
			return false;
		}
		
		// This variable is reused for the second target further down.
		IMsmsParameterValue localTargetValue = alert.get("first_target_id");
		boolean localTargetVisible = false;
		if(localTargetValue != null){
			String localTargetId = localTargetValue.getValue().toString();
			localTargetVisible = isTargetVisibleForUser(userContext, machine1, localTargetId);
		}
		
		localTargetValue = alert.get("second_target_id");
		boolean remoteTargetVisible = false;
		if(localTargetValue != null){
			String remoteTargetId = localTargetValue.getValue().toString();
			remoteTargetVisible= isTargetVisibleForUser(userContext, machine2, remoteTargetId);
		}
		
		return localTargetVisible && remoteTargetVisible;
	}
	
	/**
	 * The type's descriptive name decides how the key is parsed: with none, the key is read as a
	 * nested object key, otherwise as an object name. Either way the entry passes only if the
	 * resolved system is in authenticatedMachines.
	 */
	private boolean isEntryAuthenticated(UserContext userContext, final DbObjectTypeEnum objectType, Map.Entry<String, Map<String, IMsmsParameterValue>> entry, Collection<String> authenticatedMachines){
		
		String machine = null;
		
		String key = entry.getKey();
		Map<String, IMsmsParameterValue> value = entry.getValue();
		if (objectType.getDescriptiveName() == null){
			// Connectivity entries must also have their second machine authenticated and at least
			// one of their two targets visible.
			if (ParsingUtils.getObjectTypeFromObjectName(key).equals("connectivity")){
				String machine2 = value.get("second_machine_id").getValue().toString();
				if(!authenticatedMachines.contains(machine2)){
					return false;
				}
				// Any failure while reading these fields, such as a missing first_machine_id,
				// rejects the entry instead of propagating.
				try{
					String machine1 = value.get("first_machine_id").getValue().toString();
					IMsmsParameterValue localTargetValue = value.get("first_target_id");
					boolean localTargetVisible = false;
					if(localTargetValue != null){
						String localTargetId = localTargetValue.getValue().toString();
						localTargetVisible = isTargetVisibleForUser(userContext, machine1, localTargetId);
					}
					
					localTargetValue = value.get("second_target_id");
					boolean remoteTargetVisible = false;
					if(localTargetValue != null){
						String remoteTargetId = localTargetValue.getValue().toString();
						remoteTargetVisible = isTargetVisibleForUser(userContext, machine2, remoteTargetId);
					}
					
					if(!localTargetVisible && !remoteTargetVisible){
						// both targets are hidden. 
						return false;
					}
					if(!localTargetVisible || !remoteTargetVisible){
						// one of targets is hidden - mark mirroring possible as false
						value.put("is_mirroring_possible", new MsmsStringValue(Boolean.FALSE.toString()));
					}
				} catch (Exception e) {
					log.error(String.format("Failed to check connectivity domains - key=%s", key), e);
					return false;
				}
			}
			// The system taken from the key must also be authenticated, in addition to the second
			// machine checked above for connectivity entries.
			machine = ParsingUtils.getSystemNameFromNestedObjectKey(key);
		}
		else{
			machine = ParsingUtils.getSystemNameFromObjectName(key);
		}
		if (!authenticatedMachines.contains(machine)){
			return false;
		}
		return true;	
	}
	
	@Override
	public String getMachineIdByAddress(IUserAuthData userAuthData, String address){
		return super.getMachineIdByAddress(userAuthData, address);
	}	
	
	/**
	 * With no names given, the search covers every system the user is authorized on; otherwise
	 * unauthorized names are removed from the caller's collection in place, so it must be
	 * modifiable. The search itself runs under the user's context.
	 */
	@Override
	public SearchResults search(Collection<String> machineNames,
			Collection<DbObjectTypeEnum> objectTypes, String searchString,
			Map<DbObjectTypeEnum, FilterAttribute> searchFilters, int maxResults, 
			ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) {
		if (machineNames == null){
			Collection<String> authorizedMachines = getAuthorizedMachines(userAuthData).keySet();
			machineNames = authorizedMachines;
		}
		else{
			Iterator<String> itr = machineNames.iterator();
			while (itr.hasNext()){
				String machineName = itr.next();
				// Only isAuthorized is tested here; an access-denied status does not remove the
				// system from the search.
				if (!isAuthorized(userAuthData, machineName)){
					itr.remove();
					log.info("The user is not authorized for this system:" + machineName);
				}
			}
		}
		UserContext userContext = UserContext.getContext(userAuthData.getUsername());
	
		SearchResults res = monitor.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, order, userContext);
		
		return res;
	}
	
	
	/**
	 * Adds nothing to the monitor: it resolves the addresses to the id of an already monitored
	 * system and throws MsmsMachineNotMonitoredException when none matches.
	 */
	@Override
	public String addMachineByAddress(IUserAuthData userAuthData, String... addresses) throws InterruptedException, MsmsException {
		String id = null;
		log.info("Starting to add machine: " + Arrays.asList(addresses));
		// The first address that resolves wins; for addresses A and B where only B resolves, B's
		// id is returned and later addresses are not tried.
		for (String address : addresses) {
			id = monitor.getMachineIdByMnagementAddress(MachineCommunicationInfo
					.getMachineFromAddress(address));
			if (id != null){
				break;
			}
		}
		return authenticateSystemAndAdd(userAuthData, id,addresses);
	}
	
	/**
	 * Throws when id is null; otherwise logs and returns the id unchanged.
	 */
	private String authenticateSystemAndAdd(IUserAuthData userAuthData,
			String id, String... addresses)
			throws MsmsMachineNotMonitoredException {
		if (id == null) {
			log.error("Machine is not monitored, addresses: " + Arrays.asList(addresses));
			throw new MsmsMachineNotMonitoredException(addresses);
		}
		log.info("Finished initial machine adding: " + Arrays.asList(addresses) + ", returned id: " + ((id == null) ? "null": id));

		return id;

	}
	
	/**
	 * Looks the system up by id and returns its configured machine IPs; an unknown id throws
	 * MsmsMachineNotMonitoredException.
	 */
	@Override
	public String[] addSystemById(IUserAuthData userAuthData, String systemId) 
			throws MsmsMachineNotMonitoredException {
		SystemState system = monitor.getSystem(systemId);
		if (system == null) {
			log.error("Machine is not monitored, systemId: " + systemId);
			throw new MsmsMachineNotMonitoredException(new String[]{systemId});
		}
		return system.getSysConfig().getMachineIPs();
	}
	
	/**
	 * Only server admins add systems; for anyone else nothing is added and null is returned
	 * without an exception, unlike the remove and suspend calls.
	 */
	@Override
	public String addMachineByAddressToMonitor(IUserCredentialsProvider credentials, String... addresses) throws InterruptedException, MsmsException,
			RemoteException {
		
		log.info("Starting to add machine: " + Arrays.asList(addresses));
		String id = null;
		
		if(isServerAdmin(credentials)){
			id = monitor.addSystem(addresses);
		}

		log.info("Finished initial machine adding: " + Arrays.asList(addresses) + ", returned id: " + id);
		
		return id;
	}
	
	/**
	 * Works as remove then add: the old system is removed first and the addresses are added as a
	 * new system, returning whatever addMachineByAddressToMonitor returns. If removal reports
	 * false, nothing is added and null is returned; a non-admin gets the authorization exception
	 * from the removal step.
	 */
	@Override
	public String modifyMachineAddressToMonitor(IUserCredentialsProvider credentials, String machineId, String... address) throws InterruptedException, MsmsException,
	RemoteException {
		log.info("Starting to modify machine ips: " + Arrays.asList(address));
		
		if (removeMachineByIdFromMonitor(credentials, machineId)){
			String id = addMachineByAddressToMonitor(credentials, address);
			log.info("Finished modify machine ips: " + Arrays.asList(address) + ", returned id: " + id);
			return id;
		}
		
		return null;
	}
	
	@Override
	public boolean removeMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId) throws MsmsAUthenticationFailureException, RemoteException {
		if(isServerAdmin(credentials)){
			log.info("remove machine " + machineId);
			return monitor.removeSystem(machineId);
		}
		
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.REMOVE_SYSTEM_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to remove system.",
				"User not authorized.");
	}
	
	@Override
	public boolean suspendMachineByIdFromMonitor(
			IUserCredentialsProvider credentials, String machineId) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {

		if (isServerAdmin(credentials)) {
			log.info("suspend machine " + machineId);
			return suspendMachine(machineId);
		}

		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.SUSPEND_SYSTEM_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to suspend system.",
				"User not authorized.");
	}
	
	private boolean suspendMachine(String machineId){
		return monitor.suspendMachine(machineId);
	}
	
	
	/**
	 * Returns true only if every suspension succeeded. suspendMachine is called before the && is
	 * evaluated, so every system is attempted even after a failure; results true, false, true give
	 * false with all three tried.
	 */
	@Override
	public boolean suspendAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {

		if (isServerAdmin(credentials)) {
			log.info("suspend all machines");
			boolean totalResult = true;
			List<String> systemsIds = monitor.getManagerInstance().getSystemsIds(null);
			for (String systemId : systemsIds) {
				boolean suspendResult = suspendMachine(systemId);
				totalResult = totalResult && suspendResult;
			}
			return totalResult;
		}

		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.SUSPEND_ALL_SYSTEMS_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to suspend systems.",
				"User not authorized.");
	}
	
	/**
	 * Every system id the manager reports is passed to reauthMachine after the admin check.
	 */
	@Override
	public void reauthNotAuthorizedSystems(IUserCredentialsProvider credentials)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {

		if (!isServerAdmin(credentials)) {
			throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.REAUTHORUIZE_SYSTEM_NOT_AUTHORIZED,
					"User " + credentials.getUsername()
							+ " not authorized to reauthNotAuthorizedSystems systems.",
					"User not authorized.");
		}

		log.info("re-auth all not authorized machines.");
		List<String> systemsIds = monitor.getManagerInstance().getSystemsIds(
				null);
		for (String systemId : systemsIds) {
			monitor.reauthMachine(systemId);
		}
		return;
	}
	
	/**
	 * Aggregates like suspendAllSystemsFromMonitor: all systems are attempted, and one false
	 * result makes the total false.
	 */
	@Override
	public boolean resumeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {

		if (isServerAdmin(credentials)) {
			log.info("resume all machines");
			boolean totalResult = true;
			List<String> systemsIds = monitor.getManagerInstance().getSystemsIds(null);
			for (String systemId : systemsIds) {
				boolean resumeMachine = resumeMachine(systemId);
				totalResult = totalResult && resumeMachine;
			}
			return totalResult;
		}

		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.RESUME_ALL_SYSTEMS_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to resume systems.",
				"User not authorized.");
	}
	
	@Override
	public boolean resumeMachineByIdFromMonitor(
			IUserCredentialsProvider credentials, String machineId) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {

		if (isServerAdmin(credentials)) {
			log.info("resume machine " + machineId);
			return resumeMachine(machineId);
		}

		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.RESUME_SYSTEM_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to resume system.",
				"User not authorized.");
	}
	
	/**
	 * Adds the robot account with category storageadmin on each system through the user_define
	 * action, then runs the designation call for the same ids. Only the add result is returned;
	 * the designation response is discarded, but its exceptions still propagate after the add has
	 * been sent.
	 */
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performAddSystemsAccountUser(String reqId,
			Collection<String> systemsIds, String systemAdminUser, String systemAdminPassword, boolean isQuery,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		Map<String, String> extraActionParameteres = new HashMap<String, String>();
		extraActionParameteres.put("category", "storageadmin");
		MishmashRmiResponse<T> result = performInternalAddSystemsAccountUser(reqId, systemsIds, systemAdminUser,
				systemAdminPassword, isQuery, userAuthData, "user_define", extraActionParameteres);
		performDesignateSystemsAccountUser(reqId, systemsIds, systemAdminUser, systemAdminPassword, isQuery,
				userAuthData);
		return result;
	}
	
	/**
	 * Same path as the add with the user_update action and no extra parameters, so no category is
	 * sent.
	 */
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performUpdateSystemsAccountUser(String reqId,
			Collection<String> systemsIds, String systemAdminUser, String systemAdminPassword, boolean isQuery,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		return performInternalAddSystemsAccountUser(reqId, systemsIds, systemAdminUser, systemAdminPassword, isQuery,
				userAuthData, "user_update", null);
	}
	
	/**
	 * Sends designate_msm_user_set naming the robot user to the qualifying systems among the given
	 * ids; caller credentials and the query flag go in the shared parameters. When no system
	 * qualifies, no call is made and an empty response is returned.
	 */
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performDesignateSystemsAccountUser(String reqId,
			Collection<String> systemsIds, String systemAdminUser, String systemAdminPassword, boolean isQuery,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		if (isServerAdmin(userAuthData)) {
			Map<String, String> msmsParams = new HashMap<String, String>();
			msmsParams.put("_username", systemAdminUser);
			msmsParams.put("_user_password", systemAdminPassword);
			msmsParams.put("_is_query", Boolean.toString(isQuery));
			Map<String, Map<String, String>> sysParams = new HashMap<String, Map<String, String>>();
			for (String systemId : systemsIds) {
				SystemState system = monitor.getSystem(systemId);
				// only systems without a designated user or supporting version 11.5 get the designation
				if (!"NO_DESIGNATED_MSM_USER".equals(system.getS_lastState())
						&& !system.isSupportingVersion(VersionRange.VersionEnum.Version_11_5)) {
					continue;
				}
				Map<String, String> actionParameteres = new HashMap<String, String>();
				actionParameteres.put("name", MsAdminAuthentication.getInstance().getRoboCredentials().getUsername());
				sysParams.put(systemId, actionParameteres);
			}
			if (sysParams.size() > 0) {
				// Only the qualifying ids are passed, not the full systemsIds collection.
				return performCall(reqId, new ArrayList<String>(sysParams.keySet()), "designate_msm_user_set", sysParams, msmsParams, userAuthData);
			}
			return new MishmashRmiResponse<T>();
		}
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.UPDATE_USER_NOT_AUTHORIZED,
				"User " + userAuthData.getUsername() + " not authorized to perform update user.",
				"User not authorized.");
	}
	
	@Override
	public boolean importCapacityData(String filePath, IUserAuthData userAuthData) throws RemoteException,
			MsmsException {
		// The cast relies on createMsmsMonitor having built a DistributedMsmsMonitor.
		return ((DistributedMsmsMonitor) monitor).getCapacityDataManager().importSystemsData(filePath);
	}
	
	/**
	 * Resets capacity data for all systems or for one. For a single system the first address that
	 * resolves to a monitored id is used; if none resolves, null is passed as the id. With
	 * allSystems true the addresses are ignored. Returns null when no capacity manager exists.
	 */
	@Override
	public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean allSystems, String[] systemAddresses,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		String systemId = null;
		if (!allSystems && systemAddresses != null) {
			// first address that resolves to a monitored system
			for (int i = 0; i < systemAddresses.length && systemId == null; i++) {
				systemId = getMachineIdByAddress(userAuthData, systemAddresses[i]);
			}
		}
		CapacityDataManagerCSV cdm = monitor.getCapacityDataManager();
		if (cdm == null) {
			return null;
		}
		return cdm.resetSystemsData(allSystems, systemId);
	}
	
	/**
	 * Shared body for add and update; needs server admin and a non-empty robot password. Each
	 * system gets the robot user name, its password as both password and password_verify, and any
	 * extras, which are merged last and so override same-named keys. Example: with extras
	 * {category=storageadmin}, system s1 receives user, password, password_verify and category.
	 */
	private <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performInternalAddSystemsAccountUser(String reqId,
			Collection<String> systemsIds, String systemAdminUser, String systemAdminPassword, boolean isQuery,
			IUserAuthData userAuthData, String action, Map<String, String> extraActionParameteres)
			throws RemoteException, MsmsException {
		log.info("Start performInternalAddSystemsAccountUser with action=" + action + " for "
				+ Arrays.toString(systemsIds.toArray()));
		if (isServerAdmin(userAuthData)) {
			String roboPass = MsAdminAuthentication.getInstance().getRoboCredentials().getPassword();
			// A null or empty robot password raises MsmsRobotUserNotSetException before any call
			// is sent.
			if (roboPass != null && !roboPass.equals("")) {
				Map<String, Map<String, String>> sysParams = new HashMap<String, Map<String, String>>();
				Map<String, String> msmsParams = new HashMap<String, String>();
				msmsParams.put("_username", systemAdminUser);
				msmsParams.put("_user_password", systemAdminPassword);
				msmsParams.put("_is_query", Boolean.toString(isQuery));
				for (String system : systemsIds) {
					Map<String, String> actionParameteres = new HashMap<String, String>();
					actionParameteres.put("user",
							MsAdminAuthentication.getInstance().getRoboCredentials().getUsername());
					actionParameteres.put("password",
							MsAdminAuthentication.getInstance().getRoboCredentials().getPassword());
					actionParameteres.put("password_verify",
							MsAdminAuthentication.getInstance().getRoboCredentials().getPassword());
					if (extraActionParameteres != null) {
						actionParameteres.putAll(extraActionParameteres);
					}
					sysParams.put(system, actionParameteres);
				}
				return performCall(reqId, systemsIds, action, sysParams, msmsParams, userAuthData);
			}
			throw new MsmsRobotUserNotSetException("System Machine Account password is not set.");
		}
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.UPDATE_USER_NOT_AUTHORIZED,
				"User " + userAuthData.getUsername() + " not authorized to perform update user.",
				"User not authorized.");
	}
	
	@Override
	public void invalidateAllAuthSessions(IUserCredentialsProvider credentials) throws RemoteException,
			MsmsAUthenticationFailureException {
		if (isServerAdmin(credentials)) {
			log.info("invalidate all authentication sessions.");
			AuthenticationCenter.instance().invalidateAll();
			return;
		}
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.INVALIDATE_ALL_AUTH_SESSIONS_NOT_AUTHORIZED,
				"User " + credentials.getUsername() + " not authorized to invalidate all auth sessions.",
				"User not authorized.");
	}
	
	/**
	 * Passed straight to AuthenticationCenter without the server admin check that
	 * invalidateAllAuthSessions applies.
	 */
	@Override
	public boolean invalidateUserAuthSessions(IUserCredentialsProvider credentials, boolean isForce)
			throws RemoteException {
		return AuthenticationCenter.instance().invalidateUser(credentials, isForce);
	}
	
	@Override
	public long getTimeTillInvalidateEnabled(IUserCredentialsProvider credentials) throws RemoteException {
		return AuthenticationCenter.instance().getTimeTillInvalidateEnabled(credentials);
	}

	private boolean resumeMachine(String machineId) {
		return monitor.resumeMachine(machineId);
	}

	@Override
	public boolean removeMachineById(String machineId){
		return true;
	}
	
	
	@Override
	public void removeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws MsmsException, RemoteException {
		if(isServerAdmin(credentials)){
			log.info("remove all systems");
			monitor.removeAllMachines();
			return;
		}
		
		throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.REMOVE_ALL_SYSTEMS_NOT_AUTHORIZED,
					"User " + credentials.getUsername() + " not authorized to remove all system.",
					"User not authorized.");
	}
	
	@Override
	public void stopMonitorAndClear() {}
	
	
	
	
	/**
	 * The key set of this map is the default machine list in search.
	 */
	@Override
	protected Map<String, AuthenticationCenter.AuthInfo> getAuthorizedMachines(IUserAuthData userAuthData) {
		return AuthenticationCenter.instance().getAuthorizedSystems(userAuthData);
		
	}
	
	/**
	 * A system with no AuthInfo counts as not authorized.
	 */
	private boolean isAuthorized(IUserAuthData userAuthData, String address){
		AuthenticationCenter.AuthInfo info = AuthenticationCenter.instance().getMachineAuthInfo(userAuthData, address);
		return (info != null) && info.isAuthorized();
	}
	
	/**
	 * Pass-through calls use the caller's own username.
	 */
	@Override
	protected String getPassThroughUsername(IUserAuthData userAuthData) {
		return userAuthData.getUsername();
	}

	/**
	 * Pass-through calls use the caller's own password.
	 */
	@Override
	protected String getPassThroughPassword(IUserAuthData userAuthData) {
		return userAuthData.getPassword();
	}
	
	@Override
	public String getServerVersion() {
		return getMishmashVersion();
	}
	
	/**
	 * Calls arriving from this host are admitted without any credential check; all others must
	 * present an access code that MsAdminAuthentication accepts. Every admin-only operation in
	 * this class goes through here.
	 */
	@Override
	public boolean isServerAdmin(IUserCredentialsProvider credentials)
			throws MsmsAUthenticationFailureException, RemoteException {
		
		//Calls performed from localhost are allowed
		if (isRMICallFromLocal()) {
			log.info("The request is from localhost - allow it.");
			return true;
		}
		return MsAdminAuthentication.getInstance().authenticateAdminUser(
				credentials.getAccessCode());
	}
	
    /**
     * Compares the RMI caller's host with the loopback literal and Mishmash.localIp. Returns false
     * when localIp is unknown or when no RMI call is in progress, because getClientHost throws
     * ServerNotActiveException outside a remote call thread.
     */
    private boolean isRMICallFromLocal(){
    	if (Mishmash.localIp == null){
    		return false;
    	}
    	String callerIp = null;
    	try {
			callerIp = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			log.error("Caugh exceptionr during getClientHost", e);
			return false;
		}		
    	return "127.0.0.1".equals(callerIp) || Mishmash.localIp.equals(callerIp);
    }
    
	/**
	 * Remote callers must first prove the old admin password; local callers can set a new one
	 * without it.
	 */
	@Override
	public MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(
			String oldPw, String newPw) throws RemoteException,
			MsmsAUthenticationFailureException{
		if (!isRMICallFromLocal()){
			if (!MsAdminAuthentication.getInstance().authenticateAdminUser(oldPw)) {
				
				throw new MsmsAUthenticationFailureException(
						MsmsException.EXCEPTION_CODE.SET_SERVER_ADMIN_CREDENTIALS_NOT_AUTHORIZED,
						"Admin password is incorrect. You are not authorized to set server admin credentials.",
						"User not authorized.");
			}
		}
		log.info("setServerAdminCredentials");
		return MsAdminAuthentication.getInstance().setAdminCredentials(newPw);
	}

	
	/**
	 * Needs server admin; on SUCCESS every monitored system is flagged so it picks up the new
	 * robot identity. newUser and newPw are passed on, while oldUser is used in the failure
	 * message.
	 */
	@Override
	public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(IUserCredentialsProvider credentials,
			String oldUser,
			String oldPw, String newUser,
			String newPw) throws RemoteException,
			MsmsAUthenticationFailureException,
			MsmsAdministrationNotSupportedException {
		if (isServerAdmin(credentials)){

			log.info("setServerRobotCredentials");
			MsAdminAuthentication.ChangeCredentialsResult setRoboCredentials = MsAdminAuthentication
					.getInstance()
					.setRoboCredentials(newUser, newPw);
			if (MsAdminAuthentication.ChangeCredentialsResult.SUCCESS
					.equals(setRoboCredentials)) {
				setRoboChangedInSystems();
			}

			return setRoboCredentials;
			
		}
		
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.SET_SERVER_ADMIN_CREDENTIALS_NOT_AUTHORIZED,
				"User " + oldUser + " not authorized to set robot credentials.",
				"User not authorized.");
		
	}
	
	/**
	 * A successful domain name change flags every system the same way a credential change does.
	 */
	@Override
	public boolean setServerRobotDomainName(IUserCredentialsProvider credentials,
			String domainName) throws RemoteException,
			MsmsAUthenticationFailureException {
		if(isServerAdmin(credentials)){
			boolean result = MsAdminAuthentication.getInstance().setRobotDomainName(domainName);
			
			if (result){
				setRoboChangedInSystems();
			}
			return result;
		}
		throw new MsmsAUthenticationFailureException(
				MsmsException.EXCEPTION_CODE.SET_SERVER_ROBOT_DOMAIN_NAME_NOT_AUTHORIZED,
				"Admin password is incorrect. You are not authorized to set server admin credentials.",
				"User not authorized.");
	}
	
	/**
	 * Splits the robot user name at '@': "robo@corp" gives user "robo" and domain "corp", while
	 * "robo" gives no domain and uses the two-argument constructor. Only whether a password is set
	 * is reported, never the password itself. A name like "a@b@c" keeps user "a" and domain "b".
	 */
	@Override
	public RobotUserData getServerRobotUserData(IUserCredentialsProvider credentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		
		IUserCredentialsProvider credentialsProvider = MsAdminAuthentication
		.getInstance().getRoboCredentials();
		
		String password = credentialsProvider.getPassword();
		String[] temp =credentialsProvider.getUsername().split("@");
		String userName = temp[0];
		String domainName = null;
		
		// A null or empty password counts as not set.
		boolean isPasswordSet = (password==null || password.equals(""))?false:true;
		if (temp.length>1){
			domainName = temp[1];
		}

		if (domainName==null){
			return new RobotUserData(userName, isPasswordSet);
		}
		else {
			return new RobotUserData(userName, domainName, isPasswordSet);
		}
	}

	/**
	 * Marks every machine the monitor lists; ids that have no SystemState are skipped.
	 */
	private void setRoboChangedInSystems() {
		List<String> machines = monitor.getMachines();
		for (String machineId : machines) {
			SystemState system = monitor.getSystem(machineId);
			if (system != null){
				system.setRoboChanged();
			}
		}
	}
	
	/**
	 * Stores data under key and always reports true.
	 */
	@Override
	public boolean saveWorkspace(String key,String data) throws RemoteException{
		workspaces.addWorkspace(key,data);
		return true;
	}
	
	@Override
	public String loadWorkspace(String key) throws RemoteException{
		return workspaces.getWorkspace(key);
	}

	@Override
	protected void convertRawDataToResponse(AConsolidatedResponse response){}


	/**
	 * Passed straight to the monitor with the caller's auth data.
	 */
	@Override
	public MishmashMapResponse performDbOperation(String reqId,
			DbOperation<?> operation,
			IUserAuthData userAuthData)
					throws MsmsRequestLimitReachedException, RemoteException {
		return monitor.performDbOperation(reqId, operation, userAuthData);
	}

	
	/**
	 * Admin only; any failure inside FileUtil.gatherLogs is wrapped in a ServerException, which is
	 * a RemoteException subtype for the RMI client.
	 */
	@Override
	public String gatherServerLogs(IUserAuthData userAuthData)
			throws MsmsAUthenticationFailureException, RemoteException {
		if (!isServerAdmin(userAuthData)) {
			throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.GATHER_LOGS_NOT_AUTHORIZED,
					"User not authorized to gather logs",
					"User not authorized to gather logs");
		}
		try{
			return FileUtil.gatherLogs();
		}
		catch(Exception e){
			throw new ServerException("Failed to gather logs", e);
		}
	}
	
	@Override
	public String gatherAuditLog(IUserAuthData userAuthData)
			throws MsmsAUthenticationFailureException, RemoteException {
		if (!isServerAdmin(userAuthData)) {
			throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.GATHER_LOGS_NOT_AUTHORIZED,
					"User not authorized to gather logs",
					"User not authorized to gather logs");
		}
		// The archive goes to Audit.zip in the exported files directory, and the caller gets just
		// its name, not a path.
		File targetFile = new File(MSMSConf.getExportedFilesDir() + File.separator
				+ "Audit.zip");
		int result = 0;
		try {
			ScriptUtil.ScriptResult scriptResult = ScriptUtil.getAuditLog(targetFile);
			result = scriptResult.getExitStatus();
		} catch (Exception e) {
			log.error("Failed to get audit log.", e);
			throw new ServerException("Failed to gather logs", e);
		}
		// A nonzero exit status is treated as failure even though no exception was raised.
		if (result != 0) {
			log.error("Failed to gather audit log. rc:" + result);
			throw new ServerException("Failed to gather logs rc:" + result);
		}

		return targetFile.getName();
	}
	
	/**
	 * Systems the user is not authorized on are dropped silently, while authorized systems whose
	 * category does not permit reports are dropped and passed separately as non-authorized.
	 * systemsIds is modified in place. Example: for {A, B, C} with A unauthorized and B in another
	 * category, the generator gets systems {C} and non-authorized {B}, and A appears in neither.
	 */
	@Override
	public String generateCapacityReports(IUserAuthData userAuthData, Collection<String> systemsIds, String fileName, AdditionalReportParams reportParams)  throws RemoteException, MsmsException {
		Collection<String> nonAuthorizedSystemsIds = new HashSet<String>();
		Iterator<String> itr = systemsIds.iterator();
		while (itr.hasNext()){
			String systemsId = itr.next();
			if (!isAuthorized(userAuthData, systemsId)){
				itr.remove();
				log.debug("The user:[" + userAuthData.getName() + "] is not authorized for this system:" + systemsId);
				continue;
			}
			if (!isPermittedToGenerateReport(userAuthData, systemsId)){
				itr.remove();
				nonAuthorizedSystemsIds.add(systemsId);
				log.debug("The user:[" + userAuthData.getName() + "] is not authorized to generate capacity report for this system:" + systemsId);
			}
		}
		
		// A missing capacity manager returns null; MsmsException is rethrown as is and anything
		// else is wrapped in ServerException.
		try {
		CapacityDataManagerCSV cdm = monitor.getCapacityDataManager();
			if (cdm == null) {
				log.error("failed to generate capacity report.");
				return null;
			}
			ReportGenerator rg = new ReportGenerator(cdm, userAuthData, reportParams);
			File report = rg.generateReport(systemsIds, nonAuthorizedSystemsIds, fileName);
			return (report == null) ? null : report.getName();
		} catch (MsmsException msmsEx) {
			log.error("Failed to generate capacity report.", msmsEx);
			throw msmsEx;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServerException("Failed to generate capacity reports", e);
		}
	}

	/**
	 * Passes null for both system collections, so systemsIds plays no part in the licensing
	 * report.
	 */
	@Override
	public String generateLicensingReport(IUserAuthData userAuthData, Collection<String> systemsIds, String fileName, AdditionalReportParams reportParams) 
			throws RemoteException, MsmsException {
		LicenseManager licenseManager = LicenseManager.instance();
		
		LicenseReportGenerator rg = new LicenseReportGenerator(licenseManager, userAuthData, reportParams);
		File report = rg.generateReport(null, null, fileName);
		return (report == null) ? null : report.getName();
	}
	
	/**
	 * Only three categories permit reports, compared ignoring case; missing info or a missing
	 * category denies.
	 */
	private boolean isPermittedToGenerateReport(IUserAuthData userAuthData, String systemsId){
		AuthenticationCenter.AuthInfo info = AuthenticationCenter.instance().getMachineAuthInfo(userAuthData, systemsId);
		if ((info == null) || (info.getCategory() == null)){
			return false;
		}
		String category = info.getCategory();
		return category.equalsIgnoreCase("storageadmin") || category.equalsIgnoreCase("xiv_development") || category.equalsIgnoreCase("readonly");
	}

	/**
	 * The certificate file is resolved inside the exported files directory; a missing or
	 * non-regular file returns the FILE_NOT_FOUND ordinal with the file name as output, without
	 * running the script.
	 */
	@Override
	public ScriptUtil.ScriptResult importServerCertificate(IUserAuthData userAuthData,
			String certificateFile, String password) throws RemoteException,
			MsmsException {
		if (!isServerAdmin(userAuthData)) {
			throw new MsmsAUthenticationFailureException(
					"User not authorized to import server certificate",
					"User not authorized to import server certificate");
		}

		File f = new File(MSMSConf.getExportedFilesDir() + File.separator + certificateFile);
		if (!f.exists() || !f.isFile())
		{
			//file was not found
			return new ScriptUtil.ScriptResult(Integer.valueOf(ScriptUtil.ScriptResultCode.FILE_NOT_FOUND.ordinal()), certificateFile);
		}
		// Built before the call so the catch block has an object to fill with the OTHER ordinal
		// and the exception message when the import throws; failures are reported in the result
		// instead of thrown.
		ScriptUtil.ScriptResult result = new ScriptUtil.ScriptResult();
		try {
			result = ScriptUtil.importServerCertificate(f, password);
		}
		catch (Exception e)
		{
			log.error("Failed to import certificate to server", e);
			result.setExitStatus(ScriptUtil.ScriptResultCode.OTHER.ordinal());
			result.setOutput(e.getMessage());
		}
		return result;
	}

	/**
	 * Admin only; returns a single-entry map from an upgrade code to the script output or error
	 * text. A missing file returns FILE_NOT_FOUND with the file name.
	 */
	@Override
	public Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(
			IUserAuthData userAuthData, String upgradeFile)
			throws RemoteException, MsmsException {
		if (!isServerAdmin(userAuthData)) {
			throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.UPGRADE_SERVER_NOT_AUTHORIZED,
					"User not authorized to upgrade server",
					"User not authorized to upgrade server");
		}
		Map<ICompatibilityAuth.UpgradeCode,String> result = new HashMap<ICompatibilityAuth.UpgradeCode,String>(1);
		File f = new File(MSMSConf.getExportedFilesDir() + File.separator + upgradeFile);
		
		if (!f.exists() || !f.isFile())
		{
			//file was not found
			result.put(ICompatibilityAuth.UpgradeCode.FILE_NOT_FOUND, upgradeFile);
			return result;
		}
		
		try {
			ScriptUtil.ScriptResult scriptResult = null;
			if (this.getServerIsStandaloneApplication()){
				scriptResult = ScriptUtil.upgradeServer(f);
			}
			else{
				scriptResult = ScriptUtil.upgradeServer(f);
			}
			Integer ans = scriptResult.getExitStatus();
			// Exit status mapping: 0 gives SUCCESS, 1 FILE_NOT_FOUND, 2 FILE_NOT_VALID, and any
			// other value, such as 5, OTHER; the script output is stored as the value.
			result.put(
					ans.intValue() == 0?ICompatibilityAuth.UpgradeCode.SUCCESS:
						(ans.intValue() == 1?ICompatibilityAuth.UpgradeCode.FILE_NOT_FOUND:
							(ans.intValue()==2?ICompatibilityAuth.UpgradeCode.FILE_NOT_VALID:ICompatibilityAuth.UpgradeCode.OTHER)), scriptResult.getOutput()); 
										
		}
		catch (Exception e)
		{
			log.error("Failed to upgrade server", e);
			result.put(ICompatibilityAuth.UpgradeCode.OTHER, e.getMessage());
		}
		return result;
	}

	@Override
	public String getLastUpgradeLogContents(IUserAuthData userAuthData) throws RemoteException, MsmsException {
		if (!isServerAdmin(userAuthData)) {
			throw new MsmsAUthenticationFailureException(
					MsmsException.EXCEPTION_CODE.GATHER_LOGS_NOT_AUTHORIZED,
					"User not authorized to gather logs",
					"User not authorized to gather logs");
		}
		
		// The first file of the list FileUtil returns for the upgrade logs directory, "upgrade"
		// and 1 is read; an empty list gives null.
		List<File> lastFilesModified = FileUtil.getLastFilesModified(MSMSConf.UPGRADE_LOGS, "upgrade", 1);
		if (lastFilesModified.isEmpty())
		{
			return null;
		}
		
		String result = FileUtil.getFileContent(lastFilesModified.iterator().next());
		
		
		return result;
	}

	/**
	 * Recipients stored as one comma-separated string are split: "r1,r2" gives two entries, while
	 * a missing string gives null rather than an empty array. The stored SMTP password is included
	 * in the returned object.
	 */
	@Override
	public SMTPConfiguration getSMTPConfiguration() throws RemoteException, MsmsException {
		SMTPConf conf = SMTPConf.getInstance();
		String[] recipients;
		
		recipients = (conf.getRecipients()!=null)?conf.getRecipients().split(","):null;
		return new SMTPConfiguration(conf.isEnabled(), conf.getIp(), conf.getPort(), conf.getUser(), conf.getPassword(), conf.getSender(), recipients);
	}
	

	/**
	 * Every field is overwritten from config and the result persisted with store; a false result
	 * raises MsmsException with SMTP_ERROR. config must supply a non-null destination collection.
	 */
	@Override
	public void setSMTPConfiguration(SMTPConfiguration config)
			throws RemoteException, MsmsException {
		
		SMTPConf conf = SMTPConf.getInstance();
		conf.setEnabled(config.isEnabled());
		conf.setIp(config.getIP());
		conf.setPassword(config.getPass());
		conf.setPort(config.getPort());
		// Joined with commas and no trailing separator: destinations r1, r2 give "r1,r2", the form
		// getSMTPConfiguration splits again; an empty destination list stores an empty string.
		String recipients = "";
		Iterator<String> i = config.getDestinations().iterator();
		while(i.hasNext()){
			recipients += i.next();
			if(i.hasNext()){
				recipients += ",";
			}
		}
		conf.setRecipients(recipients);
		conf.setSender(config.getFromAddress());
		conf.setUser(config.getUser());
		if(!conf.store()){
			throw new MsmsException("Failed to write smtp.conf file", "Failed to write smtp.conf file", MsmsException.EXCEPTION_CODE.SMTP_ERROR);
		}
	}

	/**
	 * Reads the current SMTP settings for every message. RemoteException and MsmsException pass
	 * through unchanged; any other failure becomes a generic SMTP_ERROR MsmsException without the
	 * cause attached.
	 */
	@Override
	public void sendMail(String subject, String body)
			throws RemoteException, MsmsException {
		try{
			SMTPConfiguration smtpConf = getSMTPConfiguration();
			BaseNotificationCenter.send(smtpConf, subject, body);
		}		
		catch(RemoteException e){
			throw e;
		}
		catch(MsmsException e){
			throw e;
		}
		catch(Exception e){
			throw new MsmsException("Sending mail failed. Check SMTP configuration","Sending mail failed. Check SMTP configuration", MsmsException.EXCEPTION_CODE.SMTP_ERROR);
		}
		
	}

	@Override
	protected int getMcPoolSize() {
		return MC_POOL_SIZE_REMOTE;
	}

	/**
	 * On the server, the directory of the log4j FILE appender nested in the ASYNC appender is
	 * used; if that chain is absent or of another type, LOG_PATH is used, and off the server the
	 * current directory. Example: log directory D, address hostA and type T give "D/hostA_T.log";
	 * a null address gives "D/T.log".
	 */
	private String DEBUG_getFileNameForQueryObjects(String machineAddress, String objType) {
		String filePath = ".";

		if (MSMSConf.getMsmsServerHome() != null) { // on the server
			try {
				@SuppressWarnings("deprecation")
				AsyncAppender appender = (AsyncAppender) log.getParent()
						.getAppender("ASYNC");
				FileAppender fileAppender = (FileAppender) appender
						.getAppender("FILE");
				String absolutePath = new File(fileAppender.getFile())
						.getAbsolutePath();
				filePath = absolutePath.substring(0,
						absolutePath.lastIndexOf(File.separator));
			} catch (Exception e) { // log4j appenders are not configured as expected
				filePath = LOG_PATH;
			}
		}

		if (machineAddress == null) {
			return String.format("%s/%s.log", filePath, objType);
		}

		return String.format("%s/%s_%s.log", filePath, machineAddress, objType);
	}

	/**
	 * Errors come back as the result string instead of being thrown, so callers return or write
	 * the message text like a normal result.
	 */
	private String DEBUG_queryObjectsHelper(String machineAddress, String objType) {
		try {
			String machineId = monitor.getMachineIdByMnagementAddress(machineAddress);
			if (machineId == null) {
				String msg = "Machine " + machineAddress + " is not monitored";
				log.error(msg);
				return msg;
			}

			DbObjectTypeEnum dbType = DbObjectTypeEnum.getObjectType(objType);
			if (dbType == null) {
				String msg = "Object type " + objType + " is invalid";
				log.error(msg);
				return msg;
			}

			return MsmsMonitor.prettifyMap(monitor.readObjects(machineId, dbType));
		} catch (Exception e) {
			log.error("Failed to query objects", e);
			return e.toString();
		}
	}
	
	/**
	 * Admin only; returns the prettified objects or the helper's error text.
	 */
	@Override
	public String DEBUG_queryObjects(IUserCredentialsProvider credentials,
			String machineAddress, String objType) throws RemoteException,
			MsmsAUthenticationFailureException {

		log.info(String.format(
				"Query objects for [machine=%s, objType=%s]", machineAddress,
				objType));

		if (!isServerAdmin(credentials)) {
			String msg = "Admin password is incorrect. You are not authorized to perform DEBUG operations.";
			throw new MsmsAUthenticationFailureException(MsmsException.EXCEPTION_CODE.AUTHENTICATION_FAILURE, msg, "User not authorized.");
		}

		return DEBUG_queryObjectsHelper(machineAddress, objType);
	}

	/**
	 * Writes the helper output, including any error text it returned, to the dump file; returns
	 * false if the file cannot be opened or the writer reports an error.
	 */
	@Override
	public boolean DEBUG_queryObjectsToFile(IUserCredentialsProvider credentials,
			String machineAddress, String objType) throws RemoteException,
			MsmsAUthenticationFailureException {

		log.info(String.format(
				"Query objects to File for [machine=%s, objType=%s]",
				machineAddress, objType));

		if (!isServerAdmin(credentials)) {
			String msg = "Admin password is incorrect. You are not authorized to perform DEBUG operations.";
			throw new MsmsAUthenticationFailureException(MsmsException.EXCEPTION_CODE.AUTHENTICATION_FAILURE, msg, "User not authorized.");
		}

		String result = DEBUG_queryObjectsHelper(machineAddress, objType);
		boolean error;
		try {
			PrintWriter printWriter = new PrintWriter(
					DEBUG_getFileNameForQueryObjects(machineAddress, objType));
			printWriter.println(result);
			// PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only
			// way to see a failed write.
			error = printWriter.checkError();
			printWriter.close();

			if (error) {
				log.error("Failed to save objects to file - printWriter.checkError() == true");
			}
		} catch (FileNotFoundException e) {
			log.error("Failed to save objects to file", e);
			return false;
		}

		return !error;
	}

	/**
	 * Writes one prettified map per system into a single file named after the type; an unknown
	 * type returns false before any file is created. Any exception, including a read failure for
	 * one system, abandons the whole dump.
	 */
	@Override
	public boolean DEBUG_queryObjectsForAllMachinesToFile(IUserCredentialsProvider credentials,
			String objType) throws RemoteException,
			MsmsAUthenticationFailureException {

		log.info(String.format(
				"Query objects for all machines to File [objType=%s]", objType));

		if (!isServerAdmin(credentials)) {
			String msg = "Admin password is incorrect. You are not authorized to perform DEBUG operations.";
			throw new MsmsAUthenticationFailureException(MsmsException.EXCEPTION_CODE.AUTHENTICATION_FAILURE, msg, "User not authorized.");
		}

		DbObjectTypeEnum dbType = DbObjectTypeEnum.getObjectType(objType);
		if (dbType == null) {
			log.error("Object type " + objType + " is invalid");
			return false;
		}

		boolean error;
		try {
			PrintWriter printWriter = new PrintWriter(
					DEBUG_getFileNameForQueryObjects(null, objType));
			for (String machineId : monitor.getManagerInstance().getSystemsIds(null)) {
				printWriter.println(MsmsMonitor.prettifyMap(monitor.readObjects(machineId, dbType)));
			}
			error = printWriter.checkError();
			printWriter.close();

			if (error) {
				log.error("Failed to save objects to file - printWriter.checkError() == true");
			}
		} catch (Exception e) {
			log.error("Failed to save objects to file", e);
			return false;
		}

		return !error;
	}

	@Override
	public void DEBUG_dumpStatisticsToLog(IUserCredentialsProvider credentials)
			throws RemoteException, MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		log.info("dumpStatisticsToLog");
		
		if (!isServerAdmin(credentials)) {
			String msg = "Admin password is incorrect. You are not authorized to perform DEBUG operations.";
			throw new MsmsAUthenticationFailureException(MsmsException.EXCEPTION_CODE.AUTHENTICATION_FAILURE, msg, "User not authorized.");
		}
		
		// Runs only after the admin check above.
		StatisticsManager.getInstance().dumpStatisticsToLog();
	}

	/**
	 * Returns null only when AuthInfo exists and is not authorized; with no AuthInfo the privilege
	 * manager is still asked. updateSystemSummaryAccordingToAuth treats a null result as global
	 * access.
	 */
	@Override
	public UserOnSystemPrivileges getUserPrivileges(String system, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		
		AuthenticationCenter.AuthInfo info = AuthenticationCenter.instance().getMachineAuthInfo(userAuthData, system);
		
		if((info != null) && !info.isAuthorized()){
			return null;
		}
		UserContext userContext = UserContext.getContext(userAuthData.getUsername());
		return monitor.getUserPrivilegesManager().getUserPrivileges(userContext, system);
	}

	/**
	 * Scans connectivity entries in the user's systems summary and, when mirroring is possible but
	 * the user sees only one of the two targets, adds a pair of permission alerts, one per side.
	 * Only connections whose second machine is in systemsIds are checked. A DbException is logged
	 * and leaves results with whatever was added before it.
	 */
	@Override
	protected void addConnectivityPermissionAlerts(Collection<String> systemsIds, IUserAuthData userAuthData,
			Map<String, MishmashMapResponse> results) {
		
		try{
			UserContext userContext = UserContext.getContext(userAuthData.getUsername());
			Collection<IDBObject> sysSummary = monitor.readRawObjects(userContext, "", DbObjectTypeEnum.SYSTEMS_SUMMARY);
			for(IDBObject entry : sysSummary){
				if ("connectivity".equals(ParsingUtils.getObjectTypeFromObjectName(entry.getObjectId()))){
					// Only the exact string "true" counts; a missing field also skips the entry.
					if(!"true".equals(entry.getFieldValue("is_mirroring_possible"))){
						// mirroring is not possible. No reason to check permissions mismatch
						continue;
					}
					String localSystemId = entry.getFieldValue("first_machine_id");
					String remoteSystemId = entry.getFieldValue("second_machine_id");
					
					String localTargetId = entry.getFieldValue("first_target_id");
					String remoteTargetId = entry.getFieldValue("second_target_id");
					// remote system which gets alert's location is used for checking permissions 
					if(!systemsIds.contains(remoteSystemId)){
						continue;
					}
					
					boolean localTargetVisible = isTargetVisibleForUser(userContext, localSystemId, localTargetId);
					
					boolean remoteTargetVisible = isTargetVisibleForUser(userContext, remoteSystemId, remoteTargetId);
					
					// Equal visibility, both seen or both hidden, produces no alert; local visible
					// with remote hidden produces the pair.
					if(localTargetVisible != remoteTargetVisible){
						// one of targets is hidden - mismatch detected
						Alert[] permAlerts = AlertsUtils.createConnectivityPermissionsAlerts(localSystemId, remoteSystemId);
						// Index 0 goes to the local system and index 1 to the remote one, in the
						// argument order given to createConnectivityPermissionsAlerts.
						addAlertToResponse(results, localSystemId, permAlerts[0]);
						addAlertToResponse(results, remoteSystemId, permAlerts[1]);
					}
				}
			}
		} catch (DbException e1) {
			log.error(e1);
		}
	}
	
	// we need to convert Alert object to Map in order to insert it as part of MsmsCollection
	private void addAlertToResponse(Map<String, MishmashMapResponse> results, String systemId, Alert alert) {
		// The response for systemId is created on first use; the alert collection is kept under
		// the systemId key inside that response, and any existing value there is expected to be a
		// MsmsCollectionValue.
		MishmashMapResponse msmsResponse = results.get(systemId);
		if(msmsResponse == null) {
			msmsResponse = new MishmashMapResponse();
			results.put(systemId, msmsResponse);
		}
		MsmsCollectionValue alerts = (MsmsCollectionValue) msmsResponse.get(systemId);
		if(alerts == null) {
			alerts = new MsmsCollectionValue();
			msmsResponse.put(systemId, alerts);
		}
		IDBObject alertObject = new DBObject(alert.toFlatMap(), alert.getId(), DbObjectTypeEnum.ALERT);
		alerts.add(alertObject.getAsRespons());
	}

}
