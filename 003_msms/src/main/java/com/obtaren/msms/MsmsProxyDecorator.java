/*
 * Passes the calls of three interfaces through to three delegates supplied at construction, so a
 * subclass can override only the calls it needs to change and inherit plain forwarding for the
 * rest. Data queries, searches, change polling, machine add and remove, workspace, session,
 * certificate and alert calls go to decoratedProxy. Monitoring administration, credential and
 * capacity-data calls go to decoratedAdmin, and the server version and API queries and file upload
 * go to decoratedComp. No forwarding method catches, wraps or alters anything, so results,
 * including null, and exceptions reach the caller exactly as the delegate produced them. The
 * search overload without filters routes back through this object rather than going straight to a
 * delegate.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.ssl.CertificateHolder;

import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class MsmsProxyDecorator implements IResilientSystemsManagement, IMsmsAdministration, ICompatibility {

	/**
	 * Receives the data, search, polling, workspace, session and certificate calls;
	 * getMsmsProxyForTesting also assumes this delegate is a MsmsProxy.
	 */
	protected IResilientSystemsManagement decoratedProxy;
	/**
	 * Receives the monitoring administration calls: adding, modifying, suspending, resuming and
	 * removing monitored machines, manager access code and robot credential changes, and capacity
	 * data import and reset.
	 */
	protected IMsmsAdministration decoratedAdmin;
	/**
	 * Receives only four calls: getServerVersion, getServerIsStandaloneApplication, getServerAPI
	 * and putExportedFileContents.
	 */
	protected ICompatibility decoratedComp;
	
	/**
	 * Exposes the proxy delegate as its concrete type; the cast throws ClassCastException when the
	 * decorator was built around any other IResilientSystemsManagement implementation.
	 */
	public MsmsProxy getMsmsProxyForTesting() {
		return (MsmsProxy) decoratedProxy;
	}
	
	/**
	 * Stores the delegates as given, with no null checks, so a null delegate fails with
	 * NullPointerException only when a method routed to it is first called.
	 */
	public MsmsProxyDecorator(IResilientSystemsManagement decoratedProxy, IMsmsAdministration decoratedAdmin, ICompatibility decoratedComp) {
		this.decoratedProxy = decoratedProxy;
		this.decoratedAdmin = decoratedAdmin;
		this.decoratedComp = decoratedComp;
	}
	
	/**
	 * Fetches one object type for a machine. This overload and the five below all go to
	 * decoratedProxy and differ only in whether they address one or many systems and one or many
	 * object types.
	 */
	@Override
	public MishmashMapResponse performCall(String machineName,
			DbObjectTypeEnum objectType) throws RemoteServerUnavailableException {
		return decoratedProxy.performCall(machineName, objectType);
	}

	@Override
	public MishmashMapResponse performCall(String systemId,
			DbObjectTypeEnum objectType, String objectId) throws RemoteServerUnavailableException {
		return decoratedProxy.performCall(systemId, objectType, objectId);
	}

	/**
	 * Named-action form. Like the multi-type single-machine overload below, it declares
	 * MsmsException, while the other four performCall overloads declare only
	 * RemoteServerUnavailableException.
	 */
	@Override
	public MishmashMapResponse performCall(String machineName,
			String actionName, Map<String, String> sysParams,
			Map<String, String> msmsParams) throws MsmsException {
		return decoratedProxy.performCall(machineName, actionName, sysParams, msmsParams);
	}

	/**
	 * Batch form of the named action: sysParams holds a separate parameter map per key, while
	 * msmsParams is one map shared by the whole call.
	 */
	@Override
	public Map<String, MishmashMapResponse> performCall(
			Collection<String> systemsIds, String actionName,
			Map<String, Map<String, String>> sysParams,
			Map<String, String> msmsParams)
			throws RemoteServerUnavailableException {
		return decoratedProxy.performCall(systemsIds, actionName, sysParams, msmsParams);
	}

	@Override
	public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(
			String machineName, Collection<DbObjectTypeEnum> objectsTypes)
			throws MsmsException {
		return decoratedProxy.performCall(machineName, objectsTypes);
	}

	@Override
	public Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> performCall(
			Collection<String> systemsIds,
			Collection<DbObjectTypeEnum> objectsTypes)
			throws RemoteServerUnavailableException {
		return decoratedProxy.performCall(systemsIds, objectsTypes);
	}

	/**
	 * The offset, size limit and deletion flag go to decoratedProxy unchanged; the decorator keeps
	 * no position between chunk reads, so any paging state lives with the caller.
	 */
	@Override
	public FileDataChunk getExportedFileContents(String fileId,
			int startFrom, int maxBytesSize, boolean deleteWhenEnded)
			throws RemoteServerUnavailableException {
		return decoratedProxy.getExportedFileContents(fileId, startFrom,
				maxBytesSize, deleteWhenEnded);
	}

	/**
	 * Upload goes to decoratedComp, not decoratedProxy like the matching read above, so a subclass
	 * that wraps decoratedProxy alone will not see uploads.
	 */
	@Override
	public void putExportedFileContents(FileDataChunk data, boolean append)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException {
		decoratedComp.putExportedFileContents(data, append);
	}

	@Override
	public String gatherAuditLog() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		return decoratedProxy.gatherAuditLog();
	}

	@Override
	public String gatherServerLogs() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		return decoratedProxy.gatherServerLogs();
	}

	/**
	 * Both report generators pass reportParams through untouched and return the delegate's String
	 * directly, so defaults for missing parameters are settled by the delegate.
	 */
	@Override
	public String generateCapacityReports(Collection<String> systemsIds, String fileName, AdditionalReportParams reportParams)
			throws RemoteServerUnavailableException, MsmsException {
		return decoratedProxy.generateCapacityReports(systemsIds, fileName, reportParams);
	}

	@Override
	public String generateLicensingReport(Collection<String> systemsIds, String fileName, AdditionalReportParams reportParams)
			throws RemoteServerUnavailableException, MsmsException {
		return decoratedProxy.generateLicensingReport(systemsIds, fileName, reportParams);
	}

	@Override
	public ExportedConsolidatedObjectsResult saveConsolidatedQueryToFile(AConsolidatedRequest request, String queryFileName)
			throws RemoteServerUnavailableException {
		return decoratedProxy.saveConsolidatedQueryToFile(request, queryFileName);
	}

	@Override
	public String[] getManagementIps(String address, int port)
			throws MsmsException {
		return decoratedProxy.getManagementIps(address, port);
	}

	@Override
	public Collection<SystemIdentifier> getAllManagedSystems()
			throws RemoteServerUnavailableException {
		return decoratedProxy.getAllManagedSystems();
	}

	@Override
	public Map<String, String> getSystemsMonitoringStates(
			Collection<String> systemIds) throws RemoteServerUnavailableException {
		return decoratedProxy.getSystemsMonitoringStates(systemIds);
	}

	/**
	 * Goes through this.search with null filters instead of straight to decoratedProxy. A subclass
	 * that overrides the filtered overload therefore also intercepts this one, and sees
	 * searchFilters as null for every call arriving this way.
	 */
	@Override
	public SearchResults search(
			Collection<String> machineNames,
			Collection<DbObjectTypeEnum> objectTypes,
			String searchString, int maxResults,
			ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order)
			throws RemoteServerUnavailableException {
		return this.search(machineNames, objectTypes, searchString, null, maxResults, scheme, order);
	}
	
	/**
	 * Filtered form, and the only path by which the overload above reaches decoratedProxy;
	 * searchFilters may be null.
	 */
	@Override
	public SearchResults search(
			Collection<String> machineNames,
			Collection<DbObjectTypeEnum> objectTypes,
			String searchString, Map<DbObjectTypeEnum,FilterAttribute> searchFilters, int maxResults,
			ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order)
			throws RemoteServerUnavailableException {
		return decoratedProxy.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, order);
	}

	/**
	 * The attribute-list search goes straight to decoratedProxy and does not pass through the
	 * overloads above, so overriding them does not affect it.
	 */
	@Override
	public SearchResults search(List<SearchAttributes> searchAttributesList,
			int maxResults, ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order)
			throws RemoteServerUnavailableException {
		return decoratedProxy.search(searchAttributesList, maxResults, scheme, order);
	}

	@Override
	public Map<String, MishmashMapResponse> changesGet(
			Collection<IChangesGetRequest> requestsPerSystem)
			throws RemoteServerUnavailableException {
		return decoratedProxy.changesGet(requestsPerSystem);
	}

	@Override
	public Map<String, Map<String, MishmashMapResponse>> multipleChangesGet(
			Map<String, Collection<IChangesGetRequest>> changesPerReqColllId)
			throws RemoteServerUnavailableException {
		return decoratedProxy.multipleChangesGet(changesPerReqColllId);
	}

	@Override
	public boolean isPersistentObjectsChanged(
			Collection<PersistentDbObjectTypeEnum> objectsToCheck, long index)
			throws RemoteException {
		return decoratedProxy.isPersistentObjectsChanged(objectsToCheck, index);
	}

	/**
	 * Declares no checked exceptions, so a failure in the delegate can reach the caller only as an
	 * unchecked exception.
	 */
	@Override
	public void stopMonitorAndClear() {
		decoratedProxy.stopMonitorAndClear();
	}

	/**
	 * The varargs array is forwarded as the same array; a call with no addresses sends an empty
	 * array to the delegate.
	 */
	@Override
	public String addMachineByAddress(String... address)
			throws InterruptedException, MsmsException {
		return decoratedProxy.addMachineByAddress(address);
	}

	@Override
	public String[] addSystemById(String systemId) throws MsmsException {
		return decoratedProxy.addSystemById(systemId);
	}

	@Override
	public boolean removeMachineById(String machineId)
			throws RemoteServerUnavailableException {
		return decoratedProxy.removeMachineById(machineId);
	}

	/**
	 * Blocks for as long as the delegate blocks, and InterruptedException propagates, so the
	 * caller decides how to handle an interruption.
	 */
	@Override
	public void waitForChangesGet(String... machineNames)
			throws InterruptedException, RemoteServerUnavailableException {
		decoratedProxy.waitForChangesGet(machineNames);
	}

	@Override
	public void waitForConnectivitySummary(long timeout)
			throws InterruptedException, RemoteServerUnavailableException {
		decoratedProxy.waitForConnectivitySummary(timeout);
	}

	@Override
	public String getMachineIdByAddress(String address)
			throws RemoteServerUnavailableException {
		return decoratedProxy.getMachineIdByAddress(address);
	}

	/**
	 * Listeners are registered with decoratedProxy directly; the decorator keeps no list of its
	 * own.
	 */
	@Override
	public void addNotificationsListener(
			IMsmsProxyNotificationsListener listener) {
		decoratedProxy.addNotificationsListener(listener);
	}

	@Override
	public void removeNotificationsListener(
			IMsmsProxyNotificationsListener listener) {
		decoratedProxy.removeNotificationsListener(listener);
	}

	/**
	 * The version, standalone flag and API queries go to decoratedComp, while getServerTime below
	 * goes to decoratedProxy.
	 */
	@Override
	public String getServerVersion() throws RemoteServerUnavailableException {
		return decoratedComp.getServerVersion();
	}

	@Override
	public boolean getServerIsStandaloneApplication() throws RemoteServerUnavailableException {
		return decoratedComp.getServerIsStandaloneApplication();
	}
	
	@Override
	public String getServerAPI(boolean local)
			throws RemoteServerUnavailableException, MsmsException {
		return decoratedComp.getServerAPI(local);
	}

	@Override
	public long getServerTime() throws RemoteServerUnavailableException {
		return decoratedProxy.getServerTime();
	}

	@Override
	public boolean saveWorkspace(String key, String data)
			throws RemoteServerUnavailableException {
		return decoratedProxy.saveWorkspace(key, data);
	}

	@Override
	public String loadWorkspace(String key)
			throws RemoteServerUnavailableException {
		return decoratedProxy.loadWorkspace(key);
	}

	@Override
	public String loadSharedWorkspace() throws RemoteServerUnavailableException {
		return decoratedProxy.loadSharedWorkspace();
	}

	@Override
	public boolean isEmbedded() {
		return decoratedProxy.isEmbedded();
	}

	@Override
	public boolean isOnline() {
		return decoratedProxy.isOnline();
	}

	@Override
	public void setResilientListener(IResilientSystemsManagementListener listener) {
		decoratedProxy.setResilientListener(listener);
	}

	/**
	 * Switches decoratedProxy between server and direct modes. The decorator keeps no mode of its
	 * own, so isOnline and isEmbedded report whatever the delegate reports after the switch.
	 */
	@Override
	public boolean moveToServerMode(String sAddress, Integer nPort)
			throws MsmsException,NoRemoteServerConfiguredException {
		return decoratedProxy.moveToServerMode(sAddress, nPort);
	}


	@Override
	public boolean moveToDirectMode(){
		return decoratedProxy.moveToDirectMode();
	}


	/**
	 * Only decoratedProxy receives the new credentials; decoratedAdmin is not called here even
	 * when it is a different object.
	 */
	@Override
	public void changeUserCredentials(String username, String password) {
		decoratedProxy.changeUserCredentials(username, password);
	}


	/**
	 * Not the same route as removeAllSystemsFromMonitor further down: this one goes to
	 * decoratedProxy, that one to decoratedAdmin.
	 */
	@Override
	public void removeAllSystemsFromProxy() {
		decoratedProxy.removeAllSystemsFromProxy();
	}


	/**
	 * From here through invalidateAllAuthSessions, each call goes to decoratedAdmin, and
	 * exceptions such as MsmsAdministrationNotSupportedException pass through unchanged.
	 */
	@Override
	public String addMachineByAddressToMonitor(String... address)
			throws InterruptedException, MsmsException, RemoteException {
		return decoratedAdmin.addMachineByAddressToMonitor(address);
	}


	@Override
	public String modifyMachineAddressToMonitor(String machineId,
			String... newAddress) throws InterruptedException, MsmsException,
			RemoteException {
		return decoratedAdmin.modifyMachineAddressToMonitor(machineId, newAddress);
	}


	@Override
	public boolean removeMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.removeMachineByIdFromMonitor(machineId);
	}


	@Override
	public boolean isSystemMonitored(String systemId)
			throws RemoteException {
		return decoratedAdmin.isSystemMonitored(systemId);
	}


	@Override
	public boolean suspendMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.suspendMachineByIdFromMonitor(machineId);
	}


	@Override
	public boolean suspendAllSystemsFromMonitor() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.suspendAllSystemsFromMonitor();
	}


	@Override
	public boolean resumeMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.resumeMachineByIdFromMonitor(machineId);
	}


	@Override
	public void reauthNotAuthorizedSystems() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		decoratedAdmin.reauthNotAuthorizedSystems();
	}


	@Override
	public boolean resumeAllSystemsFromMonitor() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.resumeAllSystemsFromMonitor();
	}


	@Override
	public void removeAllSystemsFromMonitor() throws MsmsException {
		decoratedAdmin.removeAllSystemsFromMonitor();
	}


	@Override
	public String getSystemStatusById(String systemId)
			throws MsmsMachineNotMonitoredException, RemoteException {
		return decoratedAdmin.getSystemStatusById(systemId);
	}


	@Override
	public boolean isServerAdmin() throws RemoteServerUnavailableException, MsmsAUthenticationFailureException {
		return decoratedAdmin.isServerAdmin();
	}


	/**
	 * Both access codes are forwarded as plain Strings, and the decorator stores neither.
	 */
	@Override
	public MsAdminAuthentication.ChangeCredentialsResult changeManagerAccessCode(
			String oldPw, String newPw)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		return decoratedAdmin.changeManagerAccessCode(oldPw, newPw);
	}


	@Override
	public boolean authenticateManagerAccessCode(
			String managerAccessCode) throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		return decoratedAdmin.authenticateManagerAccessCode(managerAccessCode);
	}


	/**
	 * Declares no checked exceptions, unlike the change and authenticate access-code calls above.
	 */
	@Override
	public void clearManagerAccessCode() {
		decoratedAdmin.clearManagerAccessCode();
	}


	@Override
	public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(
			String oldUser, String oldPw, String newUser,
			String newPw) throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		return decoratedAdmin.setServerRobotCredentials(oldUser, oldPw, newUser, newPw);
	}


	@Override
	public RobotUserData getServerRobotUserData()
			throws RemoteServerUnavailableException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return decoratedAdmin.getServerRobotUserData();
	}


	@Override
	public boolean saveSharedWorkspace(String data)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		return decoratedAdmin.saveSharedWorkspace(data);
	}


	@Override
	public boolean importCapacityData(String filePath) throws RemoteException,
			MsmsException {
		return decoratedAdmin.importCapacityData(filePath);
	}


	/**
	 * The decorator does not check that allSystems and systemAddresses agree; both are forwarded
	 * as given.
	 */
	@Override
	public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean allSystems,
			String... systemAddresses) throws RemoteException, MsmsException {
		return decoratedAdmin.resetCapacityData(allSystems, systemAddresses);
	}


	@Override
	public void invalidateAllAuthSessions() throws RemoteServerUnavailableException,
			MsmsAUthenticationFailureException, MsmsAUthenticationFailureException {
		decoratedAdmin.invalidateAllAuthSessions();
	}


	/**
	 * User session invalidation and its waiting time go to decoratedProxy, although
	 * invalidateAllAuthSessions just above goes to decoratedAdmin.
	 */
	@Override
	public boolean invalidateUserAuthSessions(boolean isForce)
			throws RemoteServerUnavailableException {
		return decoratedProxy.invalidateUserAuthSessions(isForce);
	}


	@Override
	public long getTimeTillInvalidateEnabled() throws RemoteServerUnavailableException {
		return decoratedProxy.getTimeTillInvalidateEnabled();
	}


	/**
	 * The certificate-error queries and every trust-store call below go to decoratedProxy; none
	 * reaches decoratedAdmin or decoratedComp.
	 */
	@Override
	public CertificateErrorHolder.CertificateError getServerCertificateError() {
		return decoratedProxy.getServerCertificateError();
	}
	
	@Override
	public boolean isServerErrorIsCertificateError() {
		return decoratedProxy.isServerErrorIsCertificateError();
	}
	
	@Override
	public List<CertificateHolder> getCertificatesFromLocalTrustStore()
			throws MsmsException {
		return decoratedProxy.getCertificatesFromLocalTrustStore();
	}


	/**
	 * The PEM text is passed on as a String without parsing here, so malformed input can fail only
	 * inside the delegate.
	 */
	@Override
	public boolean importCertificatesToLocalTrustStore(String alias, String certificatesPEM)
			throws MsmsException {
		return decoratedProxy.importCertificatesToLocalTrustStore(alias, certificatesPEM);
	}


	@Override
	public boolean removeCertificateFromLocalTrustStore(String alias,
			boolean isGlobal) throws MsmsException {
		return decoratedProxy.removeCertificateFromLocalTrustStore(alias, isGlobal);
	}


	@Override
	public boolean acceptCertificateToLocalTrustStore(Certificate certificate,
			String alias, boolean isOnce) throws MsmsException {
		return decoratedProxy.acceptCertificateToLocalTrustStore(certificate, alias, isOnce);
	}

	@Override
	public Certificate[] getServerCertificate() throws MsmsException {
		return decoratedProxy.getServerCertificate();
	}


	/**
	 * Routed back to decoratedAdmin, unlike the certificate calls around it.
	 */
	@Override
	public boolean setServerRobotDomainName(String domainName)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		return decoratedAdmin.setServerRobotDomainName(domainName);
	}


	@Override
	public void backupDatabase(String backupDir) throws MsmsException {
	}
	
	/**
	 * Alerts, the minimal recommended threshold and the object-existence check all go to
	 * decoratedProxy.
	 */
	@Override
	public Map<String, MishmashMapResponse> getAlerts(Collection<String> systemsIds) throws RemoteServerUnavailableException, MsmsException {
		return decoratedProxy.getAlerts(systemsIds);
	}


	@Override
	public MinimalRecommendedThreshold getMinimalRecommendedThreshold() throws RemoteServerUnavailableException, MsmsException {
		return decoratedProxy.getMinimalRecommendedThreshold();
	}
	
	@Override
	public boolean isObjectExists(String systemId,
			DbObjectTypeEnum objectType, String objectName) throws MsmsException {
		return decoratedProxy.isObjectExists(systemId, objectType, objectName);
	}
	
}
