/*
 * Declares a single remote call, isAlive, which returns an int and may fail with RemoteException.
 */
package com.obtaren.babysitter;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Keep-alive call the watchdog makes over RMI to see that the server answers.
 */
public interface IBabysitterKeepAlive extends Remote {

	int isAlive() throws RemoteException;
}
