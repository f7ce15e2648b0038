/*
 * Holds the two management services as static state for the REST layer; WebServerLoader sets them
 * through init in its constructor, and both getters return null until then.
 */
package com.obtaren.msms.rest.common;

import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;

public class MsmsConnector {

    private static ISystemsManagementAuth sysManager;
    private static IMsmsAdministrationAuth adminManager;

    public static void init(ISystemsManagementAuth sysManager, IMsmsAdministrationAuth adminManager) {
        MsmsConnector.sysManager = sysManager;
        MsmsConnector.adminManager = adminManager;
    }

    public static ISystemsManagementAuth getSysManager() {
        return sysManager;
    }

    public static IMsmsAdministrationAuth getAdminManager() {
        return adminManager;
    }

}
