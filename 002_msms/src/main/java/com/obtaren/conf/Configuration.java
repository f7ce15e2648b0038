/*
 * Holds key/value settings in one Properties object, which callers fill from one or more files and
 * then query by key.
 */
package com.obtaren.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read from properties files; a file that cannot be read leaves the settings as they
 * were, and a missing key gives null.
 */
public class Configuration {

	private static final Logger log = Logger.getLogger(Configuration.class);

	private final Properties properties = new Properties();

	public Configuration() {
	}

	public void loadPropertiesFromFile(String path) {
		try {
			InputStream is = new FileInputStream(path);
			try {
				// Each load adds to the same Properties, so loading several files merges them, and
				// a later file overrides an earlier one's keys.
				properties.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Only the message is logged and the error goes no further, so callers cannot tell
			// that a load failed.
			log.error("Failed to read properties file " + path + ": " + e.getMessage());
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
