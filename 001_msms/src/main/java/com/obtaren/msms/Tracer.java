/*
 * Builds one log line in pieces and writes it in a single call. Each factory call makes a new
 * Tracer for one level and class. The add calls collect text into a buffer that is only created
 * when log4j has that level enabled. flush hands the text and the last throwable to the logger.
 * Static helpers put values into log4j's per-thread MDC, and copy the MDC from one thread so
 * another can take it over.
 */
package com.obtaren.msms;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Fluent log4j logger: debug/info/error open a message for a class, add(...) appends text, values
 * and a throwable, and flush() writes it. When the level is off for that logger, add does nothing
 * and flush writes nothing.
 */
public class Tracer {

	/**
	 * MDC key under which the machine being handled is kept, so log lines can show it.
	 */
	public static final String MDC_MACHINE_KEY = "machine";

	private final Logger logger;
	private final Level level;
	private final boolean isEnabled;
	private StringBuilder message = null;
	private Throwable throwable = null;

	private Tracer(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
		// Checked once here, so a level change made later does not affect this tracer. The message
		// buffer exists only when enabled, which is why every use of it sits behind isEnabled.
		this.isEnabled = logger.isEnabledFor(level);
		if (isEnabled) {
			message = new StringBuilder();
		}
	}

	public static Tracer debug(Class<?> c) {
		return new Tracer(Logger.getLogger(c), Level.DEBUG);
	}

	public static Tracer info(Class<?> c) {
		return new Tracer(Logger.getLogger(c), Level.INFO);
	}

	public static Tracer error(Class<?> c) {
		return new Tracer(Logger.getLogger(c), Level.ERROR);
	}

	/**
	 * Error message without a class of its own; written through the Tracer logger.
	 */
	public static Tracer error() {
		return error(Tracer.class);
	}

	public Tracer add(String text) {
		if (isEnabled) {
			separate();
			message.append(text);
		}
		return this;
	}

	/**
	 * Appends "key=value"; arrays are written element by element.
	 */
	public Tracer add(String key, Object value) {
		if (isEnabled) {
			separate();
			message.append(key).append('=');
			// Only arrays of objects are expanded: add("ids", new String[]{"a","b"}) gives ids=[a,
			// b]. An int[] is not an Object[] and goes through append(Object) with its default
			// text.
			if (value instanceof Object[]) {
				message.append(Arrays.toString((Object[]) value));
			}
			else {
				message.append(value);
			}
		}
		return this;
	}

	/**
	 * Appends the throwable's text and logs its stack trace with the message. Only the last one
	 * added is kept for the stack trace.
	 */
	public Tracer add(Throwable t) {
		if (isEnabled) {
			separate();
			message.append(t);
			throwable = t;
		}
		return this;
	}

	public void flush() {
		if (isEnabled) {
			// The message is not reset, so calling flush twice writes the same text twice. With no
			// throwable added, null is passed and no stack trace is logged.
			logger.log(level, message.toString(), throwable);
		}
	}

	private void separate() {
		// Puts a single space between parts and none before the first: add("x").add("k", 1) gives
		// "x k=1".
		if (message.length() > 0) {
			message.append(' ');
		}
	}

	public static void addToMDC(String key, String value) {
		// log4j's MDC refuses null values.
		if (value != null) {
			MDC.put(key, value);
		}
	}

	public static void removeFromMDC(String key) {
		MDC.remove(key);
	}

	public static void clearMDC() {
		MDC.clear();
	}

	/**
	 * Fills the given map with a copy of the calling thread's MDC (emptied first), so another
	 * thread can take it over with setMDC.
	 */
	@SuppressWarnings("unchecked")
	public static void initMDCFromThread(Hashtable<String, String> mdc) {
		// Emptied first so that no entries from an earlier copy survive.
		mdc.clear();
		Hashtable<Object, Object> context = MDC.getContext();
		if (context == null) {
			return;
		}
		for (Map.Entry<Object, Object> entry : context.entrySet()) {
			// String.valueOf turns any non-string keys or values into text, since the target map
			// only holds strings.
			mdc.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
	}

	/**
	 * Puts every entry of the map into the calling thread's MDC.
	 */
	public static void setMDC(Hashtable<String, String> mdc) {
		// Adds on top of the thread's current MDC; keys not in the map stay as they are, so call
		// clearMDC first for an exact copy. A Hashtable holds no nulls, so MDC.put never receives
		// one.
		for (Map.Entry<String, String> entry : mdc.entrySet()) {
			MDC.put(entry.getKey(), entry.getValue());
		}
	}
}
