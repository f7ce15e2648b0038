/*
 * Exception for a server that has hit its request limit; it always reports the
 * REQUEST_LIMIT_REACHED code, whatever its message.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;

public final class MsmsRequestLimitReachedException extends MsmsException {
	
	private static final long serialVersionUID = 923686302837757881L;

	public MsmsRequestLimitReachedException()
	{
		super("Request limit reached on the server", "");
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.REQUEST_LIMIT_REACHED;
	}
}
