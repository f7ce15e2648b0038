/*
 * Tracks one system's part of a job while code of this package moves it on: setRunning with the
 * command count once they are built, addResult after each command, and finish once at the end.
 * Readers poll it from other threads and get copies or derived values. Every field is read and
 * written under the object's own lock. The done latch is the one piece not sent over RMI, and it
 * is counted down outside the lock.
 */
package com.obtaren.jobsManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The state of one system's part of a job: its commands in order, and the reply of each command
 * run so far.
 */
public class McJobStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum State {
		/** waiting for a thread of the pool */
		PENDING,
		/** building or running its commands */
		RUNNING,
		/** all commands ran, none failed */
		DONE,
		/** a command failed or the commands could not be run */
		FAILED
	}

	private final long jobId;
	private final String systemId;
	/**
	 * Starts as PENDING; only setRunning and finish change it, and isFinished treats DONE and
	 * FAILED alike.
	 */
	private State state = State.PENDING;
	/** -1 until the commands are built */
	private int totalCommands = -1;
	/**
	 * Grows only through addResult; getResultWrappers hands out a copy, so a caller's list does
	 * not change while the job runs on.
	 */
	private final List<McResponseWrapper> resultWrappers = new ArrayList<McResponseWrapper>();
	private String errorMessage;

	/** counted down once, when this system's part finishes; not sent over RMI */
	private transient CountDownLatch jobDoneLatch;

	public McJobStatus(long jobId, String systemId) {
		this.jobId = jobId;
		this.systemId = systemId;
	}

	public long getJobId() {
		return jobId;
	}

	public String getSystemId() {
		return systemId;
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized boolean isFinished() {
		return state == State.DONE || state == State.FAILED;
	}

	public synchronized String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Number of commands of this system's part; -1 while they are not built yet.
	 */
	public synchronized int getTotalCommands() {
		return totalCommands;
	}

	/**
	 * The commands run so far with their replies, in the order they ran.
	 */
	public synchronized List<McResponseWrapper> getResultWrappers() {
		return new ArrayList<McResponseWrapper>(resultWrappers);
	}

	/**
	 * Share of this system's part that is finished, 0 to 100. A finished part is at 100 even when
	 * a failure left commands unrun.
	 */
	public synchronized int getProgress() {
		if (isFinished()) {
			return 100;
		}
		// Covers both the unbuilt -1 and a part with no commands, and keeps the division below
		// from dividing by zero.
		if (totalCommands <= 0) {
			return 0;
		}
		// Integer division rounds down: 3 of 8 commands gives 300 / 8 = 37.
		return resultWrappers.size() * 100 / totalCommands;
	}

	/**
	 * The latch is counted down when this system's part finishes, at once if it already has.
	 */
	public void setJobDoneLatch(CountDownLatch jobDoneLatch) {
		boolean finished;
		// Storing the latch and reading the state take the same lock finish uses, so whichever of
		// the two calls comes second does the count down, and a single finish counts the latch
		// down exactly once.
		synchronized (this) {
			this.jobDoneLatch = jobDoneLatch;
			finished = isFinished();
		}
		if (finished && jobDoneLatch != null) {
			jobDoneLatch.countDown();
		}
	}

	synchronized void setRunning(int totalCommands) {
		this.state = State.RUNNING;
		this.totalCommands = totalCommands;
	}

	synchronized void addResult(McResponseWrapper wrapper) {
		resultWrappers.add(wrapper);
	}

	/**
	 * The latch is read under the lock but counted down after it is released, so the lock is not
	 * held while waiters are let go.
	 */
	void finish(State finalState, String errorMessage) {
		CountDownLatch latch;
		synchronized (this) {
			this.state = finalState;
			this.errorMessage = errorMessage;
			latch = jobDoneLatch;
		}
		if (latch != null) {
			latch.countDown();
		}
	}

	/**
	 * Writes under the object's lock, so a status sent over RMI is a consistent snapshot of state,
	 * count and results; the transient latch arrives as null.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	@Override
	public synchronized String toString() {
		return "job " + jobId + " system " + systemId + ": " + state
				+ (errorMessage != null ? " (" + errorMessage + ")" : "") + " " + resultWrappers;
	}
}
