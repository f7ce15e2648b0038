/*
 * Root of the server's unchecked exceptions. It pairs the message logged for the failure with
 * display text for the user, and carries a code from EXCEPTION_CODE. Constructors without an
 * explicit code use GENERAL_ERROR. Subclasses override getCode to report a different one. toString
 * adds the display text only when it says something the message does not.
 */
package com.obtaren.core;

/**
 * Base exception of the server. It is unchecked, and carries two messages: the message of the
 * failure (getMessage()) and the text shown to the user. getCode() tells the kind of failure;
 * subclasses override it with their own code.
 */
public class MsmsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static enum EXCEPTION_CODE {
		GENERAL_ERROR,
		ACTION_FAILED,
		ADMINISTRATION_NOT_SUPPORTED,
		AUTHENTICATION_FAILURE,
		NOT_AUTHORIZED,
		OPERATION_FORBIDDEN,
		INVALID_SYSTEM_STATE,
		DB,
		REQUEST_LIMIT_REACHED,
		ROBOT_NOT_SET,
		USER_NOT_VALID,
		PW_NOT_VALID,
		PW_NOT_CHANGED,
		SMTP_ERROR,
		REPORT_GENERATION_FILE_FAILED,
		NO_SYSTEMS_FOR_CAPACITY_REPORT,
		NO_REMOTE_SERVER_CONFIGURED,
		REMOTE_SERVER_BUSY,
		REMOTE_SERVER_UNAVAILABLE,
		CERTIFICATE_ACCEPT_NOT_AUTHORIZED,
		CERTIFICATE_GET_NOT_AUTHORIZED,
		CERTIFICATE_IMPORT_NOT_AUTHORIZED,
		CERTIFICATE_REMOVE_NOT_AUTHORIZED,
		GATHER_LOGS_NOT_AUTHORIZED,
		INVALIDATE_ALL_AUTH_SESSIONS_NOT_AUTHORIZED,
		REAUTHORUIZE_SYSTEM_NOT_AUTHORIZED,
		REMOVE_ALL_SYSTEMS_NOT_AUTHORIZED,
		REMOVE_SYSTEM_NOT_AUTHORIZED,
		RESUME_ALL_SYSTEMS_NOT_AUTHORIZED,
		RESUME_SYSTEM_NOT_AUTHORIZED,
		SUSPEND_ALL_SYSTEMS_NOT_AUTHORIZED,
		SUSPEND_SYSTEM_NOT_AUTHORIZED,
		SET_SERVER_ADMIN_CREDENTIALS_NOT_AUTHORIZED,
		SET_SERVER_ROBOT_DOMAIN_NAME_NOT_AUTHORIZED,
		UPDATE_USER_NOT_AUTHORIZED,
		UPGRADE_SERVER_NOT_AUTHORIZED
	}

	/** Text for the user; may differ from the logged message. */
	private final String displayMessage;

	/**
	 * Fixed at construction and has no setter; subclasses change what is reported by overriding
	 * getCode.
	 */
	private final EXCEPTION_CODE code;

	public MsmsException(String message, String displayMessage) {
		this(message, displayMessage, EXCEPTION_CODE.GENERAL_ERROR);
	}

	public MsmsException(String message, String displayMessage, EXCEPTION_CODE code) {
		super(message);
		this.displayMessage = displayMessage;
		this.code = code;
	}

	public MsmsException(String message, String displayMessage, Throwable cause) {
		super(message, cause);
		this.displayMessage = displayMessage;
		this.code = EXCEPTION_CODE.GENERAL_ERROR;
	}

	public MsmsException(String message, Throwable cause) {
		// The message also serves as the display text.
		this(message, message, cause);
	}

	public EXCEPTION_CODE getCode() {
		return code;
	}

	@Override
	public String toString() {
		// Example: message "x" with display "y" gives "com.obtaren.core.MsmsException: x (y)". A
		// null, empty or identical display text adds nothing.
		if (displayMessage == null || displayMessage.isEmpty() || displayMessage.equals(getMessage())) {
			return super.toString();
		}
		return super.toString() + " (" + displayMessage + ")";
	}
}
