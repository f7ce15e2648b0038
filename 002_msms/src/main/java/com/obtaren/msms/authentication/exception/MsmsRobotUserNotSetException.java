/*
 * Authentication failure whose system message is always "Robot user not set". One constructor adds
 * a display message and the other a cause, and getCode reports ROBOT_NOT_SET.
 */
package com.obtaren.msms.authentication.exception;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;

public class MsmsRobotUserNotSetException extends MsmsAUthenticationFailureException {
	public MsmsRobotUserNotSetException(String displayMsg) {
		super( "Robot user not set", displayMsg );
	}



	public MsmsRobotUserNotSetException(String systemName, Throwable t) {
		super( "Robot user not set", t );
	}



	@Override
	public MsmsException.EXCEPTION_CODE getCode() {
		return MsmsException.EXCEPTION_CODE.ROBOT_NOT_SET;
	}



}
