/*
 * Unchecked exception for malformed rules or input. Because it extends IllegalArgumentException,
 * callers of evaluate can catch both with one handler.
 */
package com.obtaren.msms.rest.common.configuration.converters;

public class IllegalFormatException extends IllegalArgumentException {

	public IllegalFormatException() {
		super();
	}
	
	public IllegalFormatException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = -5995909149687708625L;
}
