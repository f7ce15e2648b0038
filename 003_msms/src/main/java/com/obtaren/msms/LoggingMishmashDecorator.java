/*
 * Wraps another ISystemsManagementAuth and passes each call through to it, adding entry and exit
 * logging, timing and slow-call warnings around it. Every method follows the same sequence. It
 * logs an Entry line that summarises the arguments, takes a start time, and calls the delegate
 * inside try. In finally it computes the elapsed milliseconds, warns if that passes a threshold,
 * and logs an Exit line. Because that work sits in finally, it runs whether the delegate returns
 * or throws, and any exception still reaches the caller unchanged. Most methods log Entry/Exit at
 * debug level behind an isDebugEnabled check, others log them at info unconditionally, and three
 * also write an audit success or failure based on the delegate's result.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.audit.Audit;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.operationsManager.operations.McOperation;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decorator for Mishmash, prints logs.
 *
 */
public final class LoggingMishmashDecorator implements ISystemsManagementAuth {
	
	/**
	 * Shared by all instances; the level configured for this class decides whether the guarded
	 * debug Entry/Exit lines are built at all.
	 */
	private static final Logger log = Logger.getLogger(LoggingMishmashDecorator.class);
	/**
	 * Slow-call threshold in milliseconds: 5 * 1000 = 5000. Every check against it is strictly
	 * greater-than, so a call taking exactly 5000 ms logs no warning while one taking 5001 ms
	 * does. Every method uses it except waitForConnectivitySummary, which compares against its own
	 * timeout argument.
	 */
	private static final int DEFAULT_REQUEST_DURATION_THRESHOLD = 5 * 1000;
	/**
	 * Prefix for most slow-call warnings; the first four performCall variants build their own
	 * message text instead, which includes the request id.
	 */
	private static final String WARN_MSG = "Request pass threshold";
	
	/**
	 * The wrapped implementation that does the real work; each method ends in a call on it, so it
	 * must be non-null before any method is used. It is assigned only in the constructor.
	 */
	private ISystemsManagementAuth decoratedMishmash;
	
	/**
	 * Stores the delegate as given, with no null check; a null argument surfaces as a
	 * NullPointerException at the first delegated call.
	 */
	public LoggingMishmashDecorator(ISystemsManagementAuth decoratedMishmash) {
		this.decoratedMishmash = decoratedMishmash;
	}
	
	/**
	 * performCall by machine name and object type. A null userAuthData is rendered as the text
	 * "null" rather than dereferenced. The start time is taken after the Entry log, so the
	 * measured duration covers the delegate call, not the logging before it.
	 */
	@Override
	public MishmashMapResponse performCall(String reqId, String machineName, DbObjectTypeEnum objectType,
			IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		// The guard keeps String.format and the getUsername call from running at all when debug
		// logging is off, so disabled logging costs only this check.
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [regId=%s,machineName=%s,objectType=%s,user=%s]", reqId, machineName, objectType, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		// try/finally without catch: nothing is swallowed, and the timing below still runs when
		// the delegate throws, so a slow failing call is warned about too.
		try {
			return decoratedMishmash.performCall(reqId, machineName, objectType, userAuthData);
		}
		finally {
			// Elapsed wall-clock milliseconds; for example a start of 1000 and an end of 7200 give
			// 6200, which exceeds 5000 and triggers the warning.
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				// This warning includes the request id, machine and object type, so a slow request
				// can be matched to its Entry line.
				log.warn(String.format("Request %s pass threshold, system %s, object %s, duration %d", reqId, machineName, objectType, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Same pattern for a single object id; the warning names the system id and object type but
	 * leaves out the object id itself.
	 */
	@Override
	public MishmashMapResponse performCall(String reqId, String systemId, DbObjectTypeEnum objectType, String id,
			IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [regId=%s,systemId=%s,objectType=%s,id=%s,user=%s]", reqId, systemId, objectType, id, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performCall(reqId, systemId, objectType, id, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("Request %s pass threshold, system %s, object %s, duration %d", reqId, systemId, objectType, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Action variant with two parameter maps; the maps are passed through untouched and never
	 * logged, only the action name is. Its throws clause is the wider MsmsException.
	 */
	@Override
	public MishmashMapResponse performCall(String reqId, String machineName, String actionName,
			Map<String, String> sysParams, Map<String, String> msmsParams, IUserAuthData userAuthData)
			throws MsmsException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [regId=%s,machineName=%s,actionName=%s,user=%s]", reqId, machineName, actionName, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performCall(reqId, machineName, actionName, sysParams, msmsParams, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("Request %s pass threshold, system %s, action %s, duration %d", reqId, machineName, actionName, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Multi-system action call. The Entry line logs only the size of systemsIds, or "null", not
	 * the ids, and the slow warning names just the request id and action.
	 */
	@Override
	public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> performCall(String reqId,
			Collection<String> systemsIds, String actionName, Map<String, Map<String, String>> sysParams,
			Map<String, String> msmsParams, IUserAuthData userAuthData)
			throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [regId=%s,systemIdsCount=%s,actionName=%s,user=%s]", reqId, systemsIds == null ? "null" : systemsIds.size(), actionName, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performCall(reqId, systemsIds, actionName, sysParams, msmsParams, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("Request %s pass threshold, action %s, duration %d", reqId, actionName, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Batch changes request; only the number of requests in the collection reaches the log, and
	 * the warning carries just the shared prefix and duration, with no request identifier.
	 */
	@Override
	public <T extends Map<String, MishmashChangesGetResponse> & Serializable> MishmashRmiResponse<T> changesGet(Collection<IChangesGetRequest> systemsChanges, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [systemsCount=%s, user=%s]",
					systemsChanges == null ? "null" : systemsChanges.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.changesGet(systemsChanges, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * Logs the number of keys in the map, that is the number of request collections, not the total
	 * number of requests inside them.
	 */
	@Override
	public <T extends Map<String, MishmashChangesGetResponse> & Serializable> Map<String, MishmashRmiResponse<T>>
	multipleChangesGet(Map<String, Collection<IChangesGetRequest>> systemsChangesPerReqCollId, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [requestCollections=%s, user=%s]",
					systemsChangesPerReqCollId == null ? "null" : systemsChangesPerReqCollId.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.multipleChangesGet(systemsChangesPerReqCollId, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * The index is logged both on entry and in the slow warning, so a slow check can be matched to
	 * the index it asked about. No user data is taken or logged here.
	 */
	@Override
	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> persistentObjectTypes, long index) throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [index=%d,objectTypesCount=%s]", index,
					persistentObjectTypes == null ? "null" : persistentObjectTypes.size()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.isPersistentObjectsChanged(persistentObjectTypes, index);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, index %d, duration %d", WARN_MSG, index, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Several object types for one machine; the Entry line gives the count of types, and the
	 * machine name appears in the slow warning.
	 */
	@Override
	public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineName,
			Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData)
			throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [machineName=%s,objectTypesCount=%s,user=%s]", machineName, objectsTypes == null ? "null" : objectsTypes.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performCall(machineName, objectsTypes, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, system %s, duration %d", WARN_MSG, machineName, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * Systems-by-types variant; both collections are summarised by size only, and the warning
	 * names neither.
	 */
	@Override
	public <T extends Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> & Serializable> MishmashRmiResponse<T>
	performCall(Collection<String> systemsIds, Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData)
			throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [systemIdsCount=%s,objectTypesCount=%s,user=%s]", systemsIds == null ? "null" : systemsIds.size(), objectsTypes == null ? "null" : objectsTypes.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performCall(systemsIds, objectsTypes, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * The debug Entry line calls request.getSystems(), so while debug logging is on, request must
	 * be non-null before the delegate is even reached. The system list size, or "null", is logged.
	 */
	@Override
	public MishmashRmiResponse<AConsolidatedResponse> getConsolidatedObjects(String reqId,
			AConsolidatedRequest request, IUserAuthData userAuthData)
			throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [reqId=%s,systemIdsCount=%s,user=%s]", reqId, request.getSystems() == null ? "null" : request.getSystems().size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getConsolidatedObjects(reqId, request, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * The debug Entry line logs the request id and the operation's type, read through
	 * operation.getOperationType() only when debug is enabled.
	 */
	@Override
	public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> operation, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [reqId=%s,OperationType=%s]", reqId,
					operation.getOperationType(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.performDbOperation(reqId, operation, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * Logs address and port; the returned array goes back to the caller as is, and its contents
	 * are not logged.
	 */
	@Override
	public String[] getManagementIps(String address, int port, IUserAuthData userAuthData)
			throws MsmsException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [address=%s,port=%d,user=%s]", address, port, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getManagementIps(address, port, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Only the user name is logged; nothing about the returned collection is.
	 */
	@Override
	public Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getAllManagedSystems(userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Logs how many system ids were asked about; the returned map of states is not logged.
	 */
	@Override
	public Map<String, String> getSystemsMonitoringStates(Collection<String> systemIds, IUserAuthData userAuthData)
			throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [systemIdsCount=%s,user=%s]", systemIds == null ? "null" : systemIds.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getSystemsMonitoringStates(systemIds, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Convenience overload that calls this class's own filtered search with null filters. Entry,
	 * Exit and timing therefore happen once, in that overload, not twice.
	 */
	@Override
	public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes,
			String searchString, int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order)
					throws MsmsRequestLimitReachedException, RemoteException {
		return search(machineNames, objectTypes, searchString, null, maxResults, scheme, userAuthData, order);
	}
	
	/**
	 * Filtered search; searchFilters is passed on but not logged. The result is kept outside try
	 * so the finally block can report the match count.
	 */
	@Override
	public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes,
			String searchString, Map<DbObjectTypeEnum, FilterAttribute> searchFilters, int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order)
					throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [machineNamesCount=%s,objectTypesCount=%s,searchString=%s,maxResults=%d,scheme=%s,user=%s]", machineNames == null ? "null" : machineNames.size(), objectTypes == null ? "null" : objectTypes.size(), searchString, maxResults, scheme, userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		// Starts as null so that, if the delegate throws, the Exit line reports 0 objects instead
		// of failing on a missing result.
		SearchResults result = null;
		
		try {
			result = decoratedMishmash.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, userAuthData, order);
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				// On success the count comes from getTotalNumberOfMatchingObjects; on failure the
				// null result maps to 0.
				log.debug(String.format("Exit [#ofObjects=%d, duration=%d ms]", result == null ? 0 : result.getTotalNumberOfMatchingObjects(), duration));
			}
		}
	}
	
	/**
	 * Multi-criteria search: the list carries one SearchAttributes per criteria set, while
	 * maxResults, scheme and order apply to the whole call.
	 */
	@Override
	public SearchResults search(List<SearchAttributes> searchAttributesList,
			int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order)
					throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			// Writes one Entry line per SearchAttributes element, each repeating maxResults,
			// scheme and user. An empty list writes no Entry line at all, though the Exit line is
			// still written.
			for(SearchAttributes searchAttributes : searchAttributesList) {
				log.debug(String.format("Entry [machineNamesCount=%s,objectTypesCount=%s,searchString=%s,maxResults=%d,scheme=%s,user=%s]", searchAttributes.getMachineNames() == null ? "null" : searchAttributes.getMachineNames().size(), searchAttributes.getObjectTypes() == null ? "null" : searchAttributes.getObjectTypes().size(), searchAttributes.getSearchString(), maxResults, scheme, userAuthData == null ? "null" : userAuthData.getUsername()));
			}
		}
		
		long startTime = System.currentTimeMillis();
		// Same null default as the other search overload, giving an Exit count of 0 when the
		// delegate throws.
		SearchResults result = null;
		
		try {
			result = decoratedMishmash.search(searchAttributesList, maxResults, scheme, userAuthData, order);
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [#ofObjects=%d, duration=%d ms]", result == null ? 0 : result.getTotalNumberOfMatchingObjects(), duration));
			}
		}
	}
	
	/**
	 * The varargs array is logged by length only. A call with no arguments logs 0, while an
	 * explicit null array logs "null".
	 */
	@Override
	public void waitForChangesGet(String... systemNames) throws InterruptedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [systemNamesCount=%s]", systemNames == null ? "null" : systemNames.length));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			decoratedMishmash.waitForChangesGet(systemNames);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Unlike every other method, the slow warning here compares against the caller's timeout
	 * rather than the 5000 ms constant. With a timeout of 2000, a wait of 2100 ms warns, and one
	 * of 2000 ms or less does not.
	 */
	@Override
	public void waitForConnectivitySummary(long timeout) throws InterruptedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [timeout=%d]", timeout));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			decoratedMishmash.waitForConnectivitySummary(timeout);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > timeout) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Logged at info without a guard. A null address array gives "null", an empty one "<empty>",
	 * and otherwise only address[0] is shown, so further addresses never reach the log. A null
	 * userAuthData is logged as an empty string here, not as "null".
	 */
	@Override
	public String addMachineByAddress(IUserAuthData userAuthData, String... address)
			throws InterruptedException,MsmsException, RemoteException {
		
		log.info(String.format("Entry [address=%s,user=%s]",
				address == null ? "null" : address.length == 0 ? "<empty>" : address[0], userAuthData == null ? "" : userAuthData.getUsername()));
		
		long startTime = System.currentTimeMillis();
		// The null default lets the Exit line show result=null when the delegate throws.
		String result = null;
		
		try {
			result = decoratedMishmash.addMachineByAddress(userAuthData, address);
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			// Exit is logged at info with the returned string, so the outcome of the add is
			// visible without debug logging.
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Entry and Exit both at info; the machine id also appears in the slow warning.
	 */
	@Override
	public boolean removeMachineById(String machineId) throws RemoteException {
		
		log.info(String.format("Entry [machineId=%s]", machineId));
		
		long startTime = System.currentTimeMillis();
		
		// If the delegate throws, the Exit line shows result=false, the same as an unsuccessful
		// removal; only the propagated exception tells the two apart.
		boolean result = false;
		
		try {
			result = decoratedMishmash.removeMachineById(machineId);
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, system %s, duration %d", WARN_MSG, machineId, duration));
			}
			log.info(String.format("Exit [result=%s,duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Takes no arguments, so the info-level Entry line is just "Entry []"; the Exit line gives the
	 * duration.
	 */
	@Override
	public void stopMonitorAndClear() throws RemoteException {
		
		log.info("Entry []");
		
		long startTime = System.currentTimeMillis();
		
		try {
			decoratedMishmash.stopMonitorAndClear();
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * Listener registration at debug level; the listener itself is not logged.
	 */
	@Override
	public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entry []");
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			decoratedMishmash.addSystemsMonitoringListeners(listener);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Mirror of addSystemsMonitoringListeners, with the same debug-only logging and timing.
	 */
	@Override
	public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entry []");
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			decoratedMishmash.removeSystemsMonitoringListeners(listener);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Debug-only logging; the returned list is not logged.
	 */
	@Override
	public List<String> getAllSystems() throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entry []");
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getAllSystems();
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * The system id and user are logged at info on entry, and the system id again in the slow
	 * warning; the returned array is not shown in the Exit line.
	 */
	@Override
	public String[] addSystemById(IUserAuthData userAuthData, String systemId)
			throws MsmsMachineNotMonitoredException, RemoteException {
		
		log.info(String.format("Entry [systemId=%s,user=%s]", systemId, userAuthData == null ? "null" : userAuthData.getUsername()));
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.addSystemById(userAuthData, systemId);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, system %s, duration %d", WARN_MSG, systemId, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * The info Entry line carries no arguments: neither reqId, fileId, startFrom nor maxBytesSize
	 * is logged, and the returned chunk is not either.
	 */
	@Override
	public FileDataChunk getExportedFileContents(String reqId, String fileId, int startFrom, int maxBytesSize,
			boolean deleteWhenEnded, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		log.info("Entry []");
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getExportedFileContents(reqId, fileId, startFrom, maxBytesSize, deleteWhenEnded, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * As in getConsolidatedObjects, request.getSystems() is read under the debug guard;
	 * queryFileName is logged under the label viewName.
	 */
	@Override
	public MishmashRmiResponse<ExportedConsolidatedObjectsResult> saveConsolidatedQueryToFile(String reqId,
			AConsolidatedRequest request, String queryFileName, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [reqId=%s,systemIdsCount=%s,user=%s,viewName=%s]", reqId, request.getSystems() == null ? "null" : request.getSystems().size(), userAuthData == null ? "null" : userAuthData.getUsername(), queryFileName));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.saveConsolidatedQueryToFile(reqId, request, queryFileName, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * Only the key is logged; the data string is passed through and never written to the log.
	 */
	@Override
	public boolean saveWorkspace(String key, String data) throws MsmsRequestLimitReachedException, RemoteException {
		
		log.info(String.format("Entry [key=%s]", key));
		
		long startTime = System.currentTimeMillis();
		
		// Stays false in the Exit line if the delegate throws.
		boolean result = false;
		
		try {
			result = decoratedMishmash.saveWorkspace(key, data);
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * The key is logged at info; the returned workspace content is not.
	 */
	@Override
	public String loadWorkspace(String key) throws RemoteException {
		
		log.info(String.format("Entry [key=%s]", key));
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.loadWorkspace(key);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * Takes no key and logs only at debug level; the returned content is not logged.
	 */
	@Override
	public String loadSharedWorkspace() throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entry []");
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.loadSharedWorkspace();
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}
	
	/**
	 * result defaults to 0, so a failed call logs result=0 in the debug Exit line.
	 */
	@Override
	public long getServerTime() throws RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entry []");
		}
		
		long startTime = System.currentTimeMillis();
		
		long result = 0;
		
		try {
			result = decoratedMishmash.getServerTime();
			return result;
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [result=%d, duration=%d ms]", result, duration));
			}
		}
	}

	/**
	 * Entry logs the user name from credentials, or "null", and the force flag, at info.
	 */
	@Override
	public boolean invalidateUserAuthSessions(IUserCredentialsProvider credentials, boolean isForce) throws RemoteException {
		log.info(String.format("Entry [user=%s force=%b]", credentials == null ? "null" : credentials.getUsername(), isForce));
		long startTime = System.currentTimeMillis();
		boolean result = false;
		try {
			result = decoratedMishmash.invalidateUserAuthSessions(credentials, isForce);
			return result;
		} finally {
			// The audit record is written in finally, so it happens on every path. A true result
			// gives a success entry. A false result, or an exception from the delegate that leaves
			// result false, gives a failure with ACTION_FAILED and "Action failed". The audit call
			// runs before duration is computed, so its own time counts toward the measured
			// duration.
			if (result) {
				Audit.INVALIDATE_USER_AUTH.success(credentials);
			} else {
				Audit.INVALIDATE_USER_AUTH.failure(credentials, MsmsException.EXCEPTION_CODE.ACTION_FAILED, "Action failed");
			}
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * result defaults to 0L, which the Exit line prints with %d when the delegate throws.
	 */
	@Override
	public long getTimeTillInvalidateEnabled(IUserCredentialsProvider credentials) throws RemoteException {
		log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
		long startTime = System.currentTimeMillis();
		long result = 0L;
		try {
			result = decoratedMishmash.getTimeTillInvalidateEnabled(credentials);
			return result;
		} finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%d, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * result starts as an empty string rather than null, so a failed call logs an empty result. On
	 * success the returned string itself is written in the info Exit line.
	 */
	@Override
	public String gatherServerLogs(IUserAuthData userAuthData) throws MsmsAUthenticationFailureException, RemoteException {
		log.info(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		String result = "";
		try {
			result = decoratedMishmash.gatherServerLogs(userAuthData);
			return result;
		} finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Same shape as gatherServerLogs: user logged on entry, and the returned string or an empty
	 * string logged on exit.
	 */
	@Override
	public String gatherAuditLog(IUserAuthData userAuthData) throws MsmsAUthenticationFailureException, RemoteException {
		log.info(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		String result = "";
		try {
			result = decoratedMishmash.gatherAuditLog(userAuthData);
			return result;
		} finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Only the user is logged on entry; the system ids, file name and report parameters are not.
	 */
	@Override
	public String generateCapacityReports(IUserAuthData userAuthData, Collection<String> systemsIds,
			String fileName, AdditionalReportParams reportParams) throws RemoteException, MsmsException {
		log.info(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		String result = null;
		try {
			result = decoratedMishmash.generateCapacityReports(userAuthData, systemsIds, fileName, reportParams);
			return result;
		} finally {
			// A non-null returned string counts as success. A null return, or an exception that
			// leaves result null, records a failure with ACTION_FAILED. As in
			// invalidateUserAuthSessions, this audit runs before the duration is measured.
			if (result != null) {
				Audit.GENERATE_CAPACITY_REPORTS.success(userAuthData);
			} else {
				Audit.GENERATE_CAPACITY_REPORTS.failure(userAuthData, MsmsException.EXCEPTION_CODE.ACTION_FAILED, "Action failed");
			}
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Same audit rule as generateCapacityReports, recorded under the GENERATE_LISENCING_REPORT
	 * entry.
	 */
	@Override
	public String  generateLicensingReport(IUserAuthData userAuthData, Collection<String> systemsIds,
			String fileName, AdditionalReportParams reportParams) throws RemoteException, MsmsException {
		log.info(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		String result = null;
		try {
			result = decoratedMishmash.generateLicensingReport(userAuthData, systemsIds, fileName, reportParams);
			return result;
		} finally {
			if (result != null) {
				Audit.GENERATE_LISENCING_REPORT.success(userAuthData);
			} else {
				Audit.GENERATE_LISENCING_REPORT.failure(userAuthData, MsmsException.EXCEPTION_CODE.ACTION_FAILED, "Action failed");
			}
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [result=%s, duration=%d ms]", result, duration));
		}
	}
	
	/**
	 * Calls operations.size() and systemsIds.size() without a null check, so both must be non-null
	 * or a NullPointerException is thrown before the delegate is called. reqId and stopOnError are
	 * not logged.
	 */
	@Override
	public long mcPerformCall(String reqId, List<McOperation<?>> operations, List<String> systemsIds, boolean stopOnError,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		log.info(String.format("Entry [operationsCount=%d,systemCount=%d,user=%s]", operations.size(), systemsIds.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.mcPerformCall(reqId, operations, systemsIds, stopOnError, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * operationsListBySystem.size() is read unguarded, so the map must be non-null. It logs the
	 * number of systems (map keys), not the number of operations.
	 */
	@Override
	public long mcPerformCall(String reqId, Map<String, List<McOperation<?>>> operationsListBySystem,
			boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException {
		log.info(String.format("Entry [systemCount=%d,user=%s]", operationsListBySystem.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.mcPerformCall(reqId, operationsListBySystem, stopOnError, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * xcliScript and systemIds are sized without a null check and must be non-null; only their
	 * sizes are logged, never the script lines.
	 */
	@Override
	public long mcPerformXcliScript(String reqId, List<String> xcliScript, List<String> systemIds,
			boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException {
		log.info(String.format("Entry [xcliCount=%d, systemIds=%d,user=%s]", xcliScript.size(), systemIds.size(), userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.mcPerformXcliScript(reqId, xcliScript, systemIds, stopOnError, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * Job status for all systems of a job; jobId and user are logged, reqId is not.
	 */
	@Override
	public List<McJobStatus> getMcJobStatus(String reqId, long jobId, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		log.info(String.format("Entry [jobId=%d,user=%s]", jobId, userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.getMcJobStatus(reqId, jobId, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}
	
	/**
	 * Single-system variant of getMcJobStatus; the system is logged alongside the jobId.
	 */
	@Override
	public McJobStatus getMcJobStatus(String reqId, long jobId, String system, IUserAuthData userAuthData) throws RemoteException, MsmsException {
		log.info(String.format("Entry [jobId=%d, SystemId=%s,user=%s]", jobId, system, userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.getMcJobStatus(reqId, jobId, system, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * Aggregated progress for a job, logged by jobId and user at info.
	 */
	@Override
	public McExecutionSummary getMcJobAggregatedProgress(String reqId, long jobId, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		log.info(String.format("Entry [jobId=%d,user=%s]", jobId, userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.getMcJobAggregatedProgress(reqId, jobId, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * Privilege lookup for one system; the returned privileges are not logged.
	 */
	@Override
	public UserOnSystemPrivileges getUserPrivileges(String system, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		log.info(String.format("Entry [system=%s,user=%s]", system, userAuthData == null ? "null" : userAuthData.getUsername()));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.getUserPrivileges(system, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * Logs the system and domain ids at info; the types list is passed on but not logged.
	 */
	@Override
	public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String systemId, String domainId,
			List<DbObjectTypeEnum> types) throws RemoteException, MsmsException {
		log.info(String.format("Entry [system=%s,domainId=%s]", systemId, domainId == null ? "null" : domainId));
		long startTime = System.currentTimeMillis();
		try {
			return decoratedMishmash.getDomainAssociationsCounters(systemId, domainId, types);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
	}

	/**
	 * The backup directory is logged at info on entry; there is no result to log on exit.
	 */
	@Override
	public void backupDatabase(String backupDir) throws MsmsException, RemoteException {
		log.info(String.format("Entry [dir=%s]", backupDir));
		long startTime = System.currentTimeMillis();
		try {
			decoratedMishmash.backupDatabase(backupDir);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			log.info(String.format("Exit [duration=%d ms]", duration));
		}
		
	}

	/**
	 * Only the user is logged on entry, not the systems asked about, and the returned alerts are
	 * not logged.
	 */
	@Override
	public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> getAlerts(Collection<String> systemsIds, IUserAuthData userAuthData)
			throws MsmsException, RemoteException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getAlerts(systemsIds, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	/**
	 * Only the user is logged; the system, object type and object name are passed on but not
	 * written to the log.
	 */
	@Override
	public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String objectName,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.isObjectExists(systemId, objectType, objectName, userAuthData);
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	/**
	 * Takes no arguments, so the debug Entry line carries no details.
	 */
	@Override
	public MinimalRecommendedThreshold getCompressionRecommendationThresholds()
			throws RemoteException, MsmsException {
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Entry"));
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getCompressionRecommendationThresholds();
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}
	}

	
	/**
	 * No-argument lookup with debug-only logging; the returned data is not logged.
	 */
	@Override
	public LicensingData getLiceningData() throws RemoteException, MsmsException {
		if (log.isDebugEnabled()) {
			log.debug("Entry");
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			return decoratedMishmash.getLiceningData();
		}
		finally {
			long duration = System.currentTimeMillis() - startTime;
			if (duration > DEFAULT_REQUEST_DURATION_THRESHOLD) {
				log.warn(String.format("%s, duration %d", WARN_MSG, duration));
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Exit [duration=%d ms]", duration));
			}
		}		
		
	}
}
