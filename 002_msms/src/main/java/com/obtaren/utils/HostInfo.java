/*
 * Eagerly created singleton that looks up the local host name on first use and caches it.
 */
package com.obtaren.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Facts about the machine the server runs on.
 */
public class HostInfo {

	private static final Logger log = Logger.getLogger(HostInfo.class);

	private static final HostInfo instance = new HostInfo();

	private volatile String hostName;

	private HostInfo() {
	}

	public static HostInfo getInstance() {
		return instance;
	}

	/** @return the local host name; "localhost" when it cannot be found */
	public String getHostName() {
		// A failed lookup is not cached, so the next call tries again; volatile makes a found name
		// visible to other threads.
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				log.warn("Failed to find the host name: " + e.getMessage());
				return "localhost";
			}
		}
		return hostName;
	}
}
