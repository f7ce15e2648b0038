/*
 * Base of the serializable mass-configuration operations: it keeps the operation type each
 * subclass passes up, and each subclass builds its per-system xcli command lines in getCommands,
 * usually through buildCommand.
 */
package com.obtaren.operationsManager.operations;

import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutor;

import java.io.Serializable;
import java.util.List;

/**
 * A mass-configuration operation: a client builds it, sends it to the server, and the server turns
 * it into the xcli commands to run on each system of the job.
 *
 * @param <T> the type of the operation type
 */
public abstract class McOperation<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T operationType;

	protected McOperation(T operationType) {
		this.operationType = operationType;
	}

	public T getOperationType() {
		return operationType;
	}

	/**
	 * The xcli commands of this operation for one system, in the order they must run.
	 *
	 * @param service read access to the systems and their objects
	 * @param systemId the system the commands run on
	 * @param userAuthData the credentials of the user that started the job
	 */
	public abstract List<String> getCommands(McExecutionService<? extends McExecutor> service, String systemId,
			Object userAuthData) throws Exception;

	/**
	 * Builds "command key=value ..." from the pairs; a pair with a null value is left out.
	 */
	protected static String buildCommand(String command, String... keysAndValues) {
		// The command name always starts the text, even when no pair is kept.
		StringBuilder sb = new StringBuilder(command);
		// Pairs are read two at a time and a trailing key with no value is ignored, e.g.
		// ("vol_create", "vol", "v1", "size", null, "x") gives "vol_create vol=v1". Keys and
		// values are appended as they are, without quoting.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				sb.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
			}
		}
		return sb.toString();
	}
}
