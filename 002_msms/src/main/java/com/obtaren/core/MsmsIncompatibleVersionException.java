/*
 * MsmsException whose message also serves as the display text, with code GENERAL_ERROR; the cause
 * is optional.
 */
package com.obtaren.core;

/**
 * The system's version does not support what was asked (a command or a node of the version map).
 */
public class MsmsIncompatibleVersionException extends MsmsException {

	private static final long serialVersionUID = 1L;

	public MsmsIncompatibleVersionException(String message) {
		super(message, message);
	}

	public MsmsIncompatibleVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
