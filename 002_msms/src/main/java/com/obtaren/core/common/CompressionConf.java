/*
 * Holds the process-wide switch for compressed replies. It is created on first use from the
 * settings, and when changed it is written to both the settings in memory and the override file.
 */
package com.obtaren.core.common;

import org.apache.log4j.Logger;

/**
 * Whether replies of the systems are asked for compressed. The flag starts from the setting
 * compression_enabled (default true); a change is saved to the customized settings so that it
 * outlives a restart.
 */
public class CompressionConf {

	private static final Logger log = Logger.getLogger(CompressionConf.class);

	static final String COMPRESSION_ENABLED_PROPERTY = "compression_enabled";

	private static CompressionConf instance;

	/**
	 * volatile, so readers see a change without taking the lock that writers hold.
	 */
	private volatile boolean globalCompressionEnabled;

	private CompressionConf() {
		globalCompressionEnabled = MSMSConf.getConf().getPropertyAsBoolean(COMPRESSION_ENABLED_PROPERTY, true);
	}

	public static synchronized CompressionConf instance() {
		if (instance == null) {
			instance = new CompressionConf();
		}
		return instance;
	}

	public boolean isGlobalCompressionEnabled() {
		return globalCompressionEnabled;
	}

	public synchronized void changeGlobalCompressionStatus(boolean enabled) {
		globalCompressionEnabled = enabled;
		String value = Boolean.toString(enabled);
		// A failed save is only logged; the new value still holds in memory.
		if (!MSMSConf.saveCustomizedConf(COMPRESSION_ENABLED_PROPERTY, value)) {
			log.warn("compression status " + value + " is not saved; it holds until the server stops");
		}
		MSMSConf.getConf().setProperty(COMPRESSION_ENABLED_PROPERTY, value);
	}
}
