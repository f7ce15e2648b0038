package com.obtaren.msms.interfaces;

import com.obtaren.core.MsmsException;
import com.obtaren.msms.MsmsRequestLimitReachedException;
import com.obtaren.msms.persistency.FileDataChunk;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * This interface defines methods needed to communicate MSMS client with
 * MSMS server, following upgrade of the server software, using the correct
 * version of API provided by MSMS server.
 */
public interface ICompatibilityAuth extends Remote {
    /**
     * Name under which this object is bound in the RMI registry; client lookup and server binding
     * must use the same string.
     */
    String RMI_NAME = "CompatibilityAuth";


    /**
     * Keys of the map returned by upgradeServer, each paired with a message string.
     */
    enum UpgradeCode {
        SUCCESS,
        FILE_NOT_FOUND,
        FILE_NOT_VALID,
        OTHER
    }



    /**
     * Gets the API version of MSMS running on the server
     * @return MSMS server's API version
     * @throws RemoteException
     */
    String getServerAPI() throws RemoteException;

    boolean getServerIsStandaloneApplication() throws RemoteException;

    /**
     * Gets the full version of MSMS running on the server, including version number and build number
     * @return MSMS version
     */
    String getServerVersion() throws RemoteException;

    /**
     * This method exports the file contents, whether it exists on Server machine or needs to be copied from the client application
     * @param tempFolderName 
     * @param dataChunk is a {@link FileDataChunk} object for one part of the file contents
     * @param isEncoded indicates if data on this chunk is encoded to Base64 format, mandatory if file to read is binary
     * @throws MsmsRequestLimitReachedException
     * @throws RemoteException
     */
    public void putExportedFileContents(String tempFolderName, FileDataChunk dataChunk, boolean isEncoded) throws MsmsRequestLimitReachedException, RemoteException;

    /**
     * The result is a map keyed by UpgradeCode, so the caller reads the outcome from its keys.
     */
    Map<UpgradeCode, String> upgradeServer(IUserAuthData authData, String installerFilePath) throws RemoteException, MsmsException;

    String getLastUpgradeLogContents(IUserAuthData authData) throws RemoteException, MsmsException;

}
