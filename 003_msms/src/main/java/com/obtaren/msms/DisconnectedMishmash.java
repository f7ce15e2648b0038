/*
 * Reports the server as unreachable to every caller that holds it through any of the three
 * authenticated server interfaces it implements: systems management, administration and
 * compatibility. Each method ignores its arguments and throws a RemoteException carrying one
 * shared message. Nothing is ever returned and no state is read or changed, so calls may come in
 * any order and always give the same result. Callers take their usual remote-failure path instead
 * of a null check. The declared non-remote exceptions, such as MsmsException or
 * InterruptedException, never occur here.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.authentication.MsAdminAuthentication;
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
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for an unreachable server: every call throws a RemoteException.
 */

public class DisconnectedMishmash implements ISystemsManagementAuth, IMsmsAdministrationAuth, ICompatibilityAuth {

    /**
     * Every method passes this single detail text to RemoteException. No cause is attached, so
     * getMessage on any caught exception yields exactly this string, and a caller comparing
     * messages sees one value for all operations.
     */
    private static final String REMOTE_SERVER_IS_NOT_AVAILABLE = "Remote server is not available.";

    /**
     * The varargs address array is never read, so an empty call, a null array or several addresses
     * all end in the same exception. The declared InterruptedException and MsmsException cannot
     * arise.
     */
    @Override
    public String addMachineByAddressToMonitor(IUserCredentialsProvider credentials, String... address) throws InterruptedException, MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * Neither machineId nor the new addresses are checked, so an unknown id leads only to the
     * remote failure and not to an MsmsException.
     */
    @Override
    public String modifyMachineAddressToMonitor(IUserCredentialsProvider credentials, String machineId, String... address) throws InterruptedException, MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Never returns false, so a caller cannot mistake the lost connection for a machine that was
     * not removed. The declared authentication and administration exceptions are never thrown.
     */
    @Override
    public boolean removeMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No boolean comes back. A caller that treats false as "not monitored" reaches that branch
     * only if it catches the exception and chooses false itself.
     */
    @Override
    public boolean isSystemMonitored(String machineId) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Suspend and its resume counterpart below fail the same way, so a suspend/resume pair leaves
     * nothing half-done on this side.
     */
    @Override
    public boolean suspendMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public boolean resumeMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Fails before touching any system, so there is no partial set of suspended systems to report.
     */
    @Override
    public boolean suspendAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public boolean resumeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No lookup happens for the address, so null is never returned for an unknown address. The
     * exception is the only outcome.
     */
    @Override
    public String getMachineIdByAddress(String address) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * This method is void, so without the throw the caller would see a silent success. The
     * exception makes the failed removal visible.
     */
    @Override
    public void removeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No map is produced, not even an empty one, so callers cannot iterate an empty status map and
     * read it as "no managed machines".
     */
    @Override
    public Map<String, Boolean> getManagedMachinesStatus() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The declared MsmsMachineNotMonitoredException is never thrown. An unmonitored systemId gets
     * the same remote failure as a monitored one.
     */
    @Override
    public String getSystemStatusById(IUserAuthData userAuthData, String systemId) throws MsmsMachineNotMonitoredException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Admin status is never decided, so neither true nor false reaches the caller, and the
     * credentials are not inspected at all.
     */
    @Override
    public boolean isServerAdmin(IUserCredentialsProvider credentials) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The old and new passwords are neither compared nor stored, and no ChangeCredentialsResult is
     * built, so a caller cannot read a rejection reason from a result object.
     */
    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(String oldPw, String newPw) throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * First of several performCall overloads. They differ only in their arguments (by object type,
     * by single object id, by action with parameter maps, by many systems), and all end in the
     * same exception.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String machineName, DbObjectTypeEnum objectType, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public MishmashMapResponse performCall(String reqId, String systemId, DbObjectTypeEnum objectType, String id, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * Neither parameter map is read, so null, empty or large sysParams and msmsParams give the
     * same result.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String systemId, String actionName, Map<String, String> sysParams,
                                           Map<String, String> msmsParams, IUserAuthData userAuthData) throws MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);

    }

    /**
     * The generic response type T is bounded to a serializable map of per-system responses. No T
     * is ever created, because the method throws before any result exists.
     */
    @Override
    public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> performCall(String reqId, Collection<String> systemIds, String actionName, Map<String, Map<String, String>> sysParams,
                                                                                                          Map<String, String> msmsParams, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);

    }


    /**
     * Does not block even when machine names are given. It throws at once, so the declared
     * InterruptedException never surfaces.
     */
    @Override
    public void waitForChangesGet(String... machineNames) throws InterruptedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The timeout is ignored. With timeoutInMilliSecond of 5000 the call still throws immediately
     * rather than after five seconds, and a zero or negative value behaves the same.
     */
    @Override
    public void waitForConnectivitySummary(long timeoutInMilliSecond) throws InterruptedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No per-system change map is produced, whether the request collection is empty or holds many
     * entries.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> MishmashRmiResponse<T> changesGet(Collection<IChangesGetRequest> systems, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The declared MsmsRequestLimitReachedException cannot occur, since no request is counted
     * before the throw.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> Map<String, MishmashRmiResponse<T>> multipleChangesGet(Map<String, Collection<IChangesGetRequest>> systemsChangesPerReqCollId, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The timestamp is not compared against anything, so the method never answers "unchanged". A
     * caller polling for changes gets the exception on every poll.
     */
    @Override
    public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> persistentDbObjectType, long lastRoundedChangeCounterTimestamp) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    @Override
    public String addMachineByAddress(IUserAuthData userAuthData, String... address) throws InterruptedException, MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * Takes no credentials, yet fails just like the authenticated removal above, so both removal
     * paths agree.
     */
    @Override
    public boolean removeMachineById(String machineId) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Nothing is stopped or cleared locally, since this object holds no monitored systems.
     * Repeated calls each throw afresh.
     */
    @Override
    public void stopMonitorAndClear() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * The listener is not stored, so it never receives notifications from this object, and a later
     * remove call cannot find it.
     */
    @Override
    public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * Throws even for a listener that was never added, matching the add method, so paired
     * add/remove calls fail alike.
     */
    @Override
    public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No list is returned, so an empty list is never confused with a server that manages no
     * systems.
     */
    @Override
    public List<String> getAllSystems() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String[] addSystemById(IUserAuthData userAuthData, String systemId) throws MsmsMachineNotMonitoredException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The timeoutMillis argument does not delay the call. Zero or a large value both throw at
     * once.
     */
    @Override
    public String[] getManagementIps(String systemId, int timeoutMillis, IUserAuthData userAuthData) throws MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Even an empty systemIds collection throws rather than yielding an empty map.
     */
    @Override
    public Map<String, String> getSystemsMonitoringStates(Collection<String> systemIds, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * First of three search overloads. None reads the search string, object types, scheme or
     * ordering, and a maxResults of zero or any positive bound gives the same exception.
     */
    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectsType, String searchString, int maxResults, ISearchEngine.SearchSchemeEnum schemeEnum, IUserAuthData userAuthData, ISearchEngine.OrderingScheme orderingScheme) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The filter map keyed by object type is never applied.
     */
    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectsType,
                                String string, Map<DbObjectTypeEnum, FilterAttribute> filterAttributes, int maxResults, ISearchEngine.SearchSchemeEnum schemeEnum, IUserAuthData userAuthData, ISearchEngine.OrderingScheme orderingScheme) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * Takes a list of attribute sets instead of one search string. The declared request-limit
     * exception is never thrown, since no request is admitted.
     */
    @Override
    public SearchResults search(List<SearchAttributes> searchAttributesList, int maxResults, ISearchEngine.SearchSchemeEnum schemeEnum, IUserAuthData userAuthData, ISearchEngine.OrderingScheme orderingScheme) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No chunk is read, because offset, chunkSize and readOnly are ignored. Offset 0 with
     * chunkSize 4096 fails the same as any other window.
     */
    @Override
    public FileDataChunk getExportedFileContents(String reqId, String fileName, int offset, int chunkSize, boolean readOnly, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No export file is written in any fileFormat, so there is no file name for a following
     * getExportedFileContents call to read; that call would throw too.
     */
    @Override
    public MishmashRmiResponse<ExportedConsolidatedObjectsResult> saveConsolidatedQueryToFile(String reqId, AConsolidatedRequest consolidatedRequest, String fileFormat,
                                                                                              IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The consolidated request is not inspected, so a malformed cmd and a valid one end
     * identically.
     */
    @Override
    public MishmashRmiResponse<AConsolidatedResponse> getConsolidatedObjects(String reqId, AConsolidatedRequest cmd,
                                                                             IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * This overload and the next take no request id and return per-type maps. Both fail before any
     * type in objectsTypes is visited.
     */
    @Override
    public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineName, Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public <T extends Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> & Serializable> MishmashRmiResponse<T> performCall(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The DbOperation is never executed, so no database change is applied, even partially.
     */
    @Override
    public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> operation, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No version string is given, so callers that compare versions must handle the exception
     * before any comparison.
     */
    @Override
    public String getServerVersion() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public boolean getServerIsStandaloneApplication() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No time value is produced, and a zero or default timestamp is never handed back.
     */
    @Override
    public long getServerTime() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The shared workspace data is not kept locally, so a later loadSharedWorkspace cannot return
     * it.
     */
    @Override
    public boolean saveSharedWorkspace(IUserCredentialsProvider credentials, String data) throws MsmsAUthenticationFailureException, RemoteException, MsmsAdministrationNotSupportedException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Save and the matching load below both throw, so a saved key is never readable afterward
     * through this object.
     */
    @Override
    public boolean saveWorkspace(String key, String data) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String loadWorkspace(String key) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String loadSharedWorkspace() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Old and new robot usernames and passwords are not checked, stored or compared.
     */
    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(IUserCredentialsProvider credentialsProvider, String oldUsername, String oldPw, String newUsername, String newPw) throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }



    @Override
    public RobotUserData getServerRobotUserData(IUserCredentialsProvider credentialsProvider) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No sessions are tracked here, so there is nothing to invalidate. The void method throws to
     * show that the request did not run.
     */
    @Override
    public void invalidateAllAuthSessions(IUserCredentialsProvider credentialsProvider) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The adminForceInvalidation flag changes nothing: true and false both throw.
     */
    @Override
    public boolean invalidateUserAuthSessions(IUserCredentialsProvider credentialsProvider, boolean adminForceInvalidation) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No remaining wait is returned, so a caller never sees zero meaning "enabled now".
     */
    @Override
    public long getTimeTillInvalidateEnabled(IUserCredentialsProvider credentialsProvider) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * isQuery does not switch to a dry run. Query and real requests both throw, and the account
     * name and admin password are never sent.
     */
    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performAddSystemsAccountUser(String reqId, Collection<String> machineNames, String accountName, String accountAdminPass, boolean isQuery, IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Handled the same way as the add variant above, so nothing about the account is updated.
     */
    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performUpdateSystemsAccountUser(String reqId, Collection<String> machineNames, String accountName, String accountAdminPass, boolean isQuery, IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);

    }

    /**
     * The capacity file path is never opened, so a missing or unreadable file gives the same
     * result as a valid one.
     */
    @Override
    public boolean importCapacityData(String capacityFilePath, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * resetAll and the systems array are ignored. A null array, an empty array and resetAll set to
     * true all end alike, and no OpStatus is produced.
     */
    @Override
    public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean resetAll, String[] systems, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No systems are reauthorised. Because the method is void, the exception is the only signal
     * that nothing happened.
     */
    @Override
    public void reauthNotAuthorizedSystems(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);

    }

    @Override
    public List<CertificateHolder> getCertificates(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The alias and certificate text are not parsed or stored.
     */
    @Override
    public boolean importCertificates(IUserCredentialsProvider credentialsProvider, String alias, String certStr) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The file content is neither run nor imported, and no ScriptResult is built.
     */
    @Override
    public ScriptUtil.ScriptResult importServerCertificate(IUserAuthData userAuthData, String fileContent, String data) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * globalOnly does not change the outcome, and the alias is not looked up.
     */
    @Override
    public boolean removeCertificate(IUserCredentialsProvider credentialsProvider, String alias, boolean globalOnly) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The certificate is not accepted, once or permanently, whatever the value of acceptedOnce.
     */
    @Override
    public boolean acceptCertificate(IUserCredentialsProvider credentialsProvider, Certificate cert, String alias, boolean acceptedOnce) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No map of certificate problems is built, so an empty map never signals "no problems".
     */
    @Override
    public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(IUserCredentialsProvider credentialsProvider, String machineId) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No logs are collected and no string comes back. The declared authentication exception is
     * never thrown.
     */
    @Override
    public String gatherServerLogs(IUserAuthData userAuthData) throws MsmsAUthenticationFailureException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String gatherAuditLog(IUserAuthData userAuthData) throws MsmsAUthenticationFailureException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No report is generated in any reportFormat, and the additional parameters are never read.
     */
    @Override
    public String generateCapacityReports(final IUserAuthData userAuthData, Collection<String> machines, String reportFormat, AdditionalReportParams additionalParams) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String generateLicensingReport(IUserAuthData userAuthData, Collection<String> systemIds, String format, AdditionalReportParams additionalParams) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The append flag is ignored and the chunk is not written, so a multi-chunk upload fails on
     * its first chunk.
     */
    @Override
    public void putExportedFileContents(String reqId, FileDataChunk fileDataChunk, boolean append) throws MsmsRequestLimitReachedException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The binary at binFileFullPath is neither opened nor applied, and no upgrade-code map is
     * returned.
     */
    @Override
    public Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(IUserAuthData userAuthData, String binFileFullPath) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public String getLastUpgradeLogContents(IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * The SMTP configuration is not kept, so a following getSMTPConfiguration cannot return it.
     */
    @Override
    public void setSMTPConfiguration(SMTPConfiguration conf) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public SMTPConfiguration getSMTPConfiguration() throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No mail is sent. Subject and content are dropped, and the caller gets the exception instead.
     */
    @Override
    public void sendMail(String subject, String content) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No API description is given. Unlike ICompatibility.getServerAPI, this variant takes no flag.
     */
    @Override
    public String getServerAPI() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }


    /**
     * No certificate chain is fetched for machineId, and a null array is never returned.
     */
    @Override
    public Certificate[] getSystemCertificate(IUserCredentialsProvider credentialsProvider, String machineId) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No long is returned, so this object never yields a value to pass as jobId to the status
     * methods below. stopOnError has no effect.
     */
    @Override
    public long mcPerformCall(String reqId, List<McOperation<?>> mcOperations, List<String> systemIds, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public long mcPerformCall(String reqId, Map<String, List<McOperation<?>>> operationsBySystem, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public long mcPerformXcliScript(String reqId, List<String> scriptLines, List<String> systemIds, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Status queries fail for any jobId, including one obtained elsewhere, since this object keeps
     * no jobs.
     */
    @Override
    public List<McJobStatus> getMcJobStatus(String reqId, long jobId, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public McJobStatus getMcJobStatus(String reqId, long jobId, String systemId, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public McExecutionSummary getMcJobAggregatedProgress(String reqId, long jobId, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public boolean setServerRobotDomainName(IUserCredentialsProvider credentialsProvider, String domainName) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public UserOnSystemPrivileges getUserPrivileges(String systemId, IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No counts are returned for any listed type, and an empty typesToQuery list still throws.
     */
    @Override
    public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String systemId, String domainName, List<DbObjectTypeEnum> typesToQuery) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Nothing is written to dest, so no backup file appears.
     */
    @Override
    public void backupDatabase(String dest) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> getAlerts(Collection<String> systemIds, IUserAuthData userAuthData) throws MsmsException, RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * As with the add and update account calls, isQuery does not make this a dry run, and the
     * username and password are not sent.
     */
    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performDesignateSystemsAccountUser(String reqId,
                                                                                                                                Collection<String> systemsIds, String username, String password,
                                                                                                                                boolean isQuery, IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * Never answers false, so the absence of an object cannot be inferred from this call.
     */
    @Override
    public boolean isObjectExists(String systemId, DbObjectTypeEnum type, String value, IUserAuthData userAuthData) throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    @Override
    public MinimalRecommendedThreshold getCompressionRecommendationThresholds() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }

    /**
     * No licensing data is built or returned.
     */
    @Override
    public LicensingData getLiceningData() throws RemoteException {
        throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
    }
}
