/*
 * Static factory for the sessions to systems: it logs the new session at debug level and builds a
 * SocketSessionCmds from the address, port, session name and credentials.
 * SystemState.getSystemConnection calls it with the active management address and its machine id
 * as the name. It passes itself as both the credentials and the owner.
 */
package com.obtaren.core.state;

import com.obtaren.core.communication.socket.SocketSessionCmds;

import org.apache.log4j.Logger;

/**
 * Opens the sessions to systems.
 */
public class SystemConnections {

	private static final Logger log = Logger.getLogger(SystemConnections.class);

	/**
	 * A new session to the system at address:port, logging in with the given credentials. It
	 * connects on its first command.
	 *
	 * @param systemsManager the manager of the monitored systems
	 * @param isManaged true for a session of a monitored system; false for one to an address that
	 *            is not monitored
	 * @param sessionName names the session in the logs and statistics (the machine id, or e.g.
	 *            "unmanaged")
	 * @param owner the state of the monitored system the session is for; null when not monitored
	 */
	public static SocketSessionCmds newSocketSessionCmds(SystemsManager systemsManager, String address, int port,
			boolean isManaged, String sessionName, IUserCredentialsProvider credentials, Object owner) {
		// The debug check skips building the message when debug logging is off.
		if (log.isDebugEnabled())
			log.debug("new " + (isManaged ? "" : "unmanaged ") + "session |" + sessionName + "| to " + address + ":" + port);
		return new SocketSessionCmds(address, port, sessionName, credentials);
	}
}
