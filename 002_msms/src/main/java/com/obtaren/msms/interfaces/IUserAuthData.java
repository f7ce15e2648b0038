package com.obtaren.msms.interfaces;

import com.obtaren.core.common.util.MachineCommunicationInfo;
import com.obtaren.core.state.IUserCredentialsProvider;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface defines data required for user authentication against a target Storage System.<br>
 * It provides support for both user/password and token authorization.
 */
public interface IUserAuthData extends Serializable, IUserCredentialsProvider, Principal {
    /**
     * Sets credentials to be used for user-specific operations.
     * @param username user name
     * @param password user password
     */
    void setUsernamePassword(String username, String password);

    /**
     * Sets an authentication token string
     * @param token string representing value of the authentication token
     * @see #setUsernamePassword(String, String) 
     */
    void setToken(String token);

    /**
     * Sets a user-specific access code
     * @param accessCode
     */
    void setAccessCode(String accessCode);

    /**
     * Gets XIV user name
     * @return XIV user name
     */
    @Override
    String getUsername();

    /**
     * Gets XIV user name's password
     * @return XIV user's password
     */
    @Override
    String getPassword();

    /**
     * Gets Token value associated with the XIV user's credentials
     * @return authentication token
     */
    String getToken();

    /**
     * Machine IDs are varargs, so one call registers several machines under the same bpId and
     * accountId.
     */
    public void addUserMonitoredMachine(String bpId, String accountId, String...machineIds);
    /**
     * Removes a machine from the machines monitored by the XIV User
     * @param machineId ID of the machine to remove
     */
    public List<MachineCommunicationInfo.CommInfo> removeUserMonitoredMachine(String machineId);

    /**
     * The map values have the same list type that removeUserMonitoredMachine returns for a single
     * machine.
     */
    public Map<String, List<MachineCommunicationInfo.CommInfo>> getUserMonitoredMachines();
    /**
     * @return claimed to be monitored machines ids
     */
    public Collection<String> getUserMonitoredMachinesIds();

    /**
     * Takes the same old/new ID pair as ISystemsMonitoringNotificationListener.systemIdChanged.
     */
    public void changeMonitoredMachineId(String oldMachineId, String newMachineId);

    /**
     * Single-ID membership check against the machines recorded for this user.
     */
    public boolean inMachineMonitored(String machineId);

}
