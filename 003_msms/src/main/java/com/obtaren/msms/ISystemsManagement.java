package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ISystemsManagement {

	/**
	 * Invokes a query using table alias name
	 * 
	 * @param machineId
	 *            machine to query
	 * @param tableAlias
	 *            Table-alias name to get objects for
	 * @return Objects map or error attribute on error.
	 */
	public MishmashMapResponse performCall(String machineId, DbObjectTypeEnum tableAlias) throws RemoteServerUnavailableException;
	
	/**
	 * Invokes a query using table alias and object name.
	 * 
	 * Can be used to query a specific volume's data.
	 * 
	 * 
	 * @param machineId
	 * @param tableAlias
	 * @param objectId
	 * @return
	 * @throws RemoteServerUnavailableException 
	 */
	public MishmashMapResponse performCall(String machineId, DbObjectTypeEnum tableAlias,String objectId) throws RemoteServerUnavailableException;
		
	
	
	/**
	 * Executes a command with parameters to the given system, returning its output 
	 * @param systemId System's identifier to execute the job on
	 * @param code Command to execute
	 * @param params Parameters to use
	 * @param options Execution options to use
	 * @throws MsmsException
	 */
	public MishmashMapResponse performCall(String systemId,String code,Map<String,String> params,Map<String,String> options) throws MsmsException;
	


	
	/**
	 * 
	 * @param systemIds
	 * @return
	 * @throws RemoteServerUnavailableException 
	 */
	public Map<String, MishmashMapResponse> performCall(Collection<String> systemIds,
			String string, Map<String, Map<String, String>> map, Map<String, String> map2) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param tableAliases
	 * @param machineId
	 * @return
	 * @throws MsmsException 
	 */
	public Map<DbObjectTypeEnum,MishmashMapResponse> performCall(String machineId,
			Collection<DbObjectTypeEnum> tableAliases) throws MsmsException;

	/**
	 * 
	 * @param tableAliases
	 * @return
	 * @throws RemoteServerUnavailableException 
	 */
	public Map<String,Map<DbObjectTypeEnum,MishmashMapResponse>> performCall(Collection<String> systemIds, Collection<DbObjectTypeEnum> tableAliases) throws RemoteServerUnavailableException;

	/**
	 * 
	 * 
	 * @param request Request object to define the get operation
	 * @return Response object
	 */
	public AConsolidatedResponse getConsolidatedObjects(AConsolidatedRequest request) throws RemoteServerUnavailableException;
	
	/**
	 * Executes a DB operation on the server for the designated object and returns a response
	 * @param request DB operation to execute on the server
	 * @return DB operation results
	 * @throws RemoteServerUnavailableException 
	 */
	public MishmashMapResponse performDbOperation(DbOperation<?> request) throws RemoteServerUnavailableException;
	
	/**
	 * Retrieves summarized details about existing license under the integrated systems
	 * @return The full list of systems with pieces of their relevant data
	 * @throws RemoteException 
	 * @throws RemoteServerUnavailableException 
	 * @throws MsmsException 
	 */
	public LicensingData getLicensingData() throws RemoteServerUnavailableException, RemoteException, MsmsException;
	
	/**
	 * Saves a consolidated response to a file located on the server and uses excel plugin
	 * To export it to
	 * 
	 * @param request Request object to define the get operation 
	 * @param pluginName Name of plugin to execute as exporter 
	 * @return Response contains the URI to download the resource
	 */
	public ExportedConsolidatedObjectsResult saveConsolidatedQueryToFile(AConsolidatedRequest request, String pluginName) throws RemoteServerUnavailableException;
	
	/**
	 * Retrieves a chunk of data and meta-data about a file that will be transferred from the server
	 * @param offset Zero-based offset to start reading from
	 * @param length Read size in bytes
	 * @param binary When set to True, byte contents of the following Chunk is provided, otherwise a String containing the file's content is provided
	 * @return File content or array a byte array
	 * @throws RemoteServerUnavailableException
	 */
	public FileDataChunk getExportedFileContents(String file,int offset,int length,boolean binary) throws RemoteServerUnavailableException;

	/**
	 * Executes a query to the server to retrieve all logs from all systems
	 * @return Executed query
	 * @throws MsmsAUthenticationFailureException
	 * @throws RemoteServerUnavailableException
	 */
	public String gatherServerLogs() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException;
	
	/**
	 * Executes a query to the server to retrieve all entries in the audit log file from all systems
	 * @return Executed query
	 * @throws MsmsAUthenticationFailureException
	 * @throws RemoteServerUnavailableException
	 */
	public String gatherAuditLog() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException;
	
	/**
	 * Generates a summarized capacity report for all selected systems 
	 * and returns the printed result 
	 * @param systemIds Systems to generate the report for
	 * @return Name of file that was exported  
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException Indicates report generation wasn't successful
	 */
	public String generateCapacityReports(Collection<String> systemIds, String period, AdditionalReportParams arp) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Generates a summarized license deviation report based for all given systems
	 * @param systemIds Systems to generate the report for
	 * @param pluginName Keyword for the report's exported plugin's name
	 * @return Name of file that was exported or NULL indicating no real difference was found between ordered and installed features
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException Indicates report generation wasn't successful
	 */
	public String generateLicensingReport(Collection<String> systemIds,String pluginName,AdditionalReportParams params) throws RemoteServerUnavailableException, MsmsException;	
	
	/**
	 * Retrieves the management IPs for the given system identifier
	 * 
	 * @param systemId System's identifier
	 * @return Management IPs
	 */
	public String[] getManagementIps(String systemId,int maxMgmtIps) throws MsmsException;
	
	/**
	 * Retrieves all systems currently under management
	 * @return All managed systems
	 * @throws RemoteServerUnavailableException
	 */
	public abstract Collection<SystemIdentifier> getAllManagedSystems() throws RemoteServerUnavailableException;
	

	/**
	 * Retrieves the current state of the given systems given their identifiers.
	 * @param systemIds System's primary identifiers
	 * @return Systems and their states (monitoring, suspended,etc.)
	 * @throws RemoteServerUnavailableException
	 */
	public Map<String,String> getSystemsMonitoringStates(final Collection<String> systemIds) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param systemIds
	 * @param queryToUse
	 * @param timeout
	 * @return
	 * @throws RemoteServerUnavailableException
	 */
	public SearchResults search(Collection<String> systemIds,Collection<DbObjectTypeEnum> objectsTypes,String queryToUse,int timeout,ISearchEngine.SearchSchemeEnum scheme,ISearchEngine.OrderingScheme sortOrder) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @throws RemoteServerUnavailableException 
	 */
	public SearchResults search(List<SearchAttributes> constraintsMap,int timeout,ISearchEngine.SearchSchemeEnum scheme,ISearchEngine.OrderingScheme sortOrder) throws RemoteServerUnavailableException;
	
	/**
	 * Same as the six-argument search by systems and types, with a per-type filter map inserted
	 * after the query. Only this overload has seven parameters, so passing null for the filter
	 * still selects it without ambiguity.
	 */
	public SearchResults search(Collection<String> systemIds,Collection<DbObjectTypeEnum> objectsTypes,String queryToUse,Map<DbObjectTypeEnum, FilterAttribute> filter,int timeout,ISearchEngine.SearchSchemeEnum scheme,ISearchEngine.OrderingScheme sortOrder) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param requests
	 * @throws RemoteServerUnavailableException 
	 */
	public Map<String, MishmashMapResponse> changesGet(
			Collection<IChangesGetRequest> requests) throws RemoteServerUnavailableException;
	
	/**
	 * Returns single changesget to multiple objects each by type and systemid.
	 * @param requests
	 * @return
	 * @throws RemoteServerUnavailableException
	 */
	public Map<String,Map<String, MishmashMapResponse>> multipleChangesGet(Map<String,Collection<IChangesGetRequest>> requests) throws RemoteServerUnavailableException;
	
	
	/**
	 * Declares only RemoteException, unlike the neighbouring methods that declare
	 * RemoteServerUnavailableException. Callers moving between them may need to adjust their catch
	 * clauses.
	 */
	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> types, long i) throws RemoteException;
	
	/**
	 * Stops the monitor, making it exit immediately regardless of any waiting or active changesget 
	 * and clears the internal context
	 */
	public abstract void stopMonitorAndClear();
	
	/**
	 * Asynchronously Connects to the given address(es)
	 * 
	 * @param addresses
	 *            Address string
	 * @return Machine Id that can be queried using getSystemId method
	 * @throws InterruptedException Execution has interrupted
	 * @throws MsmsException
	 */
	public String addMachineByAddress(String... addresses)
			throws InterruptedException, MsmsException;

	/**
	 * 
	 * @param machineId
	 * @return
	 */
	public String[] addSystemById(String machineId) throws MsmsMachineNotMonitoredException, RemoteServerUnavailableException,MsmsException;
	
	/**
	 * Removes the given machine id from the monitor
	 * @param machineId ID of the machine to remove
	 * @return Status, TRUE when removed, otherwise FALSE indicates a removal failure
	 */
	public boolean removeMachineById(String machineId) throws RemoteServerUnavailableException;
	
	/**
	 * Blocks until changes get on those systems or on all are complete
	 * 
	 * @param systemId
	 *            System id or NULL to wait for all systems
	 * @throws InterruptedException 
	 * @throws RemoteServerUnavailableException 
	 */
	public void waitForChangesGet(String... systemId) throws InterruptedException,
			RemoteServerUnavailableException;
	
	/**
	 * Blocks until all systems' connectivity data has been retrieved. 
	 * @param timeout
	 * @throws InterruptedException
	 * @throws RemoteServerUnavailableException 
	 */
	public abstract void waitForConnectivitySummary(long timeout) throws InterruptedException,
			RemoteServerUnavailableException;
	
	/**
	 * Retrieves the machineId of the given system IP address
	 * <p>
	 * If NULL will be returned by the function, no such system with the given address exists.
	 * @param ip
	 *            Managed system's IP
	 * @return Retrieved machineId or NULL in case of error or none was found
	 */
	public abstract String getMachineIdByAddress(String ip) throws RemoteServerUnavailableException;
	
	/**
	 * Adds a desired listener to the available event rising for certain events
	 * such as system ID has changed.
	 * 
	 * @param listener Listener to add
	 */
	public void addNotificationsListener(IMsmsProxyNotificationsListener listener);
	
	/**
	 * Removes the listener from the collection of interested listeners to certain events
	 * @param listener Listener to remove
	 */
	public void removeNotificationsListener(IMsmsProxyNotificationsListener listener);
	
	/**
	 * Retrieves server local time 
	 * <br/>Mostly appropriate for checking invalidation has been performed correctly.
	 * @throws RemoteServerUnavailableException 
	 */
	public long getServerTime() throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param workspaceName
	 * @param workspaceData
	 * @return
	 * @throws RemoteServerUnavailableException 
	 */
	public boolean saveWorkspace(String workspaceName, String workspaceData) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param workspaceName
	 * @return
	 * @throws RemoteServerUnavailableException
	 */
	public String loadWorkspace(String workspaceName) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @return
	 */
	public String loadSharedWorkspace() throws RemoteServerUnavailableException;

	/**
	 * 
	 * @param unconditional
	 * @throws RemoteServerUnavailableException
	 */
	public boolean invalidateUserAuthSessions(boolean unconditional) throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @return
	 * @throws RemoteServerUnavailableException 
	 */
	public long getTimeTillInvalidateEnabled() throws RemoteServerUnavailableException;
	
	/**
	 * 
	 * @param machs
	 * @return
	 * @throws MsmsException 
	 * @throws RemoteServerUnavailableException 
	 */
	public Map<String,MishmashMapResponse> getAlerts(Collection<String> machs) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * @throws RemoteServerUnavailableException 
	 * 
	 */
	public MinimalRecommendedThreshold getMinimalRecommendedThreshold() throws RemoteServerUnavailableException, MsmsException;
}
