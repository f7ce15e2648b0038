/*
 * Refreshes the monitor's connection summary on each run and lets other threads block until the
 * next refresh ends. A caller of waitForConnectionsSummary registers its own lock object in the
 * waiters set, wakes threads waiting on this task, then waits on that object. doRun holds the
 * waiters lock while it updates, and in its finally it removes and notifies every registered
 * waiter, even when the update throws.
 */
package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConnectivityMonitoringTask extends Task {

	final static Logger log = Logger.getLogger(ConnectivityMonitoringTask.class);
	
	MsmsMonitor msmsMonitor;
	
	private Set<Object> waiters = new HashSet<>();

	public ConnectivityMonitoringTask(MsmsMonitor msmsMonitor) {
		super("{ConnectivityMonitoringTask}");
		this.msmsMonitor = msmsMonitor;
	}
	
	@Override
	protected void init() {
		log.info("init the ConnectivityMonitoringTask");
	}
	
	public void waitForConnectionsSummary(long timeout) throws InterruptedException {
		Object waiter = new Object();
		// Holding the waiter's lock from registration until wait() starts means doRun cannot
		// notify it too early, because doRun must also lock the waiter to notify it, and wait()
		// releases that lock.
		synchronized (waiter) {
			synchronized (waiters) {
				waiters.add(waiter);
			}
			
			synchronized (this) {
				notifyAll();				
			}
			
			// Returns on notify, on timeout (0 waits with no limit) or on a spurious wake-up, so a
			// return does not prove a summary was produced.
			waiter.wait(timeout);
		}
	}

	@Override
	protected boolean doRun() {
		synchronized (waiters) {
			try {
				try {
					
					msmsMonitor.updateConnectionSummary();
					
				} catch (DbException e) {
					// A DbException is only logged; the waiters are still released.
					log.error("Failed to update connection summary", e);
				}
				
				return true;
			} finally {
				// Iterates over a copy because entries are removed from waiters inside the loop.
				for (Object waiter : new HashSet<>(waiters)) {
					synchronized (waiter) {
						waiters.remove(waiter);
						
						waiter.notifyAll();						
					}
				}
			}
		}
	}
}
