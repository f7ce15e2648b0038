/*
 * Keeps network and poll statistics per system in a single shared instance. Every public method is
 * synchronized on that instance, which guards both maps and the version fields. A transaction is
 * opened by thread id and then marked with its first data. It is finally closed as done, which
 * adds timings to its system, or as failed, which only adds to a count. Polls update counters and
 * the last poll time and message. dumpStatisticsToLog writes one info entry with a line per
 * system.
 */
package com.obtaren.statistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Counts the network transactions with the systems and the polls of each system, and writes them
 * to the log on request. A transaction is kept per thread from its start until it is done or
 * failed; the first reply data marks its time to first data.
 */
public class StatisticsManager {

	private static final Logger log = Logger.getLogger(StatisticsManager.class);

	private static final StatisticsManager instance = new StatisticsManager();

	/**
	 * One open transaction per thread id. Starting another on the same thread replaces the first
	 * one, which is then never counted.
	 */
	private final Map<Long, Transaction> openTransactions = new HashMap<Long, Transaction>();
	/**
	 * Entries are created on first use by getSystem. HashMap also accepts a null machine id as a
	 * key.
	 */
	private final Map<String, SystemStatistics> systems = new HashMap<String, SystemStatistics>();

	private String serverVersion = null;
	private String serverAPIVersion = null;

	private StatisticsManager() {
	}

	public static StatisticsManager getInstance() {
		return instance;
	}

	public synchronized void startNetworkTransaction(long threadId, String machineId) {
		openTransactions.put(threadId, new Transaction(machineId, System.currentTimeMillis()));
	}

	/**
	 * The first reply data of the thread's open transaction arrived. Without an open transaction
	 * (e.g. a reply parsed from a string) nothing is counted.
	 */
	public synchronized void succeededNetworkTransaction(long threadId) {
		Transaction t = openTransactions.get(threadId);
		// Only the first data time is kept; 0 means no data yet, so later calls for the same
		// transaction change nothing.
		if (t != null && t.firstDataTime == 0) {
			t.firstDataTime = System.currentTimeMillis();
		}
	}

	public synchronized void failedNetworkTransaction(long threadId) {
		// Removed here, so a later done call for the same thread finds nothing and counts nothing.
		// Failures add no time figures.
		Transaction t = openTransactions.remove(threadId);
		if (t != null) {
			getSystem(t.machineId).failedTransactions++;
		}
	}

	public synchronized void doneNetworkTransaction(long threadId) {
		Transaction t = openTransactions.remove(threadId);
		if (t == null) {
			return;
		}
		long now = System.currentTimeMillis();
		SystemStatistics s = getSystem(t.machineId);
		s.doneTransactions++;
		// Example: a transaction started at 1000, with first data at 1200 and done at 1500, adds
		// 500 to the total. It raises the max to at least 500 and adds 200 to the first-data
		// total.
		s.totalTransactionMillis += now - t.startTime;
		s.maxTransactionMillis = Math.max(s.maxTransactionMillis, now - t.startTime);
		// A transaction without first data adds nothing to the first-data total. It still counts
		// in doneTransactions, which the dump uses as the divisor of that average.
		if (t.firstDataTime != 0) {
			s.totalFirstDataMillis += t.firstDataTime - t.startTime;
		}
	}

	public synchronized void setSuccessPollData(String machineId, long time, String message) {
		SystemStatistics s = getSystem(machineId);
		s.successPolls++;
		setLastPoll(s, time, message);
	}

	public synchronized void setFailedPollData(String machineId, long time, String message) {
		SystemStatistics s = getSystem(machineId);
		s.failedPolls++;
		setLastPoll(s, time, message);
	}

	/**
	 * The system got a new id: its counts go on under the new one.
	 */
	public synchronized void changeSystemId(String oldMachineId, String newMachineId) {
		SystemStatistics s = systems.remove(oldMachineId);
		if (s != null) {
			// put replaces any statistics already kept under the new id.
			systems.put(newMachineId, s);
		}
		for (Transaction t : openTransactions.values()) {
			// The comparison handles null, so open transactions started under a null id are
			// renamed too and later finish under the new id.
			if (oldMachineId == null ? t.machineId == null : oldMachineId.equals(t.machineId)) {
				t.machineId = newMachineId;
			}
		}
	}

	public synchronized void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public synchronized void setServerAPIVersion(String serverAPIVersion) {
		this.serverAPIVersion = serverAPIVersion;
	}

	public synchronized void dumpStatisticsToLog() {
		StringBuilder sb = new StringBuilder("Statistics: server version=").append(serverVersion)
				.append(", API version=").append(serverAPIVersion)
				.append(", open transactions=").append(openTransactions.size());
		for (Map.Entry<String, SystemStatistics> entry : systems.entrySet()) {
			SystemStatistics s = entry.getValue();
			// Averages use integer division, so 1000 millis over 3 transactions gives 333. The
			// zero check keeps a system with only failures from dividing by zero.
			sb.append("\r\n  system ").append(entry.getKey())
				.append(": transactions done=").append(s.doneTransactions)
				.append(" failed=").append(s.failedTransactions)
				.append(" avg millis=").append(s.doneTransactions == 0 ? 0 : s.totalTransactionMillis / s.doneTransactions)
				.append(" max millis=").append(s.maxTransactionMillis)
				.append(" avg millis to first data=").append(s.doneTransactions == 0 ? 0 : s.totalFirstDataMillis / s.doneTransactions)
				.append("; polls ok=").append(s.successPolls)
				.append(" failed=").append(s.failedPolls)
				.append(" last poll at=").append(s.lastPollTime)
				.append(" (").append(s.lastPollMessage).append(")");
		}
		log.info(sb.toString());
	}

	private SystemStatistics getSystem(String machineId) {
		SystemStatistics s = systems.get(machineId);
		if (s == null) {
			s = new SystemStatistics();
			systems.put(machineId, s);
		}
		return s;
	}

	private void setLastPoll(SystemStatistics s, long time, String message) {
		s.lastPollTime = time;
		s.lastPollMessage = message;
	}

	private static class Transaction {
		private String machineId;
		private final long startTime;
		private long firstDataTime = 0;

		private Transaction(String machineId, long startTime) {
			this.machineId = machineId;
			this.startTime = startTime;
		}
	}

	private static class SystemStatistics {
		private long doneTransactions = 0;
		private long failedTransactions = 0;
		private long totalTransactionMillis = 0;
		private long maxTransactionMillis = 0;
		private long totalFirstDataMillis = 0;
		private long successPolls = 0;
		private long failedPolls = 0;
		private long lastPollTime = 0;
		private String lastPollMessage = null;
	}
}
