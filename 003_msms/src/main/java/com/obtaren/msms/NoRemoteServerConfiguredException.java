/*
 * Signals that no server address is configured, passing the same message for both constructor
 * arguments and reporting NO_REMOTE_SERVER_CONFIGURED as its code.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;

public class NoRemoteServerConfiguredException extends MsmsException {
	
	private static final long serialVersionUID = -4796563749770442079L;

	public NoRemoteServerConfiguredException()
	{
		super("No server address is configured","No server address is configured");
	}
	
	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.NO_REMOTE_SERVER_CONFIGURED;
	}

}
