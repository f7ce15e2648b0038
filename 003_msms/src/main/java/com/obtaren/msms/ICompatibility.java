package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.persistency.FileDataChunk;

import java.util.Map;

/**
 * Every method here takes no user auth data and no request id. A lost connection is reported as
 * RemoteServerUnavailableException rather than RemoteException.
 */
public interface ICompatibility {

    /**
     * Get mishmash version
     *
     * @return String
     * @throws RemoteServerUnavailableException
     */
    String getServerVersion() throws RemoteServerUnavailableException;

    /**
     * @return TRUE in case local server is running as an application, FALSE in case the server is running as a web-app
     * @throws RemoteServerUnavailableException
     */
    boolean getServerIsStandaloneApplication() throws RemoteServerUnavailableException;


    String getServerAPI(boolean addVersionDetails) throws RemoteServerUnavailableException, MsmsException;

    /**
     * Unlike the remote putExportedFileContents, this takes no request id and an isFullFile flag
     * instead of append. Besides the connection error, it may raise an authentication failure.
     */
    void putExportedFileContents(FileDataChunk fileDataChunk, boolean isFullFile) throws RemoteServerUnavailableException, MsmsAUthenticationFailureException;

    /**
     * For a given upgrade file, apply it on the server and return its result
     *
     * @param binFileFullPath the path of the upgrade file
     * @return the message describing the upgrade result
     * @throws MsmsException may be thrown with various mishmash and upgrade detail.
     * @throws RemoteServerUnavailableException      in case of a remoting exception
     */
    Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(String binFileFullPath) throws RemoteServerUnavailableException, MsmsException;

    /**
     *
     * @return the server's last upgrade log contents
     * @throws MsmsException may be thrown with various mishmash and upgrade detail.
     * @throws RemoteServerUnavailableException      in case of a remoting exception
     */
    String getLastUpgradeLogContents() throws RemoteServerUnavailableException, MsmsException;

}
