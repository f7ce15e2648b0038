/*
 * Exposes the administration operations of the interface by forwarding each call to the single
 * Mishmash instance given at construction. Arguments pass through in the same order, results come
 * back unchanged, and exceptions propagate as thrown. No method here adds checks, caching or
 * state, so credential handling, authorization and validation all happen on the Mishmash side. The
 * operations cover adding, changing, suspending, resuming and removing monitored machines,
 * listener registration, server admin and robot credentials, account user requests, capacity data,
 * certificates and SMTP mail.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MishmashAdministration implements IMsmsAdministrationAuth {
	
	/**
	 * Every method reads this field, and nothing here reassigns it after construction. A null
	 * passed to the constructor therefore surfaces as a NullPointerException on the first
	 * forwarded call, not at construction.
	 */
	private Mishmash msms;
	public MishmashAdministration(Mishmash msms) {
		this.msms = msms;
	}
	@Override
	public String addMachineByAddressToMonitor(IUserCredentialsProvider credentialsProvider, String... machineAddress) throws InterruptedException, MsmsException, RemoteException {
		// The varargs parameter arrives as an array and is passed on as that same array. A caller
		// with zero addresses forwards an empty array, and Mishmash decides what that means.
		return this.msms.addMachineByAddressToMonitor(credentialsProvider, machineAddress);
	}
	@Override
	public String modifyMachineAddressToMonitor(IUserCredentialsProvider credentialsProvider, String machId,
			String... newAddresses) throws InterruptedException,
			MsmsException, RemoteException {
		// This follows the same forwarding as the add call: the id and the address array go
		// through as received, and the returned string comes straight from Mishmash.
		return this.msms.modifyMachineAddressToMonitor(credentialsProvider, machId,
				newAddresses);
	}
	@Override
	public boolean removeMachineByIdFromMonitor(
			IUserCredentialsProvider credentialsProvider,
			String machineId) throws MsmsAUthenticationFailureException,
			MsmsAdministrationNotSupportedException, RemoteException {
		// Removal, like suspend and resume below, returns Mishmash's boolean unchanged. A false
		// reaches the caller as a value and is not turned into an exception here.
		return this.msms.removeMachineByIdFromMonitor(credentialsProvider, machineId);
	}
	@Override
	public boolean isSystemMonitored(String machineId)
			throws RemoteException {
		// This query takes no credentials, unlike the mutating calls around it; the answer is
		// whatever Mishmash reports for the id.
		return this.msms.isSystemMonitored(machineId);
	}
	@Override
	public void reauthNotAuthorizedSystems(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
	{
		// Authentication and not-supported failures from Mishmash reach the caller as the declared
		// checked exceptions, with nothing caught here.
		this.msms.reauthNotAuthorizedSystems(credentialsProvider);
	}
	@Override
	public boolean suspendMachineByIdFromMonitor(
			IUserCredentialsProvider credentialsProvider,
			String machineId) throws RemoteException,
			MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return this.msms.suspendMachineByIdFromMonitor(credentialsProvider, machineId);
	}
	@Override
	public boolean resumeMachineByIdFromMonitor(
			IUserCredentialsProvider credentialsProvider,
			String machineId) throws RemoteException,
			MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		return this.msms.resumeMachineByIdFromMonitor(credentialsProvider, machineId);
	}
	@Override
	public boolean suspendAllSystemsFromMonitor(
			IUserCredentialsProvider credentialsProvider)
			throws RemoteException, MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		// The all-systems variants differ from the per-id ones only in taking no machine id; the
		// credentials provider is forwarded as is.
		return this.msms.suspendAllSystemsFromMonitor(credentialsProvider);
	}
	@Override
	public boolean resumeAllSystemsFromMonitor(
			IUserCredentialsProvider credentialsProvider)
			throws RemoteException, MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		return this.msms.resumeAllSystemsFromMonitor(credentialsProvider);		
	}

	@Override
	public String getMachineIdByAddress(String machineAddress)
			throws RemoteException {
		return this.msms.getMachineIdByAddress(machineAddress);
	}
	@Override
	public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener notificationListener)
	{
		// Listener registration takes no credentials and declares no RemoteException. Any handling
		// of a duplicate listener, or the removal of an unknown one, happens in Mishmash.
		this.msms.addSystemsMonitoringListeners(notificationListener);
	}
	@Override
	public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener notificationListener)
	{
		this.msms.removeSystemsMonitoringListeners(notificationListener);
	}
	@Override
	public void removeAllSystemsFromMonitor(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsException {
		this.msms.removeAllSystemsFromMonitor(credentialsProvider);
	}
	
	@Override
	public Map<String, Boolean> getManagedMachinesStatus()
	{
		// The map is returned as the same reference Mishmash gives back; no copy is made here, so
		// callers see whatever Mishmash hands out.
		return msms.getManagedMachinesStatus();
	}
	@Override
	public String getSystemStatusById(IUserAuthData userAuthData, String systemId) throws MsmsMachineNotMonitoredException {
		// Status and listing calls take IUserAuthData rather than a credentials provider. The
		// declared MsmsMachineNotMonitoredException propagates from Mishmash untouched.
		return this.msms.getSystemStatusById(userAuthData, systemId);
	}
	@Override
	public Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException
	{
		return msms.getAllManagedSystems(userAuthData);
	}
	@Override
 	public boolean isServerAdmin(IUserCredentialsProvider credentialsProvider) throws RemoteException, MsmsAUthenticationFailureException
 	{
 		return msms.isServerAdmin(credentialsProvider);
 	}
 	@Override
 	public MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(String oldPw,
 			String newPw) throws RemoteException,
 			MsmsAUthenticationFailureException,
 			MsmsAdministrationNotSupportedException {
 		
 		// Both arguments are Strings and go through positionally, so swapping old and new at a
 		// call site compiles but changes the request.
 		return msms.setServerAdminCredentials(oldPw,newPw);
 	}
 	@Override
 	public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(
 			IUserCredentialsProvider credentialsProvider, String oldUser,
 			String oldEncPws, String newUser, String newEncPws)
 			throws RemoteException, MsmsAUthenticationFailureException,
 			MsmsAdministrationNotSupportedException {
 		
 		
 		// Five arguments are forwarded positionally. The old and new user and password strings are
 		// all of type String, so their order must match the Mishmash signature exactly.
 		return msms.setServerRobotCredentials(credentialsProvider,oldUser,oldEncPws,newUser, newEncPws);
 	}
 	
 	@Override
 	public RobotUserData getServerRobotUserData(
 			IUserCredentialsProvider credentialsProvider)
 			throws RemoteException, MsmsAdministrationNotSupportedException,
 			MsmsAUthenticationFailureException {
 		return this.msms.getServerRobotUserData(credentialsProvider);
 		
 	}
 	@Override
 	public boolean saveSharedWorkspace(IUserCredentialsProvider credentialsProvider,
 			String data) throws MsmsAUthenticationFailureException,
 			RemoteException, MsmsAdministrationNotSupportedException {
 		return this.msms.saveSharedWorkspace(credentialsProvider,data);
 	}
 	@Override
 	public void invalidateAllAuthSessions(
 			IUserCredentialsProvider credentialsProvider)
 			throws RemoteException, MsmsAUthenticationFailureException {
 		
 		this.msms.invalidateAllAuthSessions(credentialsProvider);
 	}
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T>
	performAddSystemsAccountUser(String reqId, Collection<String> systemIds,
			String userId, String password, boolean isQuery, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		// The generic result type T is fixed by the caller's assignment and passed through
		// unchanged, while reqId, isQuery and the other arguments go to Mishmash in the same
		// order. The update and designate calls below follow the same pattern.
		return this.msms.performAddSystemsAccountUser(reqId, systemIds, userId, password, isQuery, userAuthData);
	}
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T>
	performUpdateSystemsAccountUser(String reqId, Collection<String> systemIds,
			String userId, String password, boolean isQuery, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		return this.msms.performUpdateSystemsAccountUser(reqId, systemIds, userId, password, isQuery, userAuthData);
	}
	@Override
	public boolean importCapacityData(String filePath,IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		// The path string is passed on as given; nothing here checks that it exists.
		return this.msms.importCapacityData(filePath,userAuthData);
	}
	@Override
	public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean resetAll, String[] systems, IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		// The systems array is forwarded even when resetAll is set or the array is null; how the
		// two interact is decided by Mishmash.
		return this.msms.resetCapacityData(resetAll,systems,userAuthData);
	}
	@Override
	public List<CertificateHolder> getCertificates(IUserCredentialsProvider credentialsProvider)
			throws RemoteException, MsmsException {
		return msms.getCertificates(credentialsProvider);
	}
	@Override
	public boolean importCertificates(IUserCredentialsProvider credentialsProvider,String alias, String certificatesPEM)
			throws RemoteException, MsmsException {
		// The alias and PEM text are forwarded unchanged, and the boolean result comes from
		// Mishmash.
		return msms.importCertificates(credentialsProvider,alias,certificatesPEM);
	}
	@Override
	public ScriptUtil.ScriptResult importServerCertificate(IUserAuthData userAuthData, String path, String password) throws RemoteException, MsmsException{
		return this.msms.importServerCertificate(userAuthData, path, password);
	}
	@Override
	public boolean removeCertificate(IUserCredentialsProvider credentialsProvider,String alias, boolean global)
			throws RemoteException, MsmsException {
		return msms.removeCertificate(credentialsProvider,alias, global);
	}
	@Override
	public boolean acceptCertificate(IUserCredentialsProvider credentialsProvider,Certificate certificate, String alias,boolean isOnce)
			throws RemoteException, MsmsException {
		
		return msms.acceptCertificate(credentialsProvider,certificate, alias,isOnce);
	}

	@Override
	public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems(IUserCredentialsProvider credentialsProvider)
			throws RemoteException, MsmsException {
		
		// Problems come back as a map from string keys to lists of CertificateError, exactly as
		// received; the next method returns the list for a single machine id.
		return msms.getAllCertificatesProblems(credentialsProvider);
	}
	@Override
	public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(IUserCredentialsProvider credentialsProvider,
			String machineId) throws RemoteException, MsmsException {
		
		return msms.getSystemCertificateError(credentialsProvider,machineId);
	}
	@Override
	public void setSMTPConfiguration(SMTPConfiguration configuration)
			throws RemoteException, MsmsException {
		// The SMTP setting and sendMail take no credentials, unlike the certificate calls around
		// them.
		msms.setSMTPConfiguration( configuration);
	}
	@Override
	public SMTPConfiguration getSMTPConfiguration() throws RemoteException,
			MsmsException {
		return msms.getSMTPConfiguration();
	}
	@Override
	public void sendMail(String subject, String body)
			throws RemoteException, MsmsException {
		msms.sendMail(subject, body);
		
		
	}
	@Override
	public Certificate[] getSystemCertificate(IUserCredentialsProvider credentialsProvider,String systemId) 
			throws RemoteException, MsmsException
	{
		// The certificate array is returned directly, including a null or an empty array.
		return msms.getSystemCertificate(credentialsProvider,systemId);
	}
	@Override
	public boolean setServerRobotDomainName( IUserCredentialsProvider credentialsProvider,
			String domain)
					throws RemoteException, MsmsAUthenticationFailureException,
					MsmsAdministrationNotSupportedException {
		return msms.setServerRobotDomainName(credentialsProvider,domain);
		
	}
	@Override
	public <T extends Serializable & Map<String, MishmashMapResponse>>
	MishmashRmiResponse<T> performDesignateSystemsAccountUser(String reqId,
			Collection<String> systemIds, String userId, String password,
			boolean isQuery, IUserAuthData userAuthData)
					throws RemoteException, MsmsException {
		
		return this.msms.performDesignateSystemsAccountUser(reqId, systemIds, userId, password, isQuery, userAuthData);
	}
	
 	
}
