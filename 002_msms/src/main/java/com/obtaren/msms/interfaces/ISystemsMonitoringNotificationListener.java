package com.obtaren.msms.interfaces;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines methods for monitored systems' state changes broadcast to all currently connected MSMS clients
 */
public interface ISystemsMonitoringNotificationListener extends Remote, Serializable {

    /**
     * @param oldMachineId previously known Machine ID
     * @param newMachineId currently known Machine ID
     * @throws java.rmi.RemoteException
     */
    void systemIdChanged(String oldMachineId, String newMachineId) throws RemoteException;


    /**
     *
     * @param machineId Machine ID for which the error is notified
     * @param current required (already loaded) objects count
     * @param total total number of objects to load
     * @param e an error, obtained during a callback
     */
    public void systemLoadingProgress(String machineId, int current, int total, Throwable e) throws RemoteException;

    /**
     *
     * @param machineId machine ID to check
     * @return true if the machine is monitored
     * @throws RemoteException
     */
    boolean isMachineMonitored(String machineId) throws RemoteException;

}
