/*
 * Runs an administrator command on a system through its connection and flattens the reply into a
 * name-to-value map. The system's compress flag is read once and given both to the
 * SAXResponseHandler, which fills a SystemResponseData, and to the command call. Only a result
 * equal to ResponseErrors.OK lets the collected objects be read. Failures are traced and returned
 * as null.
 */
package com.obtaren.core.communication;

import com.obtaren.core.state.SystemState;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs administrator commands whose reply is read as plain data.
 */
public class AdministratorCmd {

	/**
	 * False when the server reads replies with JDOM instead of SAX (set by the monitor).
	 */
	public static boolean isSAXImplementation = true;

	private static final AdministratorCmd instance = new AdministratorCmd();

	/**
	 * A command could not be run or its reply could not be read.
	 */
	public static class CommandFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public CommandFailedException(String message) {
			super(message);
		}

		public CommandFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static AdministratorCmd getInstance() {
		return instance;
	}

	/**
	 * Runs the command on the system and returns each element of the return element that has a
	 * value as element name to value (e.g. "help" gives each command name and the categories
	 * allowed to run it). Null when the command failed or its reply could not be read.
	 */
	public Map<String, String> launchGetDataAsMapCommand(SystemState systemState, String command) {
		SystemResponseData data = new SystemResponseData(true);
		// Read once, so that handler and request agree on compression even if the flag changes
		// meanwhile.
		boolean isCompress = systemState.isCompressEnabled();
		SAXResponseHandler handler = new SAXResponseHandler(null, data, false, isCompress);
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.OLD, null, null);
		Object result;
		try {
			// Any exception from the connection, including one from a failed send, is caught and
			// turns into a null result.
			result = systemState.getSystemConnection().runAdminCommandH(command.trim(), isCompress, handler);
		} catch (Exception e) {
			Tracer.error(AdministratorCmd.class).add("Failed to run command.").add("command", command).add(e).flush();
			return null;
		}
		// The result is compared by its text with ResponseErrors.OK, so any other value, or none,
		// counts as failure and the reply's code is traced.
		if (result == null || !ResponseErrors.OK.toString().equals(result.toString())) {
			Tracer.error(AdministratorCmd.class).add("Command failed.").add("command", command).add("code", data.getCode()).flush();
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The LinkedHashMap keeps the order of the reply objects. An object without a name is
		// skipped, a repeated name keeps the later value, and a value may be null.
		for (Map<String, String> values : data.getResponseAsObjects().values()) {
			String name = values.get("name");
			if (name != null) {
				map.put(name, values.get("value"));
			}
		}
		return map;
	}
}
