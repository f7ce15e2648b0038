/*
 * Accumulates counters over the McJobStatus objects of one job. McExecutorPool creates one per
 * summary request and calls add once per system. The getters then report totals, an integer
 * average progress and an optional per-system progress map.
 */
package com.obtaren.jobsManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregated progress of a job over all its systems.
 */
public class McExecutionSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long jobId;
	private int totalSystems;
	private int finishedSystems;
	private int failedSystems;
	private int executedCommands;
	private int failedCommands;
	private int progress;
	/** progress of each system, filled only when asked for */
	private Map<String, Integer> systemsProgress;

	McExecutionSummary(long jobId) {
		this.jobId = jobId;
	}

	/**
	 * Adds one system's part; with withSystemsProgress its own progress is kept too.
	 */
	void add(McJobStatus status, boolean withSystemsProgress) {
		// Progress is read once, so the sum and the per-system map get the same value even if the
		// status moves on meanwhile.
		int systemProgress = status.getProgress();
		totalSystems++;
		if (status.isFinished()) {
			finishedSystems++;
		}
		if (status.getState() == McJobStatus.State.FAILED) {
			failedSystems++;
		}
		// Every recorded reply counts as an executed command, and failed ones also count as failed
		// commands.
		for (McResponseWrapper wrapper : status.getResultWrappers()) {
			executedCommands++;
			if (!wrapper.isSuccess()) {
				failedCommands++;
			}
		}
		if (withSystemsProgress) {
			if (systemsProgress == null) {
				systemsProgress = new LinkedHashMap<String, Integer>();
			}
			// Keyed by system id in the order added; a repeated id overwrites its earlier entry.
			systemsProgress.put(status.getSystemId(), systemProgress);
		}
		progress += systemProgress;
	}

	public long getJobId() {
		return jobId;
	}

	public int getTotalSystems() {
		return totalSystems;
	}

	public int getFinishedSystems() {
		return finishedSystems;
	}

	public int getFailedSystems() {
		return failedSystems;
	}

	public int getExecutedCommands() {
		return executedCommands;
	}

	public int getFailedCommands() {
		return failedCommands;
	}

	/**
	 * Average progress of the systems, 0 to 100; 100 once every system finished.
	 */
	public int getProgress() {
		if (totalSystems == 0) {
			return 100;
		}
		// Integer division truncates: progresses 100 and 33 give 133 / 2 = 66, and a job with no
		// systems reports 100.
		return progress / totalSystems;
	}

	public boolean isDone() {
		// With no systems both counts are 0, so an empty job is done.
		return finishedSystems == totalSystems;
	}

	/**
	 * Progress of each system by system id; empty unless it was asked for.
	 */
	public Map<String, Integer> getSystemsProgress() {
		if (systemsProgress == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(systemsProgress);
	}

	@Override
	public String toString() {
		return "job " + jobId + ": " + getProgress() + "% (" + finishedSystems + "/" + totalSystems
				+ " systems finished, " + failedSystems + " failed)";
	}
}
