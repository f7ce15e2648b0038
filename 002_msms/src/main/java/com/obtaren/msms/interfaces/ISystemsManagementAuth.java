package com.obtaren.msms.interfaces;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.MishmashChangesGetResponse;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.MishmashRmiResponse;
import com.obtaren.msms.MsmsRequestLimitReachedException;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.operationsManager.operations.McOperation;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface defines most of remotely callable XCLI commands consolidated into a single call
 * for enhanced performance<br>
 * <ul>
 * <li> system administration
 * <li> data retrieval
 * <li> caching related commands
 * </ul>
 */
public interface ISystemsManagementAuth extends Remote {
    /**
     * RMI binding name for this endpoint; client lookup and server binding must use the same
     * string.
     */
    public static final String RMI_NAME = "SystemsManagement";


    /**
     * Receives a single DB object as raw data from system without any post-processing
     *
     * @param machineId        ID of target system
     * @param objectName       object's name to be retrieved
     * @param type             type of DB object to be received
     * @param userAuthData     user's authData should be specified for license support check
     * @return a single DB object raw data represented as a TreeMap
     * @throws RemoteException on communication problem
     * @throws MsmsRequestLimitReachedException
     */
    MishmashMapResponse performCall(String machineId, String objectName, DbObjectTypeEnum type, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Receives a single DB object's attribute as raw data from system without any post-processing
     *
     * @param machineId        ID of target system
     * @param objectName       object's name to be retrieved
     * @param type             type of DB object to be received
     * @param attribute        object's attribute to be retrieved
     * @param userAuthData     user's authData should be specified for license support check
     * @return a string representing the requested object's attribute raw data represented as a <code>Map</code>
     * @throws RemoteException on communication problem
     * @throws MsmsRequestLimitReachedException
     */
    MishmashMapResponse performCall(String machineId, String objectName, DbObjectTypeEnum type, String attribute, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Issue a specific XCLI command against the given machine
     *
     * @param invocationId     ID of this invocation
     * @param machineId        ID of target system
     * @param commandName      XCLI command name
     * @param singleParameters map containing those command's parameters that have single values
     * @param multipleParameters map containing those command's parameters that have multiple values
     * @param userAuthData     user's authData should be specified for license support check
     * @return resulting XCLI command data
     * @throws MsmsException   on wrong parameter values or on the server side failure
     * @throws RemoteException on communication problem
     */
    MishmashMapResponse performCall(String invocationId, String machineId, String commandName, Map<String, String> singleParameters, Map<String, String> multipleParameters, IUserAuthData userAuthData) throws MsmsException, RemoteException;

    /**
     * Issues a specific XCLI command against multiple systems
     *
     * @param machineIds       IDs of target systems
     * @param commandName      XCLI command name
     * @param parameters map containing per-machineId maps with command's single parameters
     * @param userAuthData     user's authData should be specified for license support check
     * @param multipleParameters map containing command's multiple parameters
     * @return a a collection indexed by machine ID retrieved data
     * @throws RemoteException wrapping unexpected sever-side exception
     * @throws MsmsRequestLimitReachedException
     */
    <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> performCall(String invocationId, Collection<String> machineIds, String commandName, Map<String, Map<String, String>> parameters, Map<String, String> multipleParameters, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * <i>For internal use only</i><br>
     * Retrieves set of {@link IDbOperation} for a specified machine
     * @param requests requests for changesGet operation
     * @param userAuthData
     * @return a collection indexed by machine ID
     * @throws MsmsRequestLimitReachedException
     * @throws RemoteException
     */
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> MishmashRmiResponse<T> changesGet(Collection<IChangesGetRequest> requests, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * <i>For internal use only</i><br>
     * Retrieves set of {@link IDbOperation} for a specified machine
     * @param allChangedObjectsRequests map of per-machine requests for changesGet operation
     * @param userAuthData
     * @return NestedCollection indexed by machine ID
     * @throws MsmsRequestLimitReachedException
     * @throws RemoteException
     */
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> Map<String, MishmashRmiResponse<T>> multipleChangesGet(Map<String, Collection<IChangesGetRequest>> allChangedObjectsRequests, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * @param types  collection of types to check
     * @param startingIndex index to start search from
     * @return true if at least one of types specified was changed
     * @throws java.rmi.RemoteException
     */
    public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> types, long startingIndex) throws RemoteException;


    /**
     * Retrieves multiple DB objects as raw data from system without any post-processing
     *
     * @param machineId        ID of target system
     * @param types            types of DB object to be received
     * @param userAuthData     user's authData should be specified for license support check
     * @return <code>Map&lt;DbObjectTypeEnum, MishmashMapResponse&gt;</code> representing the requested object's attribute raw data
     * @throws RemoteException on communication problem
     * @throws MsmsRequestLimitReachedException
     */
    Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineId, Collection<DbObjectTypeEnum> types, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    <T extends Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> & Serializable> MishmashRmiResponse<T> performCall(Collection<String> machineIds, Collection<DbObjectTypeEnum> types, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * One consolidated request yields one response wrapped for RMI, and it can be refused with
     * MsmsRequestLimitReachedException.
     */
    MishmashRmiResponse<AConsolidatedResponse> getConsolidatedObjects(String invocationId, AConsolidatedRequest request, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;
    /**
     * Accepts a DbOperation of any payload type; the result is a raw MishmashMapResponse, not a
     * typed value.
     */
    MishmashMapResponse performDbOperation(String invocationId, DbOperation<?> dbOperation, IUserAuthData authData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * maxVersionNumber is passed through as given. The result is an array, so one machine can have
     * several management addresses.
     */
    String[] getManagementIps(String machineId, int maxVersionNumber, IUserAuthData userAuthData) throws MsmsException, RemoteException;
    /**
     * Retrieves a collection of IDs of all systems that are currently being monitored
     *
     * @return collection of machine IDs
     * @throws RemoteException
     */
    Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException;

    /**
     * Returns one state string per requested system ID.
     */
    Map<String, String> getSystemsMonitoringStates(Collection<String> systemsIds, IUserAuthData authData) throws RemoteException;


    /**
     * maxResultsCount caps the number of results returned, and ordering controls their order.
     */
    SearchResults search(Collection<String> machineIds, Collection<DbObjectTypeEnum> types, String value, int maxResultsCount, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme ordering) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Same as the overload above, plus an optional filter per DB object type.
     */
    SearchResults search(Collection<String> machineIds, Collection<DbObjectTypeEnum> types, String value, Map<DbObjectTypeEnum, FilterAttribute> filters, int maxResultsCount, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme ordering) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Takes a list of SearchAttributes instead of separate machine, type and value arguments.
     */
    SearchResults search(List<SearchAttributes> searchAttributes, int maxResultsCount, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData authData, ISearchEngine.OrderingScheme ordering) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Requests to wait until MSMS server has latest <code>CHANGES_GET</code> command results for a certain <code>machineId</code>
     *
     * @param machineIds IDs of systems for which a single command should be waited
     * @throws InterruptedException
     * @throws RemoteException
     * @see #waitForConnectivitySummary(long)
     */
    void waitForChangesGet(String... machineIds) throws InterruptedException, RemoteException;

    /**
     * Blocks until only one of the following conditions is reached:
     * <li> generation is different
     * <li> time out exceeded
     * @param generation
     * @throws InterruptedException
     * @throws RemoteException
     */
    void waitForConnectivitySummary(long generation) throws InterruptedException, RemoteException;


    /**
     * Adds a new XIV system to be monitored by MSMS Client<br/>
     * Ctor options:
     * <li> input string signature: address - single Management IP / HostName / MachineID
     * <li> input string signature: accountID which uses specific set of credentials - list of one or more IP's
     * <li> input string signature: account name and comma separated list of IP's
     *
     * @param addresses     address or comma separated list of addresses to be added
     * @param userAuthData username / password details for authentication
     * @return machine ID which was added to the monitored list
     * @throws InterruptedException
     * @throws MsmsException
     * @throws RemoteException
     */
    String addMachineByAddress(IUserAuthData userAuthData, String... addresses) throws InterruptedException, MsmsException, RemoteException;


    /**
     * Removes an XIV system already managed by this client
     *
     * @param machineId machine's ID
     * @return true if machine was removed, false if machine was not monitored
     * @throws RemoteException
     */
    boolean removeMachineById(String machineId) throws RemoteException;

    /**
     * Stops monitoring and clears all monitored systems
     *
     * @throws RemoteException
     */
    void stopMonitorAndClear() throws RemoteException;

    /**
     * Same listener registration as on IMsmsAdministrationAuth, but without credentials.
     */
    void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException;

    /**
     * A listener must be removed through the same interface it was added with for the pairing to
     * be meaningful.
     */
    void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException;

    /**
     * Retrieves a collection of IDs of all systems that are currently being monitored
     *
     * @return collection of machine IDs
     * @throws RemoteException
     */
    List<String> getAllSystems() throws RemoteException;

    /**
     * Declares MsmsMachineNotMonitoredException, so the machine ID must already belong to a
     * monitored system.
     */
    String[] addSystemById(IUserAuthData userAuthData, String machineId) throws MsmsMachineNotMonitoredException, RemoteException;

    /**
     * This method exports the file contents, whether it exists on Server machine or needs to be copied from the client application
     *
     * @param fileNameWithPath file name with full path on server to read
     * @param workDir is a temporary folder to create temporary objects, like export set results
     * @param offset  is the beginning of file to read
     * @param length  is the part of file to copy, limited according to transferring capacity
     * @param isEncoded indicates if data on this chunk is encoded to Base64 format, mandatory if file to read is binary
     * @return data as an instance of {@link FileDataChunk}
     * @throws java.rmi.RemoteException
     * @throws MsmsRequestLimitReachedException
     */
    FileDataChunk getExportedFileContents(String fileNameWithPath, String workDir, int offset, int length, boolean isEncoded, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * Returns a string and can fail with an authentication exception, so it depends on the
     * caller's auth data.
     */
    String gatherServerLogs(IUserAuthData authData) throws MsmsAUthenticationFailureException, RemoteException;

    String gatherAuditLog(IUserAuthData authData) throws MsmsAUthenticationFailureException, RemoteException;

    /**
     * Capacity reports cover the given machine IDs. additionalParams carries options beyond the
     * report name.
     */
    String generateCapacityReports(IUserAuthData userAuthData, Collection<String> machineIds, String reportName, AdditionalReportParams additionalParams) throws RemoteException, MsmsException;
    /**
     * Licensing counterpart of generateCapacityReports, with the same parameter shape.
     */
    String generateLicensingReport(IUserAuthData userAuthData, Collection<String> machineIds, String reportName, AdditionalReportParams additionalReportParams) throws RemoteException, MsmsException;

    /**
     * File-producing form of getConsolidatedObjects. defaultFileName is used for the output file.
     */
    MishmashRmiResponse<ExportedConsolidatedObjectsResult> saveConsolidatedQueryToFile(String invocationId, AConsolidatedRequest request, String defaultFileName, IUserAuthData userAuthData) throws RemoteException, MsmsRequestLimitReachedException;


    /**
     * Retrieves a server's time in milliseconds
     * @return server time in millis
     * @throws RemoteException
     */
    long getServerTime() throws RemoteException;

    /**
     * Only the save side declares MsmsRequestLimitReachedException; loadWorkspace does not.
     */
    boolean saveWorkspace(String workspaceName, String content) throws MsmsRequestLimitReachedException, RemoteException;

    String loadWorkspace(String workspaceName) throws RemoteException;

    String loadSharedWorkspace() throws RemoteException;

    /**
     * includeCurrentKey controls whether the caller's own current session is invalidated as well.
     */
    boolean invalidateUserAuthSessions(IUserCredentialsProvider userCredentials, boolean includeCurrentKey) throws RemoteException;

    /**
     * Returns a long wait until invalidateUserAuthSessions is allowed for these credentials.
     */
    long getTimeTillInvalidateEnabled(IUserCredentialsProvider userCredentials) throws RemoteException;

    /**
     * Returns a long batch ID, the same type that getMcJobStatus and getMcJobAggregatedProgress
     * take as batchId. parallel selects concurrent or sequential execution across machines.
     */
    long mcPerformCall(String invocationId, List<McOperation<?>> operations, List<String> machineIds, boolean parallel, IUserAuthData authData) throws RemoteException, MsmsException;
    /**
     * Operation lists are keyed by machine ID, so each machine can get its own list and no
     * separate machineIds list is needed.
     */
    long mcPerformCall(String invocationId, Map<String, List<McOperation<?>>> operations, boolean parallel, IUserAuthData authData) throws RemoteException, MsmsException;
    /**
     * Same batch model as mcPerformCall, but it takes raw XCLI script strings instead of
     * McOperation objects.
     */
    long mcPerformXcliScript(String invocationId, List<String> scripts, List<String> machineIds, boolean parallel, IUserAuthData authData) throws RemoteException, MsmsException;
    /**
     * Returns the status of every system in the batch; the overload below narrows it to one
     * systemId.
     */
    List<McJobStatus> getMcJobStatus(String invocationId, long batchId, IUserAuthData authData) throws RemoteException, MsmsException;
    McJobStatus getMcJobStatus(String invocationId, long batchId, String systemId, IUserAuthData authData) throws RemoteException, MsmsException;
    /**
     * Gives one aggregated summary for the whole batch instead of per-system statuses.
     */
    McExecutionSummary getMcJobAggregatedProgress(String invocationId, long batchId, IUserAuthData authData) throws RemoteException, MsmsException;

    /**
     * Counts associations of domainName for each requested type. It takes no auth data, unlike
     * most calls here.
     */
    Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String invocationId, String domainName, List<DbObjectTypeEnum> typesToQuery) throws RemoteException, MsmsException;

    UserOnSystemPrivileges getUserPrivileges(String machineId, IUserAuthData authData) throws RemoteException, MsmsException;

    /**
     * targetPath is a location on the server side, and the call takes no auth data.
     */
    void backupDatabase(String targetPath) throws MsmsException, RemoteException;

    <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> getAlerts(Collection<String> systemIds, IUserAuthData authData) throws MsmsException, RemoteException;

    /**
     * Returns a boolean instead of the object itself.
     */
    boolean isObjectExists(String machineId, DbObjectTypeEnum type, String objectName, IUserAuthData authData) throws RemoteException, MsmsException;

    MinimalRecommendedThreshold getCompressionRecommendationThresholds() throws RemoteException, MsmsException;

    LicensingData getLiceningData() throws RemoteException, MsmsException;
}
