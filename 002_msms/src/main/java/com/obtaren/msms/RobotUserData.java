/*
 * Immutable view of the robot user. The two-argument constructor leaves the domain null, and
 * toString shows the name, the domain and only the flag for the password.
 */
package com.obtaren.msms;

import java.io.Serializable;

/**
 * The server's robot user as shown to clients: name, domain (null when the name has none) and
 * whether a password is set; the password itself is never carried.
 */
public class RobotUserData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String domainName;
	private final boolean isPasswordSet;

	public RobotUserData(String userName, boolean isPasswordSet) {
		this(userName, null, isPasswordSet);
	}

	public RobotUserData(String userName, String domainName, boolean isPasswordSet) {
		this.userName = userName;
		this.domainName = domainName;
		this.isPasswordSet = isPasswordSet;
	}

	@Override
	public String toString() {
		return "user=" + userName + ", domain=" + domainName + ", passwordSet=" + isPasswordSet;
	}
}
