/*
 * Wraps a single xcli command and its named arguments as an operation whose command list is the
 * same for every system. The arguments are copied into an insertion-ordered map, flattened into
 * alternating key and value strings and handed to buildCommand, which drops pairs whose value is
 * null.
 */
package com.obtaren.operationsManager.operations;

import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An operation made of one xcli command with its arguments, the same on every system, e.g.
 * "vol_create" with vol=v1 size=17 pool=p1.
 */
public class McCommandOperation extends McOperation<OperationsTypes.CommandOperationType> {

	private static final long serialVersionUID = 1L;

	private final String command;
	private final LinkedHashMap<String, String> arguments;

	/**
	 * @param arguments the arguments in the order they are written; null values are left out
	 */
	public McCommandOperation(String command, Map<String, String> arguments) {
		super(OperationsTypes.CommandOperationType.COMMAND);
		this.command = command;
		// A LinkedHashMap keeps the caller's argument order, which becomes the order of the
		// key=value pairs in the command text; a null map gives a command with no arguments.
		this.arguments = new LinkedHashMap<String, String>();
		if (arguments != null) {
			this.arguments.putAll(arguments);
		}
	}

	public String getCommand() {
		return command;
	}

	@Override
	public List<String> getCommands(McExecutionService<? extends McExecutor> service, String systemId,
			Object userAuthData) {
		String[] keysAndValues = new String[arguments.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> argument : arguments.entrySet()) {
			keysAndValues[i++] = argument.getKey();
			keysAndValues[i++] = argument.getValue();
		}
		return Collections.singletonList(buildCommand(command, keysAndValues));
	}

	@Override
	public String toString() {
		// Gives only the command name, without its arguments, e.g. "vol_create".
		return buildCommand(command);
	}
}
