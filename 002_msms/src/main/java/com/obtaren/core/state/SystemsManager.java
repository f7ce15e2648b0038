/*
 * Abstract registry of monitored systems, one SystemThread per system. Callers iterate over the
 * threads and look up a state by system id. They add a configuration with its change listener to
 * get a thread back and then start its monitoring, and they remove a thread, which returns its
 * state. Storage and persistence are left to subclasses.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsException;

import org.apache.log4j.Logger;

/**
 * Holds the monitored systems, one SystemThread each.
 */
public abstract class SystemsManager implements Iterable<SystemThread> {

	public static final Logger log = Logger.getLogger(SystemsManager.class);

	/**
	 * @return the state of the system monitored under this id, or null
	 */
	public abstract SystemState getSystem(String systemId);

	/**
	 * Starts keeping a system; its monitoring is started by the caller.
	 *
	 * @return the system's thread, or null when the system is not to be monitored
	 */
	public abstract SystemThread addSystem(SystemConfigurationState system, ISystemStateChangeListener listener)
			throws MsmsException;

	/**
	 * Stops keeping a system's thread, under whichever id it is kept.
	 *
	 * @return the thread's system state
	 */
	public abstract SystemState remove(SystemThread systemThread);

	/**
	 * @return the configurations of the monitored systems
	 */
	public abstract XIVSystems getSysConfs();

	/**
	 * Adds the systems kept by the persistence layer. This manager keeps none, so it adds nothing;
	 * managers that persist their systems override it.
	 */
	public void initFromPersistent() {
	}
}
