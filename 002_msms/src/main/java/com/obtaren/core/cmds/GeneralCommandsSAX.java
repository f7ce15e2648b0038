/*
 * Sends a user lookup to a system, logging in with the user's own name and password, and flattens
 * the entry for that user into a small map. A failure to reach the system or read its reply
 * becomes a CommandFailedException, while a refusal by the system comes back as an "error" entry.
 */
package com.obtaren.core.cmds;

import com.obtaren.core.communication.AdministratorCmd.CommandFailedException;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.Map;

/**
 * General commands that are read with SAX.
 */
public class GeneralCommandsSAX {

	public static final String USER_LIST_COMMAND = "user_list";

	/**
	 * Asks the system, logged in with the user's own name and password, for that user
	 * ("user_list user=&lt;name&gt;"). The result holds "category", "user_group",
	 * "global_domain_access" (the user's global_domain) and one key ending in "domain_uid" per
	 * domain of the user's comma separated domain list ("domain_uid", "1_domain_uid", ...). When the system refuses (e.g. a wrong password) it holds
	 * only "error" with the reply code.
	 * 
	 * @throws CommandFailedException when the system cannot be reached, its reply cannot be read
	 *             or it does not know the user
	 */
	public static Map<String, String> authenticateUser(SystemState systemState, String username, String password)
			throws CommandFailedException {
		SystemResponseData data = new SystemResponseData(true);
		boolean isCompress = systemState.isCompressEnabled();
		// The handler writes what it parses into data, which is read below once the command
		// returns.
		SAXResponseHandler handler = new SAXResponseHandler(null, data, false, isCompress);
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "user", null);
		Object result;
		try {
			result = systemState.getSystemConnection().runAdminCommand(USER_LIST_COMMAND + " user=" + username, true, username,
					password, false, null, isCompress, handler, 0);
		} catch (UnrecoverableNetworkProblemException e) {
			throw new CommandFailedException("Failed to reach system " + systemState.getMachineId(), e);
		}
		// A null result or PARSE_ERROR means no usable reply was read, so data is not looked at.
		if (result == null || ResponseErrors.PARSE_ERROR.equals(result)) {
			throw new CommandFailedException("Failed to read the reply of system " + systemState.getMachineId());
		}
		Map<String, String> map = new HashMap<String, String>();
		if (!data.isSuccess()) {
			map.put("error", data.getCode());
			return map;
		}
		// The reply may list several users; only an entry whose name matches exactly is used, and
		// the first match wins.
		for (Map<String, String> user : data.getResponseAsObjects().values()) {
			if (!username.equals(user.get("name"))) {
				continue;
			}
			map.put("category", user.get("category"));
			map.put("user_group", user.get("group"));
			map.put("global_domain_access", user.get("global_domain"));
			String domains = user.get("domain");
			if (domains != null && !domains.trim().isEmpty()) {
				int i = 0;
				for (String domain : domains.split(",")) {
					// For "d1, d2,d3" the keys are "domain_uid"="d1", "1_domain_uid"="d2" and
					// "2_domain_uid"="d3", each value trimmed.
					map.put((i == 0 ? "" : i + "_") + "domain_uid", domain.trim());
					i++;
				}
			}
			return map;
		}
		// Reached when the reply succeeded but named no such user, which includes a reply that
		// listed no users.
		throw new CommandFailedException("System " + systemState.getMachineId() + " did not return user " + username);
	}
}
