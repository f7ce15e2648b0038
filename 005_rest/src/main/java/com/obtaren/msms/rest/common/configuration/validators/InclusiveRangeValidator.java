/*
 * Accepts integer strings within a closed range parsed from a rule such as "1,10", so 1 and 10
 * pass while 0 and 11 do not. The constructor stores the bounds and the descriptor text, and
 * isValid only reads them.
 */
package com.obtaren.msms.rest.common.configuration.validators;

import org.apache.log4j.Logger;

public class InclusiveRangeValidator implements IStringValidator {

	private static final Logger log = Logger.getLogger(InclusiveRangeValidator.class);
	
	private String msg = null;
	private int min = 0;
	private int max = 0;
	
	public InclusiveRangeValidator(String value) {
		if (value == null) {
			log.error("Illegal value : null");
			throw new NullPointerException("Illegal value: null");
		}
		if (value.trim().length() == 0) {
			log.error("Illegal value: empty");
			throw new IllegalArgumentException("Illegal value: empty");
		}
		// Exactly two comma-separated numbers are required. Each is trimmed before parsing, so "1,
		// 10" is accepted.
		String[] range = value.split(",");
		if (range.length != 2) {
			log.error("Illegal value: empty");
			throw new IllegalArgumentException("Illegal value: illegal format");
		}
		try {
			min = Integer.parseInt(range[0].trim());
			max = Integer.parseInt(range[1].trim());
		}
		catch (NumberFormatException nfe) {
			log.error("The arguments should be numbers. Received: " + value);
			throw new IllegalArgumentException("Illegal value: " + value);
		}
		msg = "The value should be a number that is in the range from " + min + " to " + max +  " (inclusive)";
	}

	@Override
	public boolean isValid(String arg) {
		int value = 0;
		try {
			// A non-numeric, untrimmed or null argument fails parsing and yields false rather than
			// an exception.
			value = Integer.parseInt(arg);
		}
		catch (NumberFormatException nfe) {
			log.error("The argument should be a number. Received value: " + arg);
			return false;
		}		
		return ((value >= this.min) && (value <= this.max));
	}

	@Override
	public String getRuleDescriptor() {
		return this.msg;
	}
}
