/*
 * Wraps another IMsmsAdministrationAuth and forwards every call to it with the same arguments,
 * adding log lines around each call and, for operations that change state, audit records through
 * the Audit constants. Most methods share one shape: log an entry line, call the delegate inside
 * try, and in finally judge success or failure from the stored result and any caught exception
 * before logging the exit. Read-only queries log at debug level behind isDebugEnabled and write no
 * audit record, while changing operations log at info. The only state is the delegate set once in
 * the constructor, and the decorator adds no locking of its own.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.audit.Audit;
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
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements the same interface it wraps, so it can stand wherever the plain administration object
 * is expected, and instances can be nested.
 */
public class LoggingAdminDecorator implements IMsmsAdministrationAuth
{
    /**
     * Does the real work; every method calls it exactly once and returns its value unchanged. The
     * constructor does not check for null, so a null delegate shows up as a NullPointerException
     * on the first forwarded call, after the entry line is logged.
     */
    private IMsmsAdministrationAuth mishmashAdmin;
    /**
     * Static and shared by all instances; each method picks info or debug level depending on
     * whether it changes state.
     */
    private static final Logger log = Logger.getLogger(LoggingAdminDecorator.class);
    public LoggingAdminDecorator(IMsmsAdministrationAuth mishmashAdmin)
    {
        this.mishmashAdmin = mishmashAdmin;
    }

    @Override
    public String addMachineByAddressToMonitor(IUserCredentialsProvider credentials, String ... address)
        throws InterruptedException, MsmsException, RemoteException
    {
        log.info(String.format("Entry [user=%s,address=%s]", credentials == null ? "null" : credentials.getUsername(),
            address == null ? "null" : address.length == 0 ? "" : address[0]));
        // Null doubles as the failure marker for the finally block: it stays null unless the
        // delegate returns, so a thrown exception and a null return are both audited as failures.
        String result = null;
        try
        {
            result = mishmashAdmin.addMachineByAddressToMonitor(credentials, address);
            return result;
        }
        catch (MsmsException e)
        {
            // Audits the exception's own code and message before rethrowing it. Because result is
            // still null, the finally block then adds a second failure record with GENERAL_ERROR,
            // so one MsmsException yields two failure entries for the same call.
            Audit.ADD_MACHINE.failure(credentials, e.getCode(), e.getMessage(), Audit.arrayToString(address));
            throw e;
        }
        finally
        {
            // Runs on every exit path. Exceptions not caught above, such as RemoteException,
            // InterruptedException or a runtime error, reach here with result null, are audited
            // only as a general error and still propagate to the caller.
            if (result != null)
            {
                Audit.ADD_MACHINE.success(credentials, Audit.arrayToString(address));
            }
            else
            {
                Audit.ADD_MACHINE.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    Audit.arrayToString(address));
            }
            // Written after the audit record and also while an exception is propagating, in which
            // case it shows result=null.
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public String modifyMachineAddressToMonitor(IUserCredentialsProvider credentials, String machineId,
        String ... address) throws InterruptedException, MsmsException, RemoteException
    {
        // Same logging as the add method, except that an empty address array is logged as
        // "<empty>" rather than an empty string.
        log.info(String.format("Entry [user=%s,machineId=%s,address=%s]",
            credentials == null ? "null" : credentials.getUsername(), machineId,
            address == null ? "null" : address.length == 0 ? "<empty>" : address[0]));
        String result = null;
        try
        {
            result = mishmashAdmin.modifyMachineAddressToMonitor(credentials, machineId, address);
            return result;
        }
        catch (MsmsException e)
        {
            // The machine id and the joined address list go into the record; as with add, the
            // finally block adds a GENERAL_ERROR record afterwards because result is still null.
            Audit.MODIFY_MACHINE.failure(credentials, e.getCode(), e.getMessage(), machineId,
                Audit.arrayToString(address));
            throw e;
        }
        finally
        {
            // A non-null id from the delegate counts as success; anything else, including a null
            // return, counts as a general failure.
            if (result != null)
            {
                Audit.MODIFY_MACHINE.success(credentials, machineId, Audit.arrayToString(address));
            }
            else
            {
                Audit.MODIFY_MACHINE.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    machineId, Audit.arrayToString(address));
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean removeMachineByIdFromMonitor(IUserCredentialsProvider credentials, String systemId)
        throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s,systemId=%s]", credentials == null ? "null" : credentials.getUsername(),
            systemId));
        // For boolean operations false is the failure marker, so a normal false return from the
        // delegate is audited as a general error exactly like a thrown exception.
        boolean result = false;
        try
        {
            result = mishmashAdmin.removeMachineByIdFromMonitor(credentials, systemId);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            // One catch per declared exception type with identical bodies; each audits the
            // specific code, and the finally block then records a further GENERAL_ERROR failure
            // because result is still false.
            Audit.REMOVE_MACHINE.failure(credentials, e.getCode(), e.getMessage(), systemId);
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.REMOVE_MACHINE.failure(credentials, e.getCode(), e.getMessage(), systemId);
            throw e;
        }
        finally
        {
            // Success is audited only when the delegate returned true; a false return and any
            // exception both take the failure branch.
            if (result)
            {
                Audit.REMOVE_MACHINE.success(credentials, systemId);
            }
            else
            {
                Audit.REMOVE_MACHINE.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    systemId);
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean isSystemMonitored(String systemId) throws RemoteException
    {
        // Query path: debug-level logging and no audit record. The guard avoids building the
        // format string when debug output is off.
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [systemId=%s]", systemId));
        }
        boolean result = false;
        try
        {
            // The value is stored before returning so the finally block can log it; if the
            // delegate throws, the exit line shows false.
            result = mishmashAdmin.isSystemMonitored(systemId);
            return result;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug(String.format("Exit [result=%s]", result));
            }
        }
    }

    @Override
    public boolean suspendMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId)
        throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s,machineId=%s]", credentials == null ? "null" : credentials.getUsername(),
            machineId));
        // Same pattern as removal: false marks failure, and each declared exception produces a
        // specific failure record followed by a general one.
        boolean result = false;
        try
        {
            result = mishmashAdmin.suspendMachineByIdFromMonitor(credentials, machineId);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            Audit.SUSPEND_MACHINE.failure(credentials, e.getCode(), e.getMessage(), machineId);
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.SUSPEND_MACHINE.failure(credentials, e.getCode(), e.getMessage(), machineId);
            throw e;
        }
        finally
        {
            if (result)
            {
                // Reached only when the delegate returned true for this machine id.
                Audit.SUSPEND_MACHINE.success(credentials, machineId);
            }
            else
            {
                Audit.SUSPEND_MACHINE.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    machineId);
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public void reauthNotAuthorizedSystems(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        // Set only after the void delegate call returns without throwing, since there is no return
        // value to test.
        boolean result = false;
        // Holds whichever of the two declared exceptions was thrown so that finally can audit its
        // code; the assignments below compile only because both types are RuntimeException
        // subclasses.
        RuntimeException e = null;
        try
        {
            mishmashAdmin.reauthNotAuthorizedSystems(credentials);
            result = true;
        }
        catch (MsmsAdministrationNotSupportedException e1)
        {
            // Unlike the sibling methods, these catch blocks only remember the exception; the
            // single audit entry for the call is written in finally.
            e = e1;
            throw e1;
        }
        catch (MsmsAUthenticationFailureException e1)
        {
            e = e1;
            throw e1;
        }
        finally
        {
            if (result)
            {
                Audit.REAUTH_SYSTEMS.success(credentials);
            }
            else
            {
                // Either kind of exception is cast to MsmsException to read its code and message.
                // Trace: an authentication failure gives one failure entry with its own code and
                // message; a RemoteException leaves e null and gives GENERAL_ERROR with "General
                // error".
                Audit.REAUTH_SYSTEMS.failure(credentials, e == null ? MsmsException.EXCEPTION_CODE.GENERAL_ERROR
                    : ((MsmsException)e).getCode(), e == null ? "General error" : ((MsmsException)e).getMessage());
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean suspendAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        // Applies to every system, so the audit records carry only the caller's credentials and no
        // system id.
        boolean result = false;
        try
        {
            result = mishmashAdmin.suspendAllSystemsFromMonitor(credentials);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            // Audits the exception's code, then the finally block adds a GENERAL_ERROR record
            // because result is still false.
            Audit.SUSPEND_ALL.failure(credentials, e.getCode(), e.getMessage());
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.SUSPEND_ALL.failure(credentials, e.getCode(), e.getMessage());
            throw e;
        }
        finally
        {
            if (result)
            {
                Audit.SUSPEND_ALL.success(credentials);
            }
            else
            {
                Audit.SUSPEND_ALL.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error");
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean resumeMachineByIdFromMonitor(IUserCredentialsProvider credentials, String machineId)
        throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s,machineId=%s]", credentials == null ? "null" : credentials.getUsername(),
            machineId));
        // Mirror of the suspend method: a true result is audited as success and every other
        // outcome as at least one failure.
        boolean result = false;
        try
        {
            result = mishmashAdmin.resumeMachineByIdFromMonitor(credentials, machineId);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            Audit.RESUME_MACHINE.failure(credentials, e.getCode(), e.getMessage(), machineId);
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.RESUME_MACHINE.failure(credentials, e.getCode(), e.getMessage(), machineId);
            throw e;
        }
        finally
        {
            if (result)
            {
                Audit.RESUME_MACHINE.success(credentials, machineId);
            }
            else
            {
                Audit.RESUME_MACHINE.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    machineId);
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean resumeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        // Mirror of suspending all systems, with records written under RESUME_ALL.
        boolean result = false;
        try
        {
            result = mishmashAdmin.resumeAllSystemsFromMonitor(credentials);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            Audit.RESUME_ALL.failure(credentials, e.getCode(), e.getMessage());
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.RESUME_ALL.failure(credentials, e.getCode(), e.getMessage());
            throw e;
        }
        finally
        {
            if (result)
            {
                Audit.RESUME_ALL.success(credentials);
            }
            else
            {
                Audit.RESUME_ALL.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error");
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public String getMachineIdByAddress(String address) throws RemoteException
    {
        // Query only; the address and the returned id appear in the log at debug level, and a null
        // id is logged as "null".
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [address=%s]", address));
        }
        String result = null;
        try
        {
            result = mishmashAdmin.getMachineIdByAddress(address);
            return result;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug(String.format("Exit [result=%s]", result));
            }
        }
    }

    @Override
    public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) throws RemoteException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Entry []");
        }
        try
        {
            // The listener is forwarded as is and not logged; any registration bookkeeping belongs
            // to the delegate.
            mishmashAdmin.addSystemsMonitoringListeners(listener);
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
    }

    @Override
    public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener)
        throws RemoteException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Entry []");
        }
        try
        {
            // Removal is forwarded unchanged; nothing is audited for either listener call.
            mishmashAdmin.removeSystemsMonitoringListeners(listener);
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
    }

    @Override
    public void removeAllSystemsFromMonitor(IUserCredentialsProvider credentials) throws MsmsException, RemoteException
    {
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        // Success is audited inside the try, right after the delegate returns, and not in finally.
        // Only an MsmsException is audited as a failure, so a RemoteException or a runtime error
        // leaves no audit entry at all.
        try
        {
            mishmashAdmin.removeAllSystemsFromMonitor(credentials);
            Audit.REMOVE_ALL.success(credentials);
        }
        catch (MsmsException e)
        {
            Audit.REMOVE_ALL.failure(credentials, e.getCode(), e.getMessage());
            throw e;
        }
        finally
        {
            log.info("Exit []");
        }
    }

    @Override
    public Map<String, Boolean> getManagedMachinesStatus() throws RemoteException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Entry []");
        }
        try
        {
            // The map is returned straight from the delegate; neither its size nor its contents
            // are logged.
            return mishmashAdmin.getManagedMachinesStatus();
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
    }

    @Override
    public Collection<SystemIdentifier> getAllManagedSystems(IUserAuthData userAuthData) throws RemoteException
    {
        if (log.isDebugEnabled())
        {
            // Takes IUserAuthData rather than credentials, but logs its user name in the same way,
            // with "null" for a missing object.
            log.debug(String.format("Entry [user=%s]", userAuthData == null ? "null" : userAuthData.getUsername()));
        }
        try
        {
            return mishmashAdmin.getAllManagedSystems(userAuthData);
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
    }

    @Override
    public String getSystemStatusById(IUserAuthData userAuthData, String systemId)
        throws MsmsMachineNotMonitoredException, RemoteException
    {
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,systemId=%s]", userAuthData == null ? "null" : userAuthData
                .getUsername(), systemId));
        }
        String result = null;
        try
        {
            // The status string is kept so the debug exit line can show it;
            // MsmsMachineNotMonitoredException passes through without any audit record.
            result = mishmashAdmin.getSystemStatusById(userAuthData, systemId);
            return result;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug(String.format("Exit [result=%s]", result));
            }
        }
    }

    @Override
    public boolean isServerAdmin(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAUthenticationFailureException
    {
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        }
        // Unlike most methods, the value is returned after the finally block, which has the same
        // effect: the exit line logs the value before it reaches the caller, or false if the
        // delegate threw.
        boolean result = false;
        try
        {
            result = mishmashAdmin.isServerAdmin(credentials);
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug(String.format("Exit [result=%s]", result));
            }
        }
        return result;
    }

    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(String oldPw, String newPw)
        throws RemoteException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException
    {
        // Neither password is logged, there is no entry line, and this operation writes no audit
        // record; only the exit line shows the result.
        MsAdminAuthentication.ChangeCredentialsResult result = null;
        try
        {
            result = mishmashAdmin.setServerAdminCredentials(oldPw, newPw);
            return result;
        }
        finally
        {
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(IUserCredentialsProvider credentials,
        String oldUser, String oldPw, String newUser, String newPw) throws RemoteException,
        MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException
    {
        // Logs the caller and the old and new robot user names; both passwords are left out.
        log.info(String.format("Entry [user=%s,oldRobotUser=%s,newRobotUser=%s]",
            credentials == null ? "null" : credentials.getUsername(), oldUser, newUser));
        MsAdminAuthentication.ChangeCredentialsResult result = null;
        try
        {
            result = mishmashAdmin.setServerRobotCredentials(credentials, oldUser, oldPw, newUser, newPw);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            // Audits the exception together with both user names; finally then adds a
            // GENERAL_ERROR record because result is still null.
            Audit.SET_ROBOT_CRED.failure(credentials, e.getCode(), e.getMessage(), oldUser, newUser);
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.SET_ROBOT_CRED.failure(credentials, e.getCode(), e.getMessage(), oldUser, newUser);
            throw e;
        }
        finally
        {
            // A non-null result means the delegate completed, and each result constant maps to its
            // own audit entry, with only SUCCESS counted as success. Example: PW_NOT_CHANGED gives
            // a failure with code PW_NOT_CHANGED and "Password was not changed". A constant not
            // listed in the switch writes no audit record.
            if (result != null)
            {
                switch (result)
                {
                case SUCCESS:
                    Audit.SET_ROBOT_CRED.success(credentials, oldUser, newUser);
                    break;
                case NOT_AUTHORIZED:
                    Audit.SET_ROBOT_CRED.failure(credentials, MsmsException.EXCEPTION_CODE.NOT_AUTHORIZED,
                        "User is not authorized", oldUser, newUser);
                    break;
                case USER_NOT_VALID:
                    Audit.SET_ROBOT_CRED.failure(credentials, MsmsException.EXCEPTION_CODE.USER_NOT_VALID,
                        "Invalid user specified", oldUser, newUser);
                    break;
                case PW_NOT_VALID:
                    Audit.SET_ROBOT_CRED.failure(credentials, MsmsException.EXCEPTION_CODE.PW_NOT_VALID,
                        "Invalid password specified", oldUser, newUser);
                    break;
                case PW_NOT_CHANGED:
                    Audit.SET_ROBOT_CRED.failure(credentials, MsmsException.EXCEPTION_CODE.PW_NOT_CHANGED,
                        "Password was not changed", oldUser, newUser);
                    break;
                }
            }
            else
            {
                // Null means the delegate threw; after one of the catch blocks above, this is the
                // second failure entry for the call.
                Audit.SET_ROBOT_CRED.failure(credentials, MsmsException.EXCEPTION_CODE.GENERAL_ERROR, "General error",
                    oldUser, newUser);
            }
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public RobotUserData getServerRobotUserData(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        // Logged at info but not audited; the returned data is logged through its string form.
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        RobotUserData result = null;
        try
        {
            result = mishmashAdmin.getServerRobotUserData(credentials);
            return result;
        }
        finally
        {
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public boolean saveSharedWorkspace(IUserCredentialsProvider credentials, String data)
        throws MsmsAUthenticationFailureException, RemoteException, MsmsAdministrationNotSupportedException
    {
        // Only the caller is logged, not the workspace data, and no audit record is written.
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        boolean result = false;
        try
        {
            result = mishmashAdmin.saveSharedWorkspace(credentials, data);
            return result;
        }
        finally
        {
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public void invalidateAllAuthSessions(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsAUthenticationFailureException
    {
        // Logged at info with no audit record; the exit line is written whether or not the
        // delegate throws.
        log.info(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        try
        {
            mishmashAdmin.invalidateAllAuthSessions(credentials);
        }
        finally
        {
            log.info("Exit []");
        }
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T>
        performAddSystemsAccountUser(final String reqId, final Collection<String> systemsIds,
            final String adminUser, final String adminPassword, final boolean isQuery, final IUserAuthData userAuthData)
            throws RemoteException, MsmsException
    {
        // Logs the number of system ids and the admin user name; adminPassword is never logged.
        // Example: three ids give systemIdsCount=3, and a null collection gives "null".
        log.info(String.format("Entry [reqId=%s,systemIdsCount=%s,adminUser=%s,isQuery=%s,user=%s]", reqId,
            systemsIds == null ? "null" : systemsIds.size(), adminUser, isQuery,
            userAuthData == null ? "null" : userAuthData.getUsername()));
        MishmashRmiResponse<T> response = null;
        try
        {
            response = mishmashAdmin.performAddSystemsAccountUser(reqId, systemsIds, adminUser, adminPassword, isQuery,
                userAuthData);
            return response;
        }
        catch (MsmsException e)
        {
            // The failing system is not known at this point, so "<unknown>" stands in for it;
            // finally then adds a GENERAL_ERROR record with "<unknown>" because response is still
            // null.
            Audit.ADD_SYSADMIN_USER.failure(userAuthData, e.getCode(), e.getMessage(), "<unknown>");
            throw e;
        }
        finally
        {
            if (response != null)
            {
                // One audit record per system id in the returned map: success when that entry's
                // error code equals the string "SUCCESS", otherwise ACTION_FAILED. Example: ids A
                // with SUCCESS and B with any other code give one success for A and one failure
                // for B. An empty map writes nothing, and isQuery is not consulted.
                T results = response.getInnerData();
                for (String systemId : results.keySet())
                {
                    if (results.get(systemId).error.getCode().equals("SUCCESS"))
                    {
                        Audit.ADD_SYSADMIN_USER.success(userAuthData, systemId);
                    }
                    else
                    {
                        Audit.ADD_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                            "Action failed", systemId);
                    }
                }
            }
            else
            {
                Audit.ADD_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.GENERAL_ERROR,
                    "General error", "<unknown>");
            }
            log.info("Exit []");
        }
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T>
        performUpdateSystemsAccountUser(final String reqId, final Collection<String> systemsIds,
            final String adminUser, final String adminPassword, final boolean isQuery, final IUserAuthData userAuthData)
            throws RemoteException, MsmsException
    {
        // Same logging as the add operation; the password is left out and only the count of ids is
        // shown.
        log.info(String.format("Entry [reqId=%s,systemIdsCount=%s,adminUser=%s,isQuery=%s,user=%s]", reqId,
            systemsIds == null ? "null" : systemsIds.size(), adminUser, isQuery,
            userAuthData == null ? "null" : userAuthData.getUsername()));
        MishmashRmiResponse<T> response = null;
        try
        {
            response = mishmashAdmin.performUpdateSystemsAccountUser(reqId, systemsIds, adminUser, adminPassword,
                isQuery, userAuthData);
            return response;
        }
        catch (MsmsException e)
        {
            // As with the add operation, an exception gives a record under "<unknown>" here and a
            // second, general one in finally.
            Audit.UPDATE_SYSADMIN_USER.failure(userAuthData, e.getCode(), e.getMessage(), "<unknown>");
            throw e;
        }
        finally
        {
            if (response != null)
            {
                // Per-system auditing identical to the add operation, written under
                // UPDATE_SYSADMIN_USER.
                T results = response.getInnerData();
                for (String systemId : results.keySet())
                {
                    if (results.get(systemId).error.getCode().equals("SUCCESS"))
                    {
                        Audit.UPDATE_SYSADMIN_USER.success(userAuthData, systemId);
                    }
                    else
                    {
                        Audit.UPDATE_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                            "Action failed", systemId);
                    }
                }
            }
            else
            {
                Audit.UPDATE_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.GENERAL_ERROR,
                    "General error", "<unknown>");
            }
            log.info("Exit []");
        }

    }

    @Override
    public boolean importCapacityData(String filePath, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        // Only the file path is logged; the caller's identity is not, and no audit record is
        // written.
        log.info(String.format("Entry [filePath=%s]",filePath));
        boolean result = false;
        try
        {
            result = mishmashAdmin.importCapacityData(filePath, userAuthData);
            return result;
        }
        finally
        {
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean allSystems, String[] systemAddresses,
        IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        // Logs how many addresses were given rather than the addresses themselves; a null array is
        // logged as "null".
        log.info(String.format("Entry [allSystems=%s, systemAddressesCount=%s]",allSystems,systemAddresses==null?"null":systemAddresses.length ));
        AbstractCapacityDataManager.OpStatus result = null;
        try
        {
            result = mishmashAdmin.resetCapacityData(allSystems, systemAddresses, userAuthData);
            return result;
        }
        finally
        {
            log.info(String.format("Exit [result=%s]", result));
        }
    }

    @Override
    public List<CertificateHolder> getCertificates(IUserCredentialsProvider credentials) throws RemoteException,
        MsmsException
    {
        // Stays null if the delegate throws, and is returned only after the finally block has run.
        List<CertificateHolder> ret = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        }
        try
        {
            ret = mishmashAdmin.getCertificates(credentials);
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.info("Exit []");
            }
        }
        return ret;
    }

    @Override
    public boolean importCertificates(IUserCredentialsProvider credentials, String alias, String certificatesPEM)
        throws RemoteException, MsmsException
    {
        boolean ret = false;
        // Keeps a caught MsmsException so that finally can audit its code and message.
        MsmsException e = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,alias=%s]", credentials == null ? "null" : credentials
                .getUsername(), alias));
        }
        try
        {
            // The PEM text is passed on but never logged; only the user and alias are.
            ret = mishmashAdmin.importCertificates(credentials, alias, certificatesPEM);
        }
        catch (MsmsException e1)
        {
            e = e1;
            throw e1;
        }
        finally
        {
            // Exactly one audit entry per call: true gives success with the alias; an
            // MsmsException gives a failure with its code and message; a false return or any other
            // exception leaves e null and gives ACTION_FAILED.
            if (ret)
            {
                Audit.IMPORT_CERTIFICATES.success(credentials, alias);
            }
            else
            {
                if (e == null)
                {
                    Audit.IMPORT_CERTIFICATES.failure(credentials, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                        "Action failed", alias);
                }
                else
                {
                    Audit.IMPORT_CERTIFICATES.failure(credentials, e.getCode(), e.getMessage(), alias);
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public ScriptUtil.ScriptResult
        importServerCertificate(IUserAuthData userAuthData, String certificateFile, String password)
            throws RemoteException, MsmsException
    {
        // Stays null when the delegate throws.
        ScriptUtil.ScriptResult ret = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [import file=%s]", certificateFile));
        }
        try
        {
            // The password is forwarded but not logged, and this operation writes no audit record.
            ret = mishmashAdmin.importServerCertificate(userAuthData, certificateFile, password);
        }
        finally
        {
            // The exit line appears only when a result came back and shows the script's exit
            // status; when the delegate throws, no exit line is logged.
            if (ret != null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(String.format("Exit [code=%d]", ret.getExitStatus()));
                }
            }
        }
        return ret;
    }

    @Override
    public boolean removeCertificate(IUserCredentialsProvider credentials, String alias, boolean isGlobal)
        throws RemoteException, MsmsException
    {
        boolean ret = false;
        MsmsException e = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,alias=%s]", credentials == null ? "null" : credentials
                .getUsername(), alias));
        }
        try
        {
            // The same one-entry rule as certificate import applies, with the scope passed along
            // as a text label.
            ret = mishmashAdmin.removeCertificate(credentials, alias, isGlobal);
        }
        catch (MsmsException e1)
        {
            e = e1;
            throw e1;
        }
        finally
        {
            if (ret)
            {
                // isGlobal is recorded as "Global" or "Private" after the alias, in both the
                // success and failure entries.
                Audit.REMOVE_CERTIFICATE.success(credentials, alias, isGlobal ? "Global" : "Private");
            }
            else
            {
                if (e == null)
                {
                    Audit.REMOVE_CERTIFICATE.failure(credentials, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                        "Action failed", alias, isGlobal ? "Global" : "Private");
                }
                else
                {
                    Audit.REMOVE_CERTIFICATE.failure(credentials, e.getCode(), e.getMessage(), alias, isGlobal ? "Global"
                        : "Private");
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public boolean acceptCertificate(IUserCredentialsProvider credentials, Certificate certificate, String alias,
        boolean isOnce) throws RemoteException, MsmsException
    {
        boolean ret = false;
        MsmsException e = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,alias=%s,isOnce=%b]", credentials == null ? "null" : credentials
                .getUsername(), alias, isOnce));
        }
        try
        {
            // Same structure as certificate import; the certificate itself is forwarded but not
            // logged.
            ret = mishmashAdmin.acceptCertificate(credentials, certificate, alias, isOnce);
        }
        catch (MsmsException e1)
        {
            e = e1;
            throw e1;
        }
        finally
        {
            if (ret)
            {
                // isOnce is recorded as "Once", otherwise "Always", and in these records it comes
                // before the alias.
                Audit.ACCEPT_CERTIFICATE.success(credentials, isOnce ? "Once" : "Always", alias);
            }
            else
            {
                if (e == null)
                {
                    Audit.ACCEPT_CERTIFICATE.failure(credentials, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                        "Action failed", isOnce ? "Once" : "Always", alias);
                }
                else
                {
                    Audit.ACCEPT_CERTIFICATE.failure(credentials, e.getCode(), e.getMessage(), isOnce ? "Once"
                        : "Always", alias);
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems(
        IUserCredentialsProvider credentials) throws RemoteException, MsmsException
    {
        Map<String, List<CertificateErrorHolder.CertificateError>> ret = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s]", credentials == null ? "null" : credentials.getUsername()));
        }
        try
        {
            // Query only; the exception is rethrown unchanged and no audit record is written,
            // while finally still logs the exit.
            ret = mishmashAdmin.getAllCertificatesProblems(credentials);
        }
        catch (MsmsException e)
        {
            throw e;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(IUserCredentialsProvider credentials,
        String machineId) throws RemoteException, MsmsException
    {
        List<CertificateErrorHolder.CertificateError> ret = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,systemId=%s]", credentials == null ? "null" : credentials
                .getUsername(), machineId));
        }
        try
        {
            // Same query pattern as the method above, for one machine id.
            ret = mishmashAdmin.getSystemCertificateError(credentials, machineId);
        }
        catch (MsmsException e)
        {
            throw e;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public void setSMTPConfiguration(SMTPConfiguration conf) throws RemoteException, MsmsException
    {
        // Neither the configuration content nor its result is logged, and no audit record is
        // written.
        log.info(String.format("Entry [setSMTPConfiguration ]"));
        try
        {
            mishmashAdmin.setSMTPConfiguration(conf);

        }
        finally
        {
            log.info(String.format("Exit"));
        }

    }

    @Override
    public SMTPConfiguration getSMTPConfiguration() throws RemoteException, MsmsException
    {
        log.info(String.format("Entry [setSMTPConfiguration ]"));
        try
        {
            // Returns the delegate's configuration as is; entry and exit are logged at info level.
            return mishmashAdmin.getSMTPConfiguration();
        }
        finally
        {
            log.info(String.format("Exit"));
        }
    }

    @Override
    public void sendMail(String subject, String body) throws RemoteException, MsmsException
    {
        // The subject and the full message body both go to the info log.
        log.info(String.format("Entry [sendMail subject=%s body=%s ]", subject, body));
        try
        {
            mishmashAdmin.sendMail(subject, body);
        }
        finally
        {
            log.info(String.format("Exit"));
        }
    }

    @Override
    public Certificate[] getSystemCertificate(IUserCredentialsProvider credentials, String machineId)
        throws RemoteException, MsmsException
    {
        Certificate[] ret = null;
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Entry [user=%s,systemId=%s]", credentials == null ? "null" : credentials
                .getUsername(), machineId));
        }
        try
        {
            // Query only: the certificate chain is returned as is and neither it nor its length is
            // logged.
            ret = mishmashAdmin.getSystemCertificate(credentials, machineId);
        }
        catch (MsmsException e)
        {
            throw e;
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exit []");
            }
        }
        return ret;
    }

    @Override
    public boolean setServerRobotDomainName(IUserCredentialsProvider credentials, String domainName)
        throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException
    {
        log.info(String.format("Entry [user=%s,domainName=%s]", credentials == null ? "null" : credentials
            .getUsername(), domainName));


        // Here only a true result is audited. A false return or an uncaught exception writes no
        // record, and each caught exception writes exactly one failure.
        boolean result = false;
        try
        {
            result = mishmashAdmin.setServerRobotDomainName(credentials,domainName);
            return result;
        }
        catch (MsmsAdministrationNotSupportedException e)
        {
            Audit.ROBOT_DOMAIN_SET.failure(credentials, e.getCode(), e.getMessage(), domainName);
            throw e;
        }
        catch (MsmsAUthenticationFailureException e)
        {
            Audit.ROBOT_DOMAIN_SET.failure(credentials, e.getCode(), e.getMessage(), domainName);
            throw e;
        }
        finally
        {
            // Unlike the sibling methods, the exit line is written before the audit record.
            log.info(String.format("Exit [result=%s]", result));
            if (result)
            {
                Audit.ROBOT_DOMAIN_SET.success(credentials, domainName);
            }
        }
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T>
        performDesignateSystemsAccountUser(final String reqId, final Collection<String> systemsIds,
            final String systemAdminUser, final String systemAdminPassword, final boolean isQuery,
            final IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        // The systemAdminUser value is logged under the adminUser label; the password is left out.
        log.info(String.format("Entry [reqId=%s,systemIdsCount=%s,adminUser=%s,isQuery=%s,user=%s]", reqId,
            systemsIds == null ? "null" : systemsIds.size(), systemAdminUser, isQuery,
            userAuthData == null ? "null" : userAuthData.getUsername()));
        MishmashRmiResponse<T> response = null;
        try
        {
            response = mishmashAdmin.performDesignateSystemsAccountUser(reqId, systemsIds, systemAdminUser, systemAdminPassword, isQuery,
                userAuthData);
            return response;
        }
        catch (MsmsException e)
        {
            // As in the add operation, an exception is audited under "<unknown>" and then once
            // more as a general error in finally.
            Audit.DESIGNATE_SYSADMIN_USER.failure(userAuthData, e.getCode(), e.getMessage(), "<unknown>");
            throw e;
        }
        finally
        {
            if (response != null)
            {
                // Per-system auditing identical to the add and update operations, written under
                // DESIGNATE_SYSADMIN_USER.
                T results = response.getInnerData();
                for (String systemId : results.keySet())
                {
                    if (results.get(systemId).error.getCode().equals("SUCCESS"))
                    {
                        Audit.DESIGNATE_SYSADMIN_USER.success(userAuthData, systemId);
                    }
                    else
                    {
                        Audit.DESIGNATE_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.ACTION_FAILED,
                            "Action failed", systemId);
                    }
                }
            }
            else
            {
                Audit.DESIGNATE_SYSADMIN_USER.failure(userAuthData, MsmsException.EXCEPTION_CODE.GENERAL_ERROR,
                    "General error", "<unknown>");
            }
            log.info("Exit []");
        }
    }

}
