/*
 * Refreshes the targets summary on each run and wakes the callers waiting for that refresh. A
 * waiter registers its own signal object, pokes the task's monitor, then waits on the signal with
 * a timeout.
 */
package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class TargetsMonitoringTask extends Task {
	static final Logger log = Logger.getLogger(TargetsMonitoringTask.class);

	MsmsMonitor msmsMonitor;

	private Set<Object> waiters = new HashSet<Object>();

	public TargetsMonitoringTask(MsmsMonitor msmsMonitor) {
		super("{" + TargetsMonitoringTask.class.getSimpleName() + "}");
		this.msmsMonitor = msmsMonitor;
	}

	@Override
	protected void init() {
		log.info("init the " + TargetsMonitoringTask.class.getSimpleName());
	}

	public void waitForTargetsSummary(long time) throws InterruptedException {
		Object signal = new Object();
		// The signal lock is taken before registering, so doRun cannot notify before the wait
		// begins.
		synchronized (signal) {
			synchronized (waiters) {
				waiters.add(signal);
			}
			synchronized (this) {
				notifyAll();
			}
			signal.wait(time);
		}
	}

	@Override
	protected boolean doRun() {
		synchronized (waiters) {
			try {
				try {
					msmsMonitor.updateTargetsSummary();
				}
				catch (DbException e) {
					log.error("Failed to update targets summary", e);
				}
				return true;
			}
			finally {
				// wake up everyone waiting for the summary update
				for (Object signal : new HashSet<Object>(waiters)) {
					synchronized (signal) {
						waiters.remove(signal);
						signal.notifyAll();
					}
				}
			}
		}
	}
}
