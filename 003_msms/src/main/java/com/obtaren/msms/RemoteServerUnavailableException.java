/*
 * Signals an unreachable remote server. Both constructors put the address in the first message,
 * and getCode reports REMOTE_SERVER_UNAVAILABLE.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;

public class RemoteServerUnavailableException extends MsmsException{

	private static final long serialVersionUID = -2395846137442509244L;
	
	public RemoteServerUnavailableException(String address){
		super("Remote server " + address + " is unavailable.","Remote server " + address + " is unavailable.");
	}
	
	/**
	 * errMsg replaces only the second message.
	 */
	public RemoteServerUnavailableException(String address,String errMsg){
		super("Remote server " + address + " is unavailable.",errMsg);
	}

    @Override
    public EXCEPTION_CODE getCode() {
        return EXCEPTION_CODE.REMOTE_SERVER_UNAVAILABLE;
    }
}
