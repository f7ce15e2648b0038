/*
 * Refreshes the managed volumes of one system each time the task runs, by calling
 * updateManagedVolumes on the shared monitor. The monitor and system are fixed at construction.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.state.SystemState;
import com.obtaren.msms.engine.tasks.Task;

import org.apache.log4j.Logger;

public class ManagedVolumesMonitoringTask extends Task {

	static final Logger log = Logger.getLogger(ManagedVolumesMonitoringTask.class);

	private MsmsMonitor msmsMonitor;
	private SystemState system;

	public ManagedVolumesMonitoringTask(SystemState system, MsmsMonitor msmsMonitor) {
		// The task name embeds the machine id, so passing a null system fails here with a
		// NullPointerException.
		super("{ManagedVolumesMonitoringTask:" + system.getMachineId() + "}");
		this.msmsMonitor = msmsMonitor;
		this.system = system;
	}

	@Override
	protected void init() {
		if (log.isDebugEnabled()) {
			log.debug("init the ManagedVolumesMonitoringTask for system " + (system != null ? system.getMachineId() : null));
		}
	}

	@Override
	protected boolean doRun() {
		try {
			msmsMonitor.updateManagedVolumes(system);
		} catch (Exception e) {
			log.error("Failed to update managed volumes on system " + system.getMachineId());
			return false;
		}
		return true;
	}

}
