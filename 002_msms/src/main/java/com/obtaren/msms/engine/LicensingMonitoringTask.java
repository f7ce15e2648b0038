/*
 * Scheduled task that, on each run, asks the license manager singleton to update the licensing
 * alert and then returns true; init only logs.
 */
package com.obtaren.msms.engine;

import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.license.LicenseManager;

import org.apache.log4j.Logger;

public class LicensingMonitoringTask extends Task {
	
	final static Logger log = Logger.getLogger(LicensingMonitoringTask.class);
	private MsmsMonitor msmsMonitor;
	
	public LicensingMonitoringTask(MsmsMonitor msmsMonitor){
		super("{LicensingMonitoringTask}");
		this.msmsMonitor = msmsMonitor;
	}
	
	@Override
	protected void init() {
		log.info("init the LicensingMonitoringTask");
	}
	
	@Override
	protected boolean doRun() {
		// Uses the static LicenseManager instance, which DistributedMsmsMonitor sets up in
		// initPersistency before this task is scheduled.
		LicenseManager.instance().updateLicensingAlert();
		return true;
	}

}
