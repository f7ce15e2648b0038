/*
 * Registers a new monitored system with the SystemsManager and, only when that succeeds, records
 * its configuration in the manager's system configurations. Both public entry points build a
 * SystemConfigurationState and share the private add; they differ only in whether a stored machine
 * id is given.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.SystemsManager;

/**
 * Adds a system, given by its addresses ("host:port"), to the monitored systems. Until the system
 * is loaded and tells its own id, it is known by its first address.
 */
public class AddSystem {

	public static SystemThread addSystem(String[] addresses, ISystemStateChangeListener listener, SystemsManager systemsManager)
			throws MsmsException {
		return add(new SystemConfigurationState(addresses), listener, systemsManager);
	}

	/**
	 * Adds a system kept in the systems file under the id it had.
	 */
	public static SystemThread addSystemFromDump(String[] addresses, ISystemStateChangeListener listener,
			SystemsManager systemsManager, String machineId) throws MsmsException {
		return add(new SystemConfigurationState(addresses, machineId), listener, systemsManager);
	}

	private static SystemThread add(SystemConfigurationState conf, ISystemStateChangeListener listener, SystemsManager systemsManager)
			throws MsmsException {
		// Registration comes first: a null thread means the system was refused, and the throw
		// below then keeps it out of the recorded configurations.
		SystemThread systemThread = systemsManager.addSystem(conf, listener);
		if (systemThread == null) {
			throw new MsmsException("System |" + conf.getMachineName() + "| is not monitored", "System not added");
		}
		systemsManager.getSysConfs().addSystem(conf);
		return systemThread;
	}
}
