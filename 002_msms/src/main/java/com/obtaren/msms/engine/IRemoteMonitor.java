/*
 * RMI remote interface with one call that maps a management IP to a machine ID; RMI_NAME holds the
 * text "MsmsMonitor".
 */
package com.obtaren.msms.engine;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteMonitor extends Remote {
	
	final public static String RMI_NAME = "MsmsMonitor";

	String getMachineIdByMnagementAddress(String ip) throws RemoteException;
}
