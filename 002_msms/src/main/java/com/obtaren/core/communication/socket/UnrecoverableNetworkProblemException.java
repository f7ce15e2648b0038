/*
 * A checked wrapper that runAdminCommand throws so its callers must handle a failed command;
 * runAdminCommandH unwraps it again. The wrapped MsmsException supplies both the message and the
 * cause.
 */
package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;

/**
 * A command could not reach the system even after the session connected again; it carries the
 * MsmsException that callers pass on.
 */
public class UnrecoverableNetworkProblemException extends Exception {

	private static final long serialVersionUID = 1L;

	private MsmsException msmsException;

	public UnrecoverableNetworkProblemException(MsmsException msmsException) {
		super(msmsException.getMessage(), msmsException);
		this.msmsException = msmsException;
	}

	public MsmsException getMsmsException() {
		return msmsException;
	}
}
