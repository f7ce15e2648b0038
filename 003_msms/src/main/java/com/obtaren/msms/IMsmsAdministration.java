package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;

import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IMsmsAdministration {

	/**
	 * 
	 * @param address
	 * @return
	 * @throws InterruptedException
	 * @throws MsmsException
	 * @throws RemoteException
	 */
	public abstract String addMachineByAddressToMonitor(String... address)
			throws InterruptedException, MsmsException, RemoteException;
	
	/**
	 * 
	 * @param systemId
	 * @return
	 * @throws MsmsException
	 * @throws InterruptedException
	 * @throws RemoteException
	 */
	public abstract String modifyMachineAddressToMonitor(String systemId,String...addresses) throws InterruptedException, MsmsException, RemoteException;
	
	/**
	 * 
	 * @param machineId
	 * @return
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean removeMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * 
	 * @param machineId
	 * @return
	 * @throws RemoteException
	 */
	public abstract boolean isSystemMonitored(String machineId) throws RemoteException;
	
	/**
	 * 
	 * @param machineId
	 * @return
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean suspendMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * Bulk counterpart of suspendMachineByIdFromMonitor, declaring the same three checked
	 * exceptions. A caller's handling for the single-system call carries over unchanged. It takes
	 * no arguments, so no system can be excluded; to leave some running, suspend the others one at
	 * a time by id.
	 */
	public abstract boolean suspendAllSystemsFromMonitor()
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;
	
	/**
	 * 
	 * @param machineId
	 * @return
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean resumeMachineByIdFromMonitor(String machineId) throws RemoteException,
			MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * Bulk counterpart of resumeMachineByIdFromMonitor that pairs with
	 * suspendAllSystemsFromMonitor. It declares the same three checked exceptions as both.
	 */
	public abstract boolean resumeAllSystemsFromMonitor()
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * 
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public void reauthNotAuthorizedSystems() throws RemoteException,
			MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * Retrieves the machineId of the given system IP address
	 * <p>
	 * If the value's either null or empty, NULL will be returned indicating the system was not found 
	 * @param ip Managed system's IP
	 * @return Retrieved machineId or NULL in case of error or none was found
	 * @throws RemoteServerUnavailableException
	 */
	public abstract String getMachineIdByAddress(String ip)
			throws RemoteServerUnavailableException;
	
	/**
	 * Removes all systems currently monitored
	 * @throws MsmsException Indicates an error has occured
	 */
	public abstract void removeAllSystemsFromMonitor() throws MsmsException;
	
	/**
	 * Retrieves all systems currently under management
	 * @return All managed systems
	 * @throws RemoteServerUnavailableException
	 */
	public abstract Collection<SystemIdentifier> getAllManagedSystems() throws RemoteServerUnavailableException;

	/**
	 * 
	 * @param machineId
	 * @return
	 * @throws MsmsMachineNotMonitoredException
	 * @throws RemoteException
	 */
	public abstract String getSystemStatusById(String machineId) throws MsmsMachineNotMonitoredException, RemoteException;

	/**
	 * 
	 * @return
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean isServerAdmin() throws RemoteServerUnavailableException,
			MsmsAUthenticationFailureException;

	/**
	 * 
	 * @param accessCode
	 * @return
	 * @throws MsmsAUthenticationFailureException
	 * @throws RemoteServerUnavailableException
	 */
	public abstract boolean authenticateManagerAccessCode(String accessCode)
			throws MsmsAUthenticationFailureException, RemoteServerUnavailableException;

	/**
	 * 
	 * @param oldAccessCode
	 * @param newAccessCode
	 * @return
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsAUthenticationFailureException
	 * @throws MsmsAdministrationNotSupportedException
	 */
	public abstract MsAdminAuthentication.ChangeCredentialsResult changeManagerAccessCode(String oldAccessCode, final String newAccessCode)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException,
			MsmsAdministrationNotSupportedException;

	/**
	 * Unlike authenticateManagerAccessCode and changeManagerAccessCode, this returns nothing and
	 * declares no checked exceptions. An implementation therefore cannot pass a RemoteException or
	 * an authentication failure to the caller; such a failure has to be handled inside or raised
	 * as an unchecked exception.
	 */
	public abstract void clearManagerAccessCode();

	/**
	 * 
	 * @param userName
	 * @param password
	 * @param domainName
	 * @param accessCode
	 * @return
	 * @throws MsmsAdministrationNotSupportedException 
	 * @throws MsmsAUthenticationFailureException 
	 * @throws RemoteServerUnavailableException 
	 */
	public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(String userName, String password,String domainName,String accessCode) throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

	/**
	 * 
	 * @param domainName
	 * @return
	 * @throws MsmsAUthenticationFailureException 
	 * @throws MsmsAdministrationNotSupportedException 
	 * @throws RemoteServerUnavailableException 
	 */
	public boolean setServerRobotDomainName(String domainName) throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

	/**
	 * 
	 * @return
	 * @throws RemoteServerUnavailableException 
	 * @throws MsmsAdministrationNotSupportedException 
	 * @throws MsmsAUthenticationFailureException 
	 */
	public RobotUserData getServerRobotUserData() throws RemoteServerUnavailableException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

	/**
	 * 
	 * @param workspaceName
	 * @return
	 * @throws RemoteServerUnavailableException 
	 * @throws MsmsAUthenticationFailureException 
	 * @throws MsmsAdministrationNotSupportedException 
	 */
	public abstract boolean saveSharedWorkspace(String workspaceName) throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

	/**
	 * 
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract void invalidateAllAuthSessions()
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException;

	/**
	 * 
	 * @param systemsToUpdate
	 * @param user
	 * @param password
	 * @param isHex
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract Map<String, MishmashMapResponse> performAddSystemsAccountUser(Collection<String> systemsToUpdate,
			String user, String password, boolean isHex)
			throws RemoteServerUnavailableException, MsmsException;

	/**
	 * 
	 * @param systemsToUpdate
	 * @param user
	 * @param password
	 * @param isHex
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract Map<String, MishmashMapResponse> performUpdateSystemsAccountUser(Collection<String> systemsToUpdate,
			String user, String password, boolean isHex)
			throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Initializes capacity data management by exported zip file containing data.
	 * @param zipPath Full path to the zip file containing the exported data
	 * @throws RemoteException Thrown when a remote-call error has occured
	 * @throws MsmsException 
	 */
	public abstract	boolean importCapacityData(String zipPath) throws RemoteException, MsmsException;
	
	
	
	/**
	 * Resets capacity data properties
	 * @param forAll True to have the reset action executed on all systems, otherwise pass the system's ids to reset.
	 * @param systemIds System's identifiers to reset their capacity data
	 * @throws RemoteException Thrown when a remote-call error has occured
	 * @throws MsmsException 
	 */
	public abstract AbstractCapacityDataManager.OpStatus resetCapacityData(boolean forAll,String... systemIds) throws RemoteException, MsmsException;
	
	/**
	 * Retrieves listing of the server's certificates
	 * @throws RemoteServerUnavailableException 
	 * @throws MsmsException 
	 */
	public List<CertificateHolder> getCertificates() throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Imports a certificates store
	 * @param storeFile Path to the file containing certificates
	 * @throws RemoteServerUnavailableException 
	 * @throws MsmsException 
	 */
	public abstract boolean importCertificates(String storeFile,String storePass) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Imports a single server certificate
	 * @param filePath Path to the certificate file
	 * @return Result of the import script
	 * @throws RemoteException When an error has occured 
	 * @throws MsmsException 
	 */
	public abstract ScriptUtil.ScriptResult importServerCertificate(String filePath,String type) throws RemoteException, MsmsException;
	
	/**
	 * Removes a certificate by its alias
	 * @param alias Certificate's alias
	 * @return Operation result
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract boolean removeCertificate(String alias,boolean isServerCert) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Adds a certificate for a specified host as trusted
	 * @param hostname Full web address or registration alias to add to the store
	 * @param permanent When set to TRUE, the server will put the certificate to its trust-store, otherwise its 
	 * first installed and the administrator will be obliged to accept it explicitly in order to save it as permanent.
	 * @return Operation result
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract boolean acceptCertificate(Certificate cert,String hostname,boolean permanent) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Retrieves the conflicting certificates with their errors
	 * @return Certificate problems discovered by the server
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract Map<String,List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems() throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Retrieves all the pending discovered certificate errors for a given system
	 * @param systemId System's identifier to get the conflicts for
	 * @return System-related certificate problems
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(String systemId) throws RemoteServerUnavailableException, MsmsException;
	

	/**
	 * Updates the SMTP's settings on the server
	 * @param config Configuration to update the settings with
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract void setSMTPConfiguration(SMTPConfiguration config) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Retrieves the current SMTP configuration used by the server
	 * @return Configuration used
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract SMTPConfiguration getSMTPConfiguration() throws RemoteServerUnavailableException,MsmsException;
	
	/**
	 * Sends the given content as a test mail to the specified recipient 
	 * @param to Recipient email address
	 * @param content Content to send
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract void sendMail(String to,String content) throws RemoteServerUnavailableException,MsmsException;
	
	/**
	 * Retrieves the certificates used by a given system
	 * @param systemId System's identifier
	 * @return Certificates associated with that system
	 * @throws RemoteServerUnavailableException
	 * @throws MsmsException
	 */
	public abstract Certificate[] getSystemCertificate(String systemId) throws RemoteServerUnavailableException, MsmsException;
	
	/**
	 * Requests the server to backup its own database 
	 * @param targetDirectoryPath Backup directory path on the server's filesystem
	 * @throws MsmsException 
	 * @throws RemoteException 
	 */
	public void backupDatabase(String targetDirectoryPath) throws MsmsException, RemoteException;

	/**
	 * 
	 * @param systemsToUpdate
	 * @param user
	 * @param password
	 * @param isHash
	 * @return
	 */
	public Map<String, MishmashMapResponse> performDesignateSystemsAccountUser(Collection<String> systemsToUpdate,
			String user, String password, final boolean isHash) throws RemoteServerUnavailableException, MsmsException;
}
