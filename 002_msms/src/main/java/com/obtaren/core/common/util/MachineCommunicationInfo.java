/*
 * Splits a system address at its last colon into machine and port. Without a colon, the whole text
 * is the machine and the port is DEFAULT_PORT.
 */
package com.obtaren.core.common.util;

import java.io.Serializable;

/**
 * Splits a system address "host:port" (or "host", which uses the default port).
 */
public class MachineCommunicationInfo {

	/** The port of a system address that names none (the port AServerClient uses by default). */
	public static final int DEFAULT_PORT = 7778;

	/**
	 * A machine address and the port it listens on.
	 */
	public static class CommInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String machine;
		private final Integer port;

		public CommInfo(String machine, Integer port) {
			this.machine = machine;
			this.port = port;
		}
	}

	public static String getMachineFromAddress(String address) {
		String trimmed = address.trim();
		int i = trimmed.lastIndexOf(':');
		// Splitting at the last colon keeps a bracketed host whole: "[fe80::1]:7778" gives
		// "[fe80::1]".
		return (i < 0) ? trimmed : trimmed.substring(0, i);
	}

	public static int getPortFromAddress(String address) {
		String trimmed = address.trim();
		int i = trimmed.lastIndexOf(':');
		if (i < 0) {
			return DEFAULT_PORT;
		}
		// Blanks around the port are allowed, as in "host: 7778". A non-numeric port throws
		// NumberFormatException.
		return Integer.parseInt(trimmed.substring(i + 1).trim());
	}
}
