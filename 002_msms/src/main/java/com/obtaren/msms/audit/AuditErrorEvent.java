package com.obtaren.msms.audit;

import com.obtaren.core.MsmsException;

/**
 * This is a failure record parsed from a six-field audit line. It adds the code and error text
 * written after the event message.
 */
public class AuditErrorEvent extends AuditEvent {
	/**
	 * Error code (of type MsmsException.EXCEPTION_CODE) of failed audit event.
	 */
	private final MsmsException.EXCEPTION_CODE errorCode;

	/**
	 * Error message of failed audit event.
	 */
	private final String errorMessage;
	
	public MsmsException.EXCEPTION_CODE getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public AuditErrorEvent(String eventTime, int eventId, String user,
			String eventMessage, MsmsException.EXCEPTION_CODE errorCode, String errorMessage) {
		super(eventTime, eventId, user, eventMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

}
