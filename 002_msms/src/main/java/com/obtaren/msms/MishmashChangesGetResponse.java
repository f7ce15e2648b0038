/*
 * Holds the status of a changes-get reply, fixed when it is built, and the token of the asking
 * user, which stays null unless setUserToken is called afterwards.
 */
package com.obtaren.msms;

import java.io.Serializable;

/**
 * Reply to a changes-get request of one system, with the token of the user who asked.
 */
public class MishmashChangesGetResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set when the changes could not be given, e.g. the user is not authorized for the system.
	 */
	private final MishmashError error;
	private String userToken = null;

	public MishmashChangesGetResponse(MishmashError error) {
		this.error = error;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public MishmashError getError() {
		return error;
	}

	public String getUserToken() {
		return userToken;
	}
}
