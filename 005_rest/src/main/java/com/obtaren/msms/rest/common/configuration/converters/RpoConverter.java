/*
 * Converts an "hh:mm:ss" string into total seconds, e.g. "01:02:03" gives 3600+120+3 = "3723". Any
 * failure, including null, too few fields or non-numeric parts, becomes IllegalArgumentException.
 */
package com.obtaren.msms.rest.common.configuration.converters;

public class RpoConverter implements IStringConverter {

	public String evaluate(String arg) throws IllegalArgumentException {
		try {
			String[] tokens = arg.split(":", 3);
			int hours = Integer.parseInt(tokens[0]) * 3600;
			int mins = Integer.parseInt(tokens[1]) * 60;
			int sec = Integer.parseInt(tokens[2]);
			return String.valueOf(hours + mins + sec);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
