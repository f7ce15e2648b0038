package com.obtaren.msms.interfaces;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.MishmashRmiResponse;
import com.obtaren.msms.MsmsAdministrationNotSupportedException;
import com.obtaren.msms.RobotUserData;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface defines administration-specific API
 *
 */
public interface IMsmsAdministrationAuth extends Remote {
    /**
     * RMI binding name for the administration endpoint; the lookup side must use this exact
     * string.
     */
    public static final String RMI_NAME = "MsmsAdministration";

    /**
     * Adds a new XIV system to be monitored by MSMS Client<br/>
     * Ctors:
     * <li> input string signature: address - Management IP / HostName / MachineID
     * <li> input string signature: accountID which uses specific set of credentials - list of one or more IP's
     * <li> input string signature: account name and comma separated list of IP's
     *
     * @param userCredentials username / password details for authentication
     * @param addresses       collection of address or comma separated list of addresses to be added
     * @return machine ID which was added to the monitored list
     * @throws InterruptedException
     * @throws MsmsException
     * @throws RemoteException
     */
    String addMachineByAddressToMonitor(IUserCredentialsProvider userCredentials, String... addresses) throws InterruptedException, MsmsException, RemoteException;


    /**
     * modifies the machine already monitored: <br>
     * Ctors:
     * <li> input string signature: address - single Management IP / HostName / MachineID which is required to be configured
     * <li> input string signature: accountID which uses specific set of credentials - list of one or more IP's
     * <li> input string signature: account name and comma separated list of IP's
     *
     * @param userCredentials username / password details for authentication
     * @param addresses       collection of address or comma separated list of addresses to be added
     * @param machineId
     * @return machine ID which was added to the monitored list
     * @throws InterruptedException
     * @throws MsmsException
     * @throws RemoteException
     */
    String modifyMachineAddressToMonitor(IUserCredentialsProvider userCredentials, String machineId, String... addresses) throws InterruptedException, MsmsException, RemoteException;


    /**
     * Removes an XIV system already managed by this client
     *
     * @param machineId        machine's ID
     * @param userCredentials username / password details for authentication
     * @return true if machine was removed, false if machine was not monitored
     * @throws RemoteException
     */
    boolean removeMachineByIdFromMonitor(IUserCredentialsProvider userCredentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Checks if a system is monitored by MSMS
     *
     * @param machineId - machine ID
     * @return <code>true</code> if such machine is monitored
     * @throws java.rmi.RemoteException
     */
    boolean isSystemMonitored(String machineId) throws RemoteException;

    /**
     * suspend monitoring for a current machine
     *
     * @param machineId        machine's ID
     * @param userCredentials username / password details for authentication
     */

    boolean suspendMachineByIdFromMonitor(IUserCredentialsProvider userCredentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Bulk form of suspendMachineByIdFromMonitor. It takes no machine ID and declares the same
     * administration and authentication exceptions.
     */
    boolean suspendAllSystemsFromMonitor(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Reauth connected but not authenticated systems
     *
     * @param userCredentials administration user credentials
     * @throws RemoteException                      on RMI error
     * @throws MsmsAdministrationNotSupportedException when administration is not supported
     * @throws MsmsAUthenticationFailureException          when user is not an administrator
     */
    void reauthNotAuthorizedSystems(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * resume monitoring for a current machine
     *
     * @param machineId        machine's ID
     * @param userCredentials username / password details for authentication
     */

    boolean resumeMachineByIdFromMonitor(IUserCredentialsProvider userCredentials, String machineId) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Bulk form of resumeMachineByIdFromMonitor, with the same administration and authentication
     * exceptions declared.
     */
    boolean resumeAllSystemsFromMonitor(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * retrieve machine ID for a given management IP
     *
     * @param managementIP        IP's string
     * @return machine ID or empty string if nothing found
     */
    String getMachineIdByAddress(String managementIP) throws RemoteException;

    /**
     * Adds a listener to be invoked upon machine state change
     *
     * @param listener listener to be added
     * @throws RemoteException
     */
    void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException;

    /**
     * Removes a listener previously added for machine state changes
     *
     * @param listener listener to be removed
     * @throws RemoteException
     */
    void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException;

    /**
     * Removes all XIV system monitored by this client
     *
     * @param userCredentials username / password details for authentication
     * @throws RemoteException
     */
    void removeAllSystemsFromMonitor(IUserCredentialsProvider userCredentials) throws MsmsException, RemoteException;

    /**
     * Retrieves the status of all systems that are currently being monitored
     *
     * @return statuses indexed by machine ID
     * @throws RemoteException
     */
    Map<String, Boolean> getManagedMachinesStatus() throws RemoteException;

    /**
     * Retrieves a collection of IDs of all systems that are currently being monitored
     *
     * @return collection of machine IDs
     * @throws RemoteException
     */
    Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException;

    /**
     * Retrieves machine status
     *
     * @return machine status
     * @throws RemoteException                   if unexpected error occurred
     * @throws MsmsMachineNotMonitoredException if no such machine is being monitored
     */
    String getSystemStatusById(IUserAuthData userAuthData, String machineId) throws MsmsMachineNotMonitoredException, RemoteException;

    /**
     * Reports whether the given credentials belong to the server administrator, and can fail with
     * an authentication exception instead of returning false.
     */
    boolean isServerAdmin(IUserCredentialsProvider userCredentials) throws MsmsAUthenticationFailureException, RemoteException;

    /**
     * Unlike the other credential setters here, this takes no current credentials. The outcome
     * comes back as a ChangeCredentialsResult.
     */
    MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(String adminUserName, String password) throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

    /**
     * Sets the robot user name, password and domain for the given host in one call. The caller's
     * credentials are passed separately from the new robot values.
     */
    MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(IUserCredentialsProvider userCredentials, String sysRobotUserName, String sysRobotPassword, String sysRobotDomain, String hostname) throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

    /**
     * Domain-only counterpart of setServerRobotCredentials.
     */
    boolean setServerRobotDomainName(IUserCredentialsProvider userCredentials, String sysRobotDomain) throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException;

    RobotUserData getServerRobotUserData(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Saving the shared workspace needs administration credentials. Reading it back goes through
     * loadSharedWorkspace on ISystemsManagementAuth, which takes none.
     */
    boolean saveSharedWorkspace(IUserCredentialsProvider userCredentials, String content) throws MsmsAUthenticationFailureException, RemoteException, MsmsAdministrationNotSupportedException;

    /**
     * Administration-level counterpart of invalidateUserAuthSessions on ISystemsManagementAuth,
     * but without its includeCurrentKey flag.
     */
    void invalidateAllAuthSessions(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAUthenticationFailureException;

    <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performAddSystemsAccountUser(String accountName, Collection<String> machineIds, String username, String password, boolean hide, IUserAuthData userAuthData) throws RemoteException, MsmsException;

    <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performUpdateSystemsAccountUser(String accountName, Collection<String> machineIds, String username, String password, boolean hide, IUserAuthData userAuthData) throws RemoteException, MsmsException;

    <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performDesignateSystemsAccountUser(String accountName, Collection<String> machineIds, String username, String password, boolean hide, IUserAuthData userAuthData) throws RemoteException, MsmsException;

    boolean importCapacityData(String exportedStatsFile, IUserAuthData userAuthData) throws RemoteException, MsmsException;

    /**
     * The serials array is qualified by the includeSerials flag; the result is an OpStatus rather
     * than a boolean.
     */
    AbstractCapacityDataManager.OpStatus resetCapacityData(boolean includeSerials, String[] serials, IUserAuthData userAuthData) throws RemoteException, MsmsException;

    List<CertificateHolder> getCertificates(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsException;

    /**
     * pkcs12File names a PKCS#12 archive, and password is the one that protects it.
     */
    boolean importCertificates(IUserCredentialsProvider userCredentials, String pkcs12File, String password) throws RemoteException, MsmsException;

    boolean removeCertificate(IUserCredentialsProvider userCredentials, String alias, boolean machineCertificate) throws RemoteException, MsmsException;

    /**
     * One call covers both outcomes; the accept flag chooses between accepting and rejecting the
     * certificate for that machine.
     */
    boolean acceptCertificate(IUserCredentialsProvider userCredentials, Certificate acceptedCert, String machineId, boolean accept) throws RemoteException, MsmsException;

    /**
     * All-systems form of getSystemCertificateError; each map value has the same list type as that
     * method returns.
     */
    Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsException;

    List<CertificateErrorHolder.CertificateError> getSystemCertificateError(IUserCredentialsProvider userCredentials, String machineId) throws RemoteException, MsmsException;

    /**
     * Returns the system's certificates as an array rather than a single certificate.
     */
    Certificate[] getSystemCertificate(IUserCredentialsProvider userCredentials, String machineId) throws RemoteException, MsmsException;

    ScriptUtil.ScriptResult importServerCertificate(IUserAuthData userAuthData, String certificate, String privateKey) throws RemoteException, MsmsException;

    /**
     * Setting and reading the SMTP configuration take no credentials.
     */
    void setSMTPConfiguration(SMTPConfiguration smtpConfiguration) throws RemoteException, MsmsException;

    SMTPConfiguration getSMTPConfiguration() throws RemoteException, MsmsException;

    /**
     * Only the destination and subject are supplied; the call takes no body or sender.
     */
    void sendMail(String destinationMailAddress, String subject) throws RemoteException, MsmsException;
}
