/*
 * Signals that a remote server is busy, reusing the unavailable message and reporting
 * REMOTE_SERVER_BUSY.
 */
package com.obtaren.msms;

public class RemoteServerBusyException extends RemoteServerUnavailableException{

	private static final long serialVersionUID = 1118037924105696206L;
	
	public RemoteServerBusyException(String address){
		super(address,"Remote server busy.");
	}

    @Override
    public EXCEPTION_CODE getCode() {
        return EXCEPTION_CODE.REMOTE_SERVER_BUSY;
    }

}
