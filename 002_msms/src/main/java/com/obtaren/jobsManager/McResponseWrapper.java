/*
 * Pairs the text of one command with its reply and a success flag kept apart from the reply, so a
 * command whose reply is null can still carry an outcome of its own.
 */
package com.obtaren.jobsManager;

import java.io.Serializable;

/**
 * One command a job ran on a system, with the reply it got.
 */
public class McResponseWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String command;
	private final McResponse response;
	private final boolean success;

	public McResponseWrapper(String command, McResponse response, boolean success) {
		this.command = command;
		this.response = response;
		this.success = success;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Null when the command got no reply.
	 */
	public McResponse getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		// Prints only the command and its outcome, not the reply.
		return command + (success ? " : done" : " : failed");
	}
}
