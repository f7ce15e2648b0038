/*
 * Looks up report texts by key in a bundle loaded once, when the class initialises. A missing key
 * is logged and returned in marked form, so the report does not fail.
 */
package com.obtaren.msms.trendanalysis.licensing.report;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Texts of the licensing report, read from the messages.properties bundle of this package.
 */
public class LicenseMessagesResource {

	private static final Logger log = Logger.getLogger(LicenseMessagesResource.class);

	private static final String BUNDLE_NAME = "com.obtaren.msms.trendanalysis.licensing.report.messages";

	/**
	 * getBundle throws MissingResourceException here if the bundle cannot be found, which makes
	 * class initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private LicenseMessagesResource() {
	}

	/**
	 * @return the text of the key, or the key between '!' marks if the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			log.error("Missing licensing report message: " + key);
			return '!' + key + '!';
		}
	}
}
