/*
 * Lower-cases its input using the default locale. A null input is logged and rejected with
 * IllegalFormatException.
 */
package com.obtaren.msms.rest.common.configuration.converters;

import org.apache.log4j.Logger;

public class LowerCaseConverter implements IStringConverter {

	private static final Logger log = Logger.getLogger(LowerCaseConverter.class);

	public String evaluate(String string) throws IllegalArgumentException {
		if (string == null) {
    		log.error("Illegal argument: null");
			throw new IllegalFormatException("Illegal argument: null");
		}
		return string.toLowerCase();
	}
}
