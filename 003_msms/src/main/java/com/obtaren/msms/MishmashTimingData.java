/*
 * Measures how long one mishmash request takes, from construction to stopTiming, and logs the
 * elapsed milliseconds at debug level under the request's guid and method name.
 */
package com.obtaren.msms;

import java.util.UUID;

import org.apache.log4j.Logger;

public class MishmashTimingData {
	long startTime = System.currentTimeMillis();
	int id;
	String guid;
	String method;
	protected static Logger log = Logger.getLogger(MishmashTimingData.class);
	private long duration;

	public MishmashTimingData(Class className, int id, String method) {
		this.id = id;
		this.guid = UUID.randomUUID().toString();
		this.method = method;
		log.debug("Start timing of request " + guid + " , method " + method);	
	}

	/**
	 * Reuses a guid supplied by the caller, leaves id at 0 and logs no start message; the clock
	 * still starts at construction.
	 */
	public MishmashTimingData(Class className, String guid, String method) {
		this.guid = guid;
		this.method = method;
	}
	
	public long stopTiming() {
		duration = System.currentTimeMillis() - startTime;
		String message = "Request " +guid + " for method " + method + ", took " + duration + " ms in the mishmash";
		log.debug(message);
		return duration;
	}
	
	public long stopTiming(String additionalInfo) {
		duration = System.currentTimeMillis() - startTime;
		String message = "Request " +guid + " for method " + method + ", took " + duration + " ms in the mishmash [ " + additionalInfo + " ]";
		log.debug(message);
		return duration;		
	}
	
}
