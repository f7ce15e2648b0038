/*
 * MsmsException with GENERAL_ERROR code. For addresses {"a","b"} the message reads "Cannot monitor
 * system [a, b]: at most 100 systems can be monitored".
 */
package com.obtaren.core;

import java.util.Arrays;

/**
 * Adding the system would monitor more than MAX_MONITORED_SYSTEMS_ALLOWED systems.
 */
public class MsmsExceededMonitoredSystemsLimitException extends MsmsException {

	private static final long serialVersionUID = 1L;

	public static final int MAX_MONITORED_SYSTEMS_ALLOWED = 100;

	public MsmsExceededMonitoredSystemsLimitException(String[] addresses) {
		super("Cannot monitor system " + Arrays.toString(addresses) + ": at most " + MAX_MONITORED_SYSTEMS_ALLOWED
				+ " systems can be monitored", "Monitored systems limit (" + MAX_MONITORED_SYSTEMS_ALLOWED + ") reached");
	}
}
