/*
 * MsmsException with GENERAL_ERROR code, listing the addresses in the logged message only.
 */
package com.obtaren.core;

import java.util.Arrays;

/**
 * No monitored system matches the given addresses or id.
 */
public class MsmsMachineNotMonitoredException extends MsmsException {

	private static final long serialVersionUID = 1L;

	public MsmsMachineNotMonitoredException(String[] addresses) {
		super("System " + Arrays.toString(addresses) + " is not monitored", "System is not monitored");
	}
}
