/*
 * Contract for storing, reading and removing per-user privileges on systems, keyed by user context
 * and machine id, including moving a user's privileges when a machine id changes.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.state.SystemState;

import java.util.Collection;
import java.util.Map;

public interface IUserPrivilegesManager
{
    void setUserPrivileges(UserContext userContext, SystemState systemState, String targetSystemId,
                           boolean isTargetSuperAdmin, Collection<String> targetUserDomains);

    UserOnSystemPrivileges getUserPrivileges(UserContext context, String machineId);

    Map<String, UserOnSystemPrivileges> getUserPrivileges(UserContext context);

    void removeSystem(String machineId);

    boolean removeUser(UserContext userContext);

    boolean updateMachineId(UserContext userContext, String oldMachineId, String newMachineId);
}
