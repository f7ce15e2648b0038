/*
 * Gates updates on host and cluster resources: before an operation runs, it asks the systems
 * manager for the user's privileges on the target machine and hands the operation to the inherited
 * update flow only when those privileges allow updating hosts and clusters.
 */
package com.obtaren.msms.rest.base.resources;

import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.operationsManager.operations.McOperation;

public abstract class HostAndClusterResourceWithDomainPolicy<T extends AbstractResource> extends AbstractResourceList<T> {
    
    private static final String NOT_AUTORIZED = "Operation is not authorized."; 
    
    public HostAndClusterResourceWithDomainPolicy(IUserAuthData userAuthData) {
        super(userAuthData);
    }

    public HostAndClusterResourceWithDomainPolicy(IUserAuthData userAuthData,
            String machineAddress) {
        super(userAuthData, machineAddress);
    }
    
    /**
     * Performs preconfigured operation.
     * 
     * @param operation
     *            The operation to perform on specific machine (
     *            {@code machineId} ).
     * @return Operation result.
     */
    @Override
    protected ResponseJSON performUpdate(McOperation<?> operation) {
        try {
            // machineId is set by init(machineAddress) during processUpdateRequest; on the
            // cross-system path init() does not set it.
            UserOnSystemPrivileges userPrivileges = MsmsConnector.getSysManager()
                    .getUserPrivileges(machineId, userAuthData);
            if (userPrivileges.canUpdateHostsAndClusters() == false) {
                // A denial is returned as an ordinary response, whereas the parent's failures
                // throw RESTfulWebException.
                return ResponseJSON.updateOperationFailed(NOT_AUTORIZED); 
            }
        } catch (Exception e) {
            // Any failure here, including a null privileges object, skips the operation.
            return ResponseJSON.internalServerError(getContext());
        }
        return super.performUpdate(operation);
    }
}
