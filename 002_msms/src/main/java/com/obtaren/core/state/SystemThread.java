/*
 * Couples a monitored system's state with its polling. The constructor builds the state as a
 * ThreadSystemState, which reads credentials, the SSL flag and the manager back through this
 * object's abstract hooks. A polling task calls processChangesGetOnce over and over. Each call
 * fetches and applies the system's changes, calls the subclass hooks for the update interval and
 * the status refresh, and then releases the latches of callers waiting for an update. Monitored
 * addresses are guarded by this object's monitor and waiters by the waiters list's own lock. The
 * volatile reauthentication flag is handed to the state once per credential change.
 */
package com.obtaren.core.state;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * One monitored system: its state, the addresses it is monitored by and the waiters for its next
 * update. It runs no thread of its own; the monitor's polling task drives it. The credentials and
 * the manager come from the hooks the manager implements.
 */
public abstract class SystemThread {

	private static final Logger log = Logger.getLogger(SystemThread.class);

	public final SystemState systemState;

	private final String name;

	/**
	 * Kept without duplicates in insertion order; all access goes through this object's monitor.
	 */
	private final List<String> monitoredIps = new ArrayList<String>();

	/**
	 * Latches of callers waiting for the next update, guarded by synchronizing on the list itself.
	 * That lock is separate from this object's monitor, so adding a waiter never waits on the
	 * address methods.
	 */
	private final List<CountDownLatch> waiters = new ArrayList<CountDownLatch>();

	private String previousId = null;

	/**
	 * Volatile because whichever thread changes the credentials sets it, while the state reads and
	 * clears it during the polling task's checks.
	 */
	private volatile boolean needForReauthentication = false;

	/**
	 * Wall-clock time of the last applied fetch; 0 means none yet, so the first fetch reports no
	 * interval.
	 */
	private long lastUpdateTime = 0;

	public SystemThread(SystemConfigurationState sysConfig, String name) {
		this.name = name;
		this.systemState = new ThreadSystemState(sysConfig, this);
	}

	protected abstract String getUserPassword();

	protected abstract String getUsername();

	protected abstract String getAccessCode();

	protected abstract boolean _shouldFailWithSslError();

	protected abstract SystemsManager getSystemsManager();

	/** Called after each fetch of changes with the time since the previous one. */
	protected abstract void doStuffDuringStateUpdateInterval(long interval);

	/** Called when the connection to the system was lost while fetching its changes. */
	protected abstract void handleSystemDeath();

	/** Called after the changes of a loaded system were applied. */
	protected abstract void refreshSystemStatus();

	public SystemState getSystem() {
		return systemState;
	}

	public SystemConfigurationState getSysConfig() {
		return systemState.getSysConfig();
	}

	public String getPreviousId() {
		return previousId;
	}

	public void setPreviousId(String previousId) {
		this.previousId = previousId;
	}

	public synchronized void addMonitoredIP(String ip) {
		// The linear search keeps the list free of duplicates, so an address added twice is stored
		// once.
		if (!monitoredIps.contains(ip)) {
			monitoredIps.add(ip);
		}
	}

	public synchronized void addMonitoredIPs(List<String> ips) {
		for (String ip : ips) {
			// The nested call re-enters the same monitor, so the whole list is added without other
			// address methods interleaving.
			addMonitoredIP(ip);
		}
	}

	/**
	 * @return a copy, so the caller keeps it after resetMonitoredIps()
	 */
	public synchronized List<String> getMonitoredIps() {
		return new ArrayList<String>(monitoredIps);
	}

	public synchronized void resetMonitoredIps() {
		monitoredIps.clear();
	}

	/**
	 * The latch is counted down once, after the next successful fetch of the system's changes that
	 * starts after it was added (so the changes made before it are in).
	 */
	public void addWaiter(CountDownLatch latch) {
		synchronized (waiters) {
			waiters.add(latch);
		}
	}

	/**
	 * The credentials changed: the next check of a not authorized system authenticates again at
	 * once instead of waiting for its retry interval.
	 */
	public void setNeedForReauthentication() {
		needForReauthentication = true;
	}

	/**
	 * Fetches the changes of a loaded system since its last change index and hands them to the
	 * state's listeners. A fetch that finds the system's change session replaced reloads the
	 * system instead, since its change indexes start again; so does a system that cannot be
	 * reached. The waiters are released after a successful fetch only.
	 */
	public void processChangesGetOnce() throws UnrecoverableNetworkProblemException {
		// An unloaded system is skipped: no fetch and no hooks, and its waiters stay pending.
		if (!systemState.isLoaded()) {
			return;
		}
		List<CountDownLatch> waiting;
		// The snapshot is taken before the fetch starts. A latch added while the fetch runs is not
		// in it and stays queued for the next fetch, which is how a released waiter sees every
		// change made before it was added.
		synchronized (waiters) {
			waiting = new ArrayList<CountDownLatch>(waiters);
		}
		long start = System.currentTimeMillis();
		SystemResponseData changes;
		try {
			changes = systemState.fetchChanges();
		} catch (UnrecoverableNetworkProblemException unpe) {
			// the system is loaded again once it can be reached
			systemState.setLoadingFailure(unpe);
			handleSystemDeath();
			// Rethrown after the state and the subclass were told, so the polling task sees the
			// failure too; the waiters are not released.
			throw unpe;
		}
		if (changes == null) {
			// the session was replaced and the system is reloaded
			return;
		}
		// The elapsed fetch time is passed along with the changes; a fetch starting at 1000 ms and
		// returning at 1250 ms passes 250.
		systemState.applyChanges(changes, System.currentTimeMillis() - start);

		long now = System.currentTimeMillis();
		// Skipped on the first applied fetch. Afterwards the interval is the time between two
		// applied fetches, e.g. fetches ending at 10000 and 15000 ms give 5000.
		if (lastUpdateTime > 0) {
			doStuffDuringStateUpdateInterval(now - lastUpdateTime);
		}
		lastUpdateTime = now;
		// Only a state still reporting loaded after the changes were applied gets the refresh
		// hook; the waiters are released either way.
		if (systemState.isLoaded()) {
			refreshSystemStatus();
		}
		releaseWaiters(waiting);
	}

	private void releaseWaiters(List<CountDownLatch> toRelease) {
		synchronized (waiters) {
			// Only the snapshot is removed, so latches added during the fetch remain. The
			// countdown happens outside the lock, so woken callers do not contend with it.
			waiters.removeAll(toRelease);
		}
		for (CountDownLatch latch : toRelease) {
			latch.countDown();
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The state of a thread's system: credentials and manager come from the thread's hooks. The
	 * thread is not serialized with the state.
	 */
	private static class ThreadSystemState extends SystemState {

		private static final long serialVersionUID = 1L;

		private final transient SystemThread thread;

		ThreadSystemState(SystemConfigurationState sysConfig, SystemThread thread) {
			super(sysConfig);
			this.thread = thread;
		}

		@Override
		public String getUsername() {
			// The thread field is transient, so a deserialized state has no thread. It then
			// returns null here, an empty password, and false for the SSL flag.
			return thread == null ? null : thread.getUsername();
		}

		@Override
		public String getPassword() {
			String password = thread == null ? null : thread.getUserPassword();
			// A missing password becomes the empty string, so callers of getPassword never get
			// null.
			return password == null ? "" : password;
		}

		@Override
		public String getAccessCode() {
			return thread == null ? null : thread.getAccessCode();
		}

		@Override
		public boolean _shouldFailWithSslError() {
			return thread != null && thread._shouldFailWithSslError();
		}

		@Override
		protected SystemsManager getSystemsManager() {
			return thread == null ? null : thread.getSystemsManager();
		}

		/**
		 * A removed state's thread leaves its manager too, so that a system taken over by another
		 * thread (its address added again) is not kept twice.
		 */
		@Override
		public void remove() {
			super.remove();
			SystemsManager manager = getSystemsManager();
			if (manager != null) {
				// The manager is given the thread, the unit it keeps. Without a manager (e.g.
				// after deserialization), only the state's own removal happens.
				manager.remove(thread);
			}
		}

		/**
		 * True once after the thread's credentials were changed.
		 */
		@Override
		protected boolean shouldReAuthenticate() {
			// Reading and clearing the flag makes one credential change cause one immediate
			// reauthentication. Later checks return false until setNeedForReauthentication is
			// called again.
			if (thread != null && thread.needForReauthentication) {
				thread.needForReauthentication = false;
				log.info("credentials changed - authenticating again with " + getMachineId());
				return true;
			}
			return false;
		}
	}
}
