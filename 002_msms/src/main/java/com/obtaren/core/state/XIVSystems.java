/*
 * Keeps configurations in a copy-on-write list: each change copies the array, and each iterator
 * walks the array that was current when it was made.
 */
package com.obtaren.core.state;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configurations of the monitored systems. A configuration is found by its current machine
 * id, which changes once the system tells its own. Iterating sees the systems as they were when
 * the iteration started, so systems may be added and deleted meanwhile.
 */
public class XIVSystems implements Iterable<SystemConfigurationState> {

	private final CopyOnWriteArrayList<SystemConfigurationState> systems = new CopyOnWriteArrayList<SystemConfigurationState>();

	/**
	 * Adds the configuration unless this very one is kept already.
	 */
	public void addSystem(SystemConfigurationState system) {
		systems.addIfAbsent(system);
	}

	/**
	 * Deletes every configuration of the given machine id; an unknown id deletes nothing.
	 */
	public void deleteSystem(String machineId) {
		// The loop runs over a snapshot, so removing inside it is allowed. A null machine id
		// matches nothing, and removal goes by the configuration's equals.
		for (SystemConfigurationState system : systems) {
			if (machineId != null && machineId.equals(system.getMachineId()))
				systems.remove(system);
		}
	}

	public int size() {
		return systems.size();
	}

	public Iterator<SystemConfigurationState> iterator() {
		return systems.iterator();
	}
}
