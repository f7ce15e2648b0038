/*
 * Checked exception for a failed command exchange. The one-argument constructor marks the failure
 * as not SSL-related, and the flag is fixed once built.
 */
package com.obtaren.msms;

/**
 * Sending a command or getting its reply failed.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * True when the failure came from the SSL layer.
	 */
	private final boolean isSSLError;

	public NetworkException(String message) {
		this(message, false);
	}

	public NetworkException(String message, boolean isSSLError) {
		super(message);
		this.isSSLError = isSSLError;
	}
}
