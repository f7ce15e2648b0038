/*
 * Turns operation lists or script lines into one CommandsBuilder per system and submits them
 * together as a single job to McExecutorPool; the returned job id is the key for the status and
 * progress queries. Builders defer command generation, so operations produce their commands only
 * when the pool calls build with an execution service. Both perform overloads converge on the
 * map-based one, and LinkedHashMap keeps the systems in the caller's order. The class holds no
 * state beyond its eagerly created singleton.
 */
package com.obtaren.operationsManager.executionProxy;

import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McExecutor;
import com.obtaren.jobsManager.McExecutorPool;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.operationsManager.operations.McOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry of the mass-configuration calls: hands operations and xcli scripts to McExecutorPool as
 * jobs, and reads their status and progress.
 */
public class McExecutionProxy {

	private static final McExecutionProxy instance = new McExecutionProxy();

	public static McExecutionProxy getInstance() {
		return instance;
	}

	private McExecutionProxy() {
	}

	/**
	 * Runs the same operations, in order, on each of the systems.
	 *
	 * @return the job id
	 */
	public long perform(String reqId, List<McOperation<?>> operations, List<String> systemsIds, boolean stopOnError,
			IUserAuthData userAuthData) {
		Map<String, List<McOperation<?>>> operationsBySystem = new LinkedHashMap<String, List<McOperation<?>>>();
		for (String systemId : systemsIds) {
			// Every system gets the same list instance, which the map overload then copies per
			// system. A duplicate system id overwrites the earlier entry, so each system runs the
			// list once.
			operationsBySystem.put(systemId, operations);
		}
		return perform(reqId, operationsBySystem, stopOnError, userAuthData);
	}

	/**
	 * Runs on each system its own operations, in order.
	 *
	 * @return the job id
	 */
	public long perform(String reqId, Map<String, List<McOperation<?>>> operationsListBySystem, boolean stopOnError,
			final IUserAuthData userAuthData) {
		Map<String, McExecutorPool.CommandsBuilder> commandsBySystem =
				new LinkedHashMap<String, McExecutorPool.CommandsBuilder>();
		for (Map.Entry<String, List<McOperation<?>>> entry : operationsListBySystem.entrySet()) {
			final String systemId = entry.getKey();
			// The copy means later changes to the caller's list cannot alter what this builder
			// produces if build runs after this method returns.
			final List<McOperation<?>> operations = new ArrayList<McOperation<?>>(entry.getValue());
			commandsBySystem.put(systemId, new McExecutorPool.CommandsBuilder() {
				@Override
				public List<String> build(McExecutionService<? extends McExecutor> service) throws Exception {
					List<String> commands = new ArrayList<String>();
					for (McOperation<?> operation : operations) {
						// Commands of all operations are concatenated in operation order. An
						// exception from any operation's getCommands leaves build through its
						// throws clause.
						commands.addAll(operation.getCommands(service, systemId, userAuthData));
					}
					return commands;
				}
			});
		}
		return McExecutorPool.getInstance().submitJob(reqId, commandsBySystem, stopOnError, userAuthData);
	}

	/**
	 * Runs the script's commands, one a line, in order on each of the systems. Blank lines and
	 * lines starting with '#' are skipped.
	 *
	 * @return the job id
	 */
	public long performXcliScript(String reqId, List<String> xcliScript, List<String> systemIds, boolean stopOnError,
			IUserAuthData userAuthData) {
		final List<String> commands = new ArrayList<String>();
		for (String line : xcliScript) {
			// A null line counts as blank. For example, '  # note' trims to '# note' and is
			// skipped, while ' cmd a=1 ' becomes 'cmd a=1'.
			String command = (line == null) ? "" : line.trim();
			if (command.length() > 0 && !command.startsWith("#")) {
				commands.add(command);
			}
		}
		Map<String, McExecutorPool.CommandsBuilder> commandsBySystem =
				new LinkedHashMap<String, McExecutorPool.CommandsBuilder>();
		for (String systemId : systemIds) {
			commandsBySystem.put(systemId, new McExecutorPool.CommandsBuilder() {
				@Override
				public List<String> build(McExecutionService<? extends McExecutor> service) {
					// Unlike the operation builders, every system gets the same filtered list,
					// built once before submission.
					return commands;
				}
			});
		}
		return McExecutorPool.getInstance().submitJob(reqId, commandsBySystem, stopOnError, userAuthData);
	}

	/**
	 * The status of each system of the job; empty for an unknown or expired job.
	 */
	public List<McJobStatus> getMcJobStatus(long jobId) {
		List<McJobStatus> statuses = McExecutorPool.getInstance().getJobStatus(jobId);
		// A null from the pool becomes an immutable empty list, so callers can iterate without a
		// null check.
		if (statuses == null) {
			return Collections.emptyList();
		}
		return statuses;
	}

	/**
	 * The status of one system of the job; null when the job or the system is not known.
	 */
	public McJobStatus getMcJobStatus(long jobId, String systemId) {
		return McExecutorPool.getInstance().getJobStatus(jobId, systemId);
	}

	/**
	 * Progress of the job over its systems; with withSystemsProgress the progress of each system
	 * is included. Null for an unknown or expired job.
	 */
	public McExecutionSummary getMcJobAggregatedProgress(long jobId, boolean withSystemsProgress) {
		return McExecutorPool.getInstance().getJobSummary(jobId, withSystemsProgress);
	}
}
