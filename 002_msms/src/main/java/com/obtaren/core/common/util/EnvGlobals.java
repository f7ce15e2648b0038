/*
 * Holds the systems file name in one static field, written with setSystemFile and readable from
 * any thread.
 */
package com.obtaren.core.common.util;

/**
 * Process-wide values: the name of the systems file the server reads its systems from.
 */
public class EnvGlobals {

	/**
	 * Volatile so that a name set by one thread is seen by the others.
	 */
	private static volatile String systemFile;

	public static String getSystemFile() {
		return systemFile;
	}

	public static void setSystemFile(String systemFile) {
		EnvGlobals.systemFile = systemFile;
	}
}
