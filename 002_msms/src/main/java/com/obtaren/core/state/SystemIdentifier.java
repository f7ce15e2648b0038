/*
 * Snapshot of what a client is shown about one system, sent serialized. Everything is set by the
 * constructor, and only the user's authorization can change afterwards: setNotAuthorizedForUser
 * can clear it but never give it back.
 */
package com.obtaren.core.state;

import java.io.Serializable;

/**
 * What a client is told about one monitored system: its name, id, addresses, status message, the
 * user's category on it and whether it is connected and usable by the robot and the user.
 */
public class SystemIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String machineId;
	/**
	 * The array is stored and returned as given.
	 */
	private final String[] machineIps;
	private final String status;
	private final String userCategory;
	private final boolean connected;
	private final boolean robotAuthenticated;
	/**
	 * Not final, because the one change allowed is to false, through setNotAuthorizedForUser.
	 */
	private boolean authorizedForUser;
	private final int rebuildProgress;

	/**
	 * @param status the system's status message, as shown to the user
	 * @param rebuildProgress how far a rebuild or redistribution of the system has come
	 */
	public SystemIdentifier(String name, String machineId, String[] machineIps, String status, String userCategory,
			boolean connected, boolean robotAuthenticated, boolean authorizedForUser, int rebuildProgress) {
		this.name = name;
		this.machineId = machineId;
		this.machineIps = machineIps;
		this.status = status;
		this.userCategory = userCategory;
		this.connected = connected;
		this.robotAuthenticated = robotAuthenticated;
		this.authorizedForUser = authorizedForUser;
		this.rebuildProgress = rebuildProgress;
	}

	public String getName() {
		return name;
	}

	public String getMachineId() {
		return machineId;
	}

	public String[] getMachineIps() {
		return machineIps;
	}

	public String getStatus() {
		return status;
	}

	public String getUserCategory() {
		return userCategory;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isRobotAuthenticated() {
		return robotAuthenticated;
	}

	public boolean isAuthorizedForUser() {
		return authorizedForUser;
	}

	public void setNotAuthorizedForUser() {
		this.authorizedForUser = false;
	}

	@Override
	public String toString() {
		// Leaves out the addresses, the user category and the authorization flags.
		return "system " + name + " (" + machineId + "), status: " + status + ", connected: " + connected
				+ ", rebuild progress: " + rebuildProgress;
	}
}
