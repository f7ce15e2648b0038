/*
 * Relays system monitoring events to a shared set of proxy listeners and answers monitoring
 * queries from the user's auth data. Each callback loops over the set while holding its lock, so
 * code that changes the set must lock the same object.
 */
package com.obtaren.msms;

import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;

import java.util.Set;

class SystemsNotificationListener implements ISystemsMonitoringNotificationListener {
	private static final long serialVersionUID = 8370849904771699170L;
	IUserAuthData userAuthData;
	Set<IMsmsProxyNotificationsListener> notificationsListeners;

	public SystemsNotificationListener(IUserAuthData userAuthData, Set<IMsmsProxyNotificationsListener> notificationsListeners) {
		this.userAuthData	= userAuthData;
		this.notificationsListeners = notificationsListeners;
	}

	public void systemIdChanged(String oldId, String newId) {
		// The auth data is renamed before any listener is notified.
		userAuthData.changeMonitoredMachineId(oldId, newId);
		synchronized (notificationsListeners) {
			for (IMsmsProxyNotificationsListener l : notificationsListeners) {
				l.systemIdChanged(oldId, newId);
			}
		}
	}

	public void systemLoadingProgress(String machineId, int totalObjectsToLoad, int objectLoaded, Throwable exception) {
		synchronized (notificationsListeners) {
			for (IMsmsProxyNotificationsListener l : notificationsListeners) {
				l.systemLoadingProgress(machineId, totalObjectsToLoad,objectLoaded, exception);
			}
		}
	}

	public boolean isMachineMonitored(String machineId) {
		return userAuthData.inMachineMonitored(machineId);
	}
}
