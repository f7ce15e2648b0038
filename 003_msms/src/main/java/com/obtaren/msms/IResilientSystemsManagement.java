package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.ssl.CertificateHolder;

import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

public interface IResilientSystemsManagement extends ISystemsManagement{

	/**
	 * Indicates if the connection is embedded within the application or connected to the server remotely   
	 * @return True when embedded, otherwise false (indicating a remote connection exists)
	 */
	public abstract boolean isEmbedded();
	
	/**
	 * Indicates the online status of the connection
	 * @return True when online, otherwise false.
	 */
	public abstract boolean isOnline();
	
	/**
	 * Sets the resilience listener
	 * @param listener Listener to notify on events related to resiliency (Reconnecting,Reconnected,etc.) 
	 */
	public void setResilientListener(IResilientSystemsManagementListener listener);
	
	/**
	 * Moves the connection to server mode 
	 * @return True when successfully switched into remote mode, otherwise false.
	 * @throws NoRemoteServerConfiguredException 
	 * @throws MsmsException 
	 */
	public boolean moveToServerMode(String serverAddress,Integer port) throws NoRemoteServerConfiguredException, MsmsException;
	
	/**
	 * Moves the connection to local or direct mode
	 * @return True when successfully switched into direct mode. False indicates mode wasn't changed
	 */
	public boolean moveToDirectMode();
	
	/**
	 * Changes the current user's credentials, also for the dynamically generated proxy proxy
	 * @param user User-name to change to
	 * @param password Password to assign to the new user
	 */
	public void changeUserCredentials(String user,String password);
	
	/**
	 * Removes all systems currently monitored
	 */
	public abstract void removeAllSystemsFromProxy();
	
	/**
	 * Retrieves the certificate error with the server
	 * @return When resilient management is in remote-mode, returns the certificate error resulted by the connection to the server. 
	 * In any other case, returns NULL indicating no problem is reported
	 */
	public CertificateErrorHolder.CertificateError getServerCertificateError();
	
	/**
	 * Return an indicator where the server's error is certificate-related error
	 */
	public boolean isServerErrorIsCertificateError();
	
	/**
	 * Retrieve all certificate holders in the keystore
	 * @return Certificates list
	 * @throws MsmsException 
	 */
	public List<CertificateHolder> getCertificatesFromLocalTrustStore() throws MsmsException;
	
	/**
	 * Imports certificate store into the local keystore
	 * @param keyStorePath
	 * @param keyStorePassword
	 * @return
	 * @throws MsmsException
	 */
	public boolean importCertificatesToLocalTrustStore(String keyStorePath,String keyStorePassword) throws MsmsException;
	
	/**
	 * Removes the given certificate by its alias from the trust store
	 * @param alias Alias to remove 
	 * @param ignoreAuthExpired Indicates if this operation should result as success when the connection's authentication credentials have expired or invalid
	 * @return Operation status
	 * @throws MsmsException
	 */
	public boolean removeCertificateFromLocalTrustStore(String alias,boolean ignoreAuthExpired) throws MsmsException;
	
	/**
	 * Accepts and adds the given certificate into local trusted certificate store
	 * @see IMsmsAdministration#acceptCertificate(Certificate, String, boolean)
	 */
	public boolean acceptCertificateToLocalTrustStore(Certificate certificate, String alias,boolean permanent) throws MsmsException;
	
	/**
	 * Retrieves the server's currently trusted certificates
	 * @return Server's certificates
	 * @throws MsmsException
	 */
	public Certificate[] getServerCertificate() throws MsmsException;
	
	/**
	 * Performs a multi-call on the managed systems given their IDs. The engine will operate on multiple systems according to their version and storage type
	 * 
	 * Note that the operations are linked to the current connection's user and thus operating on behalf of another user through this user isn't possible using this generic call
	 * @param operations Operations to execute
	 * @param systemIds Systems to execute the query on
	 * @param ignoreErrors
	 * @return Unique identifier assigned to this job
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public long mcPerformCall(List<McOperation<?>> operations,List<String> systemIds,boolean ignoreErrors) throws RemoteException, MsmsException;
	
	/**
	 * Performs a multi-call on the managed systems given a map of entities to execute for.
	 * @param entitiesToOps Job entities
	 * @param ignoreErrors
	 * @return Unique identifier assigned to this job
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public long mcPerformCall(Map<String, List<McOperation<?>>> entitiesToOps,boolean ignoreErrors) throws RemoteException, MsmsException;
	
	/**
	 * Executes a multi-call for executing XCLI script on the managed systems given their IDs.
	 * <p>
	 * Other than McOperations, XCLI based scripts allow filtering dynamic as part of MCOperation, but these operations allow them to be pre-processed as part of the multi-call 
	 * @param xcliScripts Scripts to execute
	 * @param systemIds Systems to execute the query on
	 * @param ignoreErrors
	 * @return Unique identifier assigned to this job
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public long mcPerformXcliScript(List<String> xcliScripts,List<String> systemIds,boolean ignoreErrors) throws RemoteException, MsmsException;
	
	/**
	 * Retrieves the current status of a single multi-call job, retrieving its complete information
	 * @param jobId Executed job's ID
	 * @return All operational responses for a job executed on a single system.
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public List<McJobStatus> getMcJobStatus(long jobId) throws RemoteException,MsmsException;
	
	/**
	 * Retrieves the status and progress about a single MC execution on a given job id
	 * @param jobId Operation identifier (Given from factory method)
	 * @param systemId System Id to retrieve details for
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public McJobStatus getMcJobStatus(long jobId,String systemId) throws RemoteException,MsmsException;
	
	/**
	 * Retrieves the entire managed systems jobs status by aggregating it and calculating expected progress. This method fits multi-call operations performed on large-scale deployment where
	 * retrieval of all systems responses might be inconvenient.
	 * @param jobId Executed job's ID
	 * @return Aggregated progress based on the managed systems
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public McExecutionSummary getMcJobAggregatedProgress(long jobId) throws RemoteException, MsmsException;
	
	/**
	 * Retrieves the privileges for the given user across all managed entities
	 * @param userName User identifier
	 * @return Privileges over all systems and their domains
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public UserOnSystemPrivileges getUserPrivileges(String userName) throws RemoteException, MsmsException;

	/**
	 * Retrieves the objects counters on a given system, associated with the targeted domain.
	 * <p>
	 * If an object type isn't listed in the result's map, it means that filtering by domain for this object type is irrelevant and not supported, thus should be retrieved directly together
	 * with its associations counters.
	 * <p>
	 * A common example is hosts, where a host itself isn't belonging to any domain, but its associations are. However, for specific entities that are associated, such as volumes mapped to the 
	 * wiled host, or FSes that will be created on that host - they're reported here by the domain name.   
	 * @param systemId System to query on
	 * @param domainName Domain name to filter by
	 * @param objectTypes Filtered object types by the associated domain
	 * @return Mapping of object types and their counts
	 * @throws RemoteException
	 * @throws MsmsException
	 */
	public Map<DbObjectTypeEnum,Integer> getDomainAssociationsCounters(String systemId,String domainName,List<DbObjectTypeEnum> objectTypes) throws RemoteException, MsmsException;
	
	/**
	 * Retrieves whether this system already exist in the database
	 * 
	 * @param systemId
	 *            - System id to check on
	 * @throws MsmsException
	 */
	public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String name) throws MsmsException;
	
	/**
	 * @see com.obtaren.msms.ISystemsManagement#getMinimalRecommendedThreshold()
	 */
	@Override
	public MinimalRecommendedThreshold getMinimalRecommendedThreshold() throws MsmsException;
}
