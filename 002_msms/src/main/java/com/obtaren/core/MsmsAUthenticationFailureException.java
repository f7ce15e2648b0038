/*
 * MsmsException whose code is AUTHENTICATION_FAILURE unless a constructor names a more specific
 * refused action. getCode maps the generic code onto it.
 */
package com.obtaren.core;

/**
 * The user could not be authenticated, or is not authorised for the action. The code names the
 * refused action when one is given; otherwise it is AUTHENTICATION_FAILURE.
 */
public class MsmsAUthenticationFailureException extends MsmsException {

	private static final long serialVersionUID = 1L;

	public MsmsAUthenticationFailureException(EXCEPTION_CODE code, String message, String displayMessage) {
		super(message, displayMessage, code);
	}

	public MsmsAUthenticationFailureException(String message, String displayMessage) {
		super(message, displayMessage, EXCEPTION_CODE.AUTHENTICATION_FAILURE);
	}

	public MsmsAUthenticationFailureException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		EXCEPTION_CODE code = super.getCode();
		// The cause constructor gets GENERAL_ERROR from MsmsException, and so does an explicitly
		// passed GENERAL_ERROR; both are reported as AUTHENTICATION_FAILURE.
		return code == EXCEPTION_CODE.GENERAL_ERROR ? EXCEPTION_CODE.AUTHENTICATION_FAILURE : code;
	}
}
