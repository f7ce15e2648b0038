/*
 * Builds the escaped copy lazily. The input is scanned one char at a time, and a StringBuilder is
 * created only at the first char that needs escaping. The builder is seeded with the untouched
 * prefix.
 */
package com.obtaren.msms.rest.common.configuration.converters;

/**
 * Default converter of the resource configurations: escapes a value so that it can be written
 * between the quotes of a JSON string. Quote, backslash and control characters are escaped, every
 * other character is kept as it is. Null is returned unchanged.
 */
public class JSONEscFormater implements IStringConverter {

	public String evaluate(String arg) throws IllegalArgumentException {
		if (arg == null) {
			return null;
		}
		StringBuilder sb = null;
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			String escaped = escape(c);
			// For a"b, nothing happens at i=0. At i=1 the builder starts with "a" and gets \", and
			// then b is copied, giving a\"b.
			if (escaped != null && sb == null) {
				// Eight extra chars of capacity leave room for a few escapes before the builder
				// has to grow.
				sb = new StringBuilder(arg.length() + 8);
				sb.append(arg, 0, i);
			}
			if (sb != null) {
				if (escaped != null) {
					sb.append(escaped);
				} else {
					sb.append(c);
				}
			}
		}
		// When nothing needed escaping, the same String instance is returned and no copy is made.
		return sb == null ? arg : sb.toString();
	}

	private static String escape(char c) {
		switch (c) {
		case '"':
			return "\\\"";
		case '\\':
			return "\\\\";
		case '\b':
			return "\\b";
		case '\f':
			return "\\f";
		case '\n':
			return "\\n";
		case '\r':
			return "\\r";
		case '\t':
			return "\\t";
		default:
			return c < 0x20 ? String.format("\\u%04x", (int) c) : null;
		}
	}
}
