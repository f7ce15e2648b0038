/*
 * Remote RMI interface for debug calls. Each method takes the caller's credentials and may throw
 * an authentication failure or administration-not-supported error besides RemoteException.
 */
package com.obtaren.msms.interfaces;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.MsmsAdministrationNotSupportedException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines methods for debug purposes
 *
 *
 */
public interface IMsmsDebugAuth extends Remote {
    public static final String RMI_NAME = "MSMS_DEBUG";

    /**
     * Returns the query result as a string for one machine and one object type.
     */
    String DEBUG_queryObjects(IUserCredentialsProvider userCredentials, String machineId, String objectType) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Writes to a target file instead of returning text; the boolean result reports the outcome.
     */
    boolean DEBUG_queryObjectsToFile(IUserCredentialsProvider userCredentials, String machineId, String targetFile) throws RemoteException,MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    /**
     * Same as the per-machine file variant, but takes no machine ID.
     */
    boolean DEBUG_queryObjectsForAllMachinesToFile(IUserCredentialsProvider userCredentials, String targetFile) throws RemoteException,MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;

    void DEBUG_dumpStatisticsToLog(IUserCredentialsProvider userCredentials) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;
}
