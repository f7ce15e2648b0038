/*
 * Turns a rule string of the form "name:arguments" into an IStringConverter. The part before the
 * first colon picks the class, and the rest goes to that class's constructor, which parses and
 * checks it.
 */
package com.obtaren.msms.rest.common.configuration.converters;

public class ConvertersFactory {

	private static final String MATH_CONVERTER = "math";
	private static final String MAP_CONVERTER = "map";
	private static final String SUBSTRING_CONVERTER = "substring";
	private static final String DATE_TO_MILLIS_CONVERTER = "millis";
	private static final String TO_LOWER_CASE = "to_lower_case";
	private static final String RPO_TO_SEC = "rpo";

	static public IStringConverter getConverter(String rule)
			throws NullPointerException {
		if (rule == null) {
			throw new NullPointerException();
		}
		// The limit of 2 splits only at the first colon, so arguments may contain more colons, as
		// in "millis:yyyy-MM-dd HH:mm:ss". The key is trimmed before the comparisons.
		String[] tokens = rule.trim().split(":", 2);
		String key = tokens[0].trim();
		if (key.compareTo(MATH_CONVERTER) == 0) {
			return new MathConverter(tokens[1]);
		} else if (key.compareTo(MAP_CONVERTER) == 0) {
			return new MapConverter(tokens[1]);
		} else if (key.compareTo(SUBSTRING_CONVERTER) == 0) {
			return new SubstringConverter(tokens[1]);
		} else if (key.compareTo(DATE_TO_MILLIS_CONVERTER) == 0) {
			return new DateToMillisConverter(tokens[1]);
		} else if (key.compareTo(TO_LOWER_CASE) == 0) {
			return new LowerCaseConverter();
		} else if (key.compareTo(RPO_TO_SEC) == 0) {
			return new RpoConverter();
		} else {
			// An unrecognised key yields null rather than an exception, so callers have to test
			// the result.
			return null;
        }
	}
}
