package com.obtaren.msms;

import com.obtaren.core.MsmsAUthenticationFailureException;

import java.rmi.RemoteException;

/**
 * Diagnostic calls, kept in a separate interface that does not inherit from IMsmsAdministration.
 * Every method declares the same three checked exceptions, so each call must handle connection
 * failure, an administration-not-supported refusal and an authentication failure. The file-writing
 * variants report success only as a boolean, so the cause of a failure is not returned.
 */
public interface IMsmsDebug {
	
	/**
	 * 
	 * Query 
	 * 
	 * @param machineId Indicates the machine-id to query. If NULL is passed, the default system will be queried.
	 * @param query
	 * @return
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract String DEBUG_queryObjects(String machineId,
			String query) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException;
	
	/**
	 * Executes a query and stores the result in a file for further processing.
	 * To perform a system-independant query, please pass null to the machineId 
	 * @param machineId Indicates the machine-id to query. If NULL is passed, the default system will be processed.
	 * @param fileName Full path to the file in which the double-delimited query should place the result to
	 * @return
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean DEBUG_queryObjectsToFile(String machineId, String fileName) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;
	
	/**
	 * Performs a double-delimited query and saves it to a file per each system
	 * @param fullFilePath Full file path to the target file to generate
	 * @return Success status 
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract boolean DEBUG_queryObjectsForAllMachinesToFile(String fullFilePath) throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException;
	
	/**
	 * Dumps all performance statistics to the log file as INFO
	 * @throws RemoteException
	 * @throws MsmsAdministrationNotSupportedException
	 * @throws MsmsAUthenticationFailureException
	 */
	public abstract void DEBUG_dumpStatisticsToLog() throws RemoteException,MsmsAdministrationNotSupportedException,MsmsAUthenticationFailureException;
	
}
