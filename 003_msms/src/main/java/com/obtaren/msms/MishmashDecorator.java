/*
 * Implements ISystemsManagementAuth by forwarding each call, with its arguments and result
 * unchanged, to another ISystemsManagementAuth held in decoratedMishmash. The class is abstract,
 * so a concrete subclass is needed. That subclass can override only the calls it wants to change
 * and inherit plain delegation for the rest. The wrapped instance is the only state; it is set in
 * the constructor and read on every call. No method catches anything, so exceptions thrown by the
 * wrapped instance, RemoteException included, reach the caller as thrown.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so only classes in com.obtaren.msms can extend it; since every interface method
 * already has a body here, a subclass compiles even if it overrides nothing.
 */
abstract class MishmashDecorator implements ISystemsManagementAuth {

	/**
	 * Target of every forwarded call; it is protected and not final, so a subclass can read it or
	 * replace it after construction, and each later call then goes to the new target.
	 */
	protected ISystemsManagementAuth decoratedMishmash;
	
	/**
	 * There is no null check here: a null argument is stored, and the first forwarded call then
	 * fails with a NullPointerException instead of construction failing.
	 */
	public MishmashDecorator(ISystemsManagementAuth decoratedMishmash) {
		this.decoratedMishmash = decoratedMishmash;
	}
	
	/**
	 * Single-object-type request for one machine; the performCall overloads are told apart by
	 * parameter list, and each one calls the delegate's overload with the same list.
	 */
	@Override
	public MishmashMapResponse performCall(String reqId, String machineName, DbObjectTypeEnum objType, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.performCall(reqId, machineName, objType, userAuthData);
	}
	
	@Override
	public MishmashMapResponse performCall(String reqId,
			String machineName, DbObjectTypeEnum objType, String objId, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.performCall(reqId, machineName, objType, objId, userAuthData);
	}
	
	@Override
	public MishmashMapResponse performCall(String reqId, String systemName,
			String command, Map<String, String> sysCfg,
			Map<String, String> msmsCfg, IUserAuthData userAuthData) throws MsmsException, RemoteException {
		return this.decoratedMishmash.performCall(reqId, systemName, command, sysCfg, msmsCfg, userAuthData);
	}
	
	/**
	 * Multi-system command variant; T is inferred from the caller's target type and reused for the
	 * delegate call, so the response object the delegate builds is returned as is.
	 */
	@Override
	public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> performCall(String reqId,
			Collection<String> systemNames, String command, Map<String, Map<String, String>> sysCfg, Map<String, String> msmsParams,
			IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.performCall(reqId, systemNames, command, sysCfg, msmsParams, userAuthData);
	}
	
	/**
	 * Returns the delegate's MishmashRmiResponse directly; the concrete map type T is fixed by the
	 * caller's declaration, not chosen by this class.
	 */
	@Override
	public <T extends Map<String, MishmashChangesGetResponse> & Serializable> MishmashRmiResponse<T> changesGet(Collection<IChangesGetRequest> systems, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.changesGet(systems, userAuthData);
	}
	
	/**
	 * The keys of requests are passed through untouched, and the keys and grouping of the returned
	 * map are whatever the delegate produces.
	 */
	@Override
	public <T extends Map<String, MishmashChangesGetResponse> & Serializable> Map<String, MishmashRmiResponse<T>> multipleChangesGet(Map<String, Collection<IChangesGetRequest>> requests, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.multipleChangesGet(requests, userAuthData);
	}
	
	@Override
	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> types, long index) throws RemoteException{
		return this.decoratedMishmash.isPersistentObjectsChanged(types, index);
	}
	
	@Override
	public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineName, Collection<DbObjectTypeEnum> objTypes, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.performCall(machineName, objTypes, userAuthData);
	}
	
	@Override
	@SuppressWarnings("serial")
	public <T extends Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> & Serializable> MishmashRmiResponse<T> performCall(Collection<String> systemNameList, Collection<DbObjectTypeEnum> objTypes, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.performCall(systemNameList, objTypes, userAuthData);
	}
	
	@Override
	public String[] getManagementIps (String address, int port, IUserAuthData userAuthData) throws MsmsException, RemoteException {
		return this.decoratedMishmash.getManagementIps(address, port, userAuthData);
	}
	
	@Override
	public Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException{
		return this.decoratedMishmash.getAllManagedSystems(userAuthData);
	}
	
	@Override
	public Map<String, String> getSystemsMonitoringStates(Collection<String> machineNames, IUserAuthData userAuthData) throws RemoteException{
		return this.decoratedMishmash.getSystemsMonitoringStates(machineNames, userAuthData);
	}

	/**
	 * limit, the search scheme and the ordering scheme are forwarded without validation, so a zero
	 * or negative limit is handled, if at all, by the delegate.
	 */
	@Override
	public SearchResults search(Collection<String> systemNames, Collection<DbObjectTypeEnum> types, String whatToFind, int limit, ISearchEngine.SearchSchemeEnum searchSchemeEnum, IUserAuthData userAuthData, ISearchEngine.OrderingScheme scheme) throws MsmsRequestLimitReachedException, RemoteException{
		return this.decoratedMishmash.search(systemNames, types, whatToFind, limit, searchSchemeEnum, userAuthData, scheme);
	}
	
	/**
	 * Varargs: the array is handed over as is, so calling with no names passes an empty array, and
	 * an explicit null array passes null.
	 */
	@Override
	public void waitForChangesGet(String... systemNames) throws InterruptedException, RemoteException {
		this.decoratedMishmash.waitForChangesGet(systemNames);
	}

	/**
	 * timeout goes to the delegate unchecked; this method blocks for as long as the delegate's
	 * call blocks and rethrows its InterruptedException.
	 */
	@Override
	public void waitForConnectivitySummary(long timeout) throws InterruptedException, RemoteException{
		this.decoratedMishmash.waitForConnectivitySummary(timeout);
	}

	/**
	 * domainNameOrIp comes last because it is varargs; the delegate receives the same array and
	 * decides which String is returned.
	 */
	@Override
	public String addMachineByAddress(IUserAuthData userAuthData, String... domainNameOrIp) throws InterruptedException, MsmsException, RemoteException{
		return this.decoratedMishmash.addMachineByAddress(userAuthData, domainNameOrIp);
	}

	@Override
	public boolean removeMachineById(String machineId) throws RemoteException {
		return this.decoratedMishmash.removeMachineById(machineId);
	}

	@Override
	public void stopMonitorAndClear() throws RemoteException {
		this.decoratedMishmash.stopMonitorAndClear();
	}

	/**
	 * This class keeps no listener list of its own; registration lives only in the delegate, so
	 * add and remove must reach the same wrapped instance, which no longer holds if
	 * decoratedMishmash is replaced between them.
	 */
	@Override
	public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
		this.decoratedMishmash.addSystemsMonitoringListeners(listener);
	}

	@Override
	public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
		this.decoratedMishmash.removeSystemsMonitoringListeners(listener);
	}
	
	@Override
	public List<String> getAllSystems() throws RemoteException{
		return this.decoratedMishmash.getAllSystems();
	}

	@Override
	public String[] addSystemById(IUserAuthData userAuthData, String systemId) throws MsmsMachineNotMonitoredException, RemoteException {
		return this.decoratedMishmash.addSystemById(userAuthData, systemId);
	}

	@Override
	public long getServerTime() throws RemoteException{
		return this.decoratedMishmash.getServerTime();
	}
	
	/*----------------------------- Shared workspace related methods ----------------------------------------*/
	
	@Override
	public boolean saveWorkspace(String workplaceName, String caseWorkplace) throws MsmsRequestLimitReachedException, RemoteException {
		// There is no caching here: each save and load goes straight to the delegate, so a load
		// reflects whatever the delegate holds at that moment.
		return this.decoratedMishmash.saveWorkspace(workplaceName, caseWorkplace);
	}

	@Override
	public String loadWorkspace(String workplaceName) throws RemoteException {
		return this.decoratedMishmash.loadWorkspace(workplaceName);
	}
	
	@Override
	public String loadSharedWorkspace() throws RemoteException {
		return this.decoratedMishmash.loadSharedWorkspace();
	}
	
	/**
	 * isForce is passed unchanged; both its effect and the meaning of the returned flag come from
	 * the delegate.
	 */
	@Override
	public boolean invalidateUserAuthSessions(IUserCredentialsProvider credentials, boolean isForce)
			throws RemoteException {
		return this.decoratedMishmash.invalidateUserAuthSessions(credentials, isForce);
	}
	
	@Override
	public long getTimeTillInvalidateEnabled(IUserCredentialsProvider userCreds) throws RemoteException{
		return this.decoratedMishmash.getTimeTillInvalidateEnabled(userCreds);
	}
	
	@Override
	public String gatherAuditLog(IUserAuthData userAuthData)
			throws MsmsAUthenticationFailureException, RemoteException{
		return this.decoratedMishmash.gatherAuditLog(userAuthData);
	}
	
	@Override
	public String gatherServerLogs(IUserAuthData userAuthData) throws MsmsAUthenticationFailureException, RemoteException{
		return this.decoratedMishmash.gatherServerLogs(userAuthData);
	}
	
	/**
	 * destPath and additionalParams are not checked here, and the returned String is whatever the
	 * delegate produces.
	 */
	@Override
	public String generateCapacityReports(IUserAuthData userAuthData, Collection<String> systemIds, String destPath, AdditionalReportParams additionalParams) throws RemoteException, MsmsException{
		return this.decoratedMishmash.generateCapacityReports(userAuthData, systemIds, destPath, additionalParams);
	}
	
	@Override
	public MinimalRecommendedThreshold getCompressionRecommendationThresholds() throws RemoteException, MsmsException{
		return this.decoratedMishmash.getCompressionRecommendationThresholds();
	}
	
	@Override
	public String generateLicensingReport(IUserAuthData userAuthData, Collection<String> systemIds, String destPath,
			AdditionalReportParams arp) throws RemoteException, MsmsException {
		return this.decoratedMishmash.generateLicensingReport(userAuthData, systemIds, destPath, arp);
	}

}
