/*
 * Accepts integer strings that are at least a bound parsed from the rule: with "10" it accepts
 * "10" and "42" but rejects "9". The descriptor text is built once in the constructor.
 */
package com.obtaren.msms.rest.common.configuration.validators;

import org.apache.log4j.Logger;

public class GreaterOrEqualValidator implements IStringValidator {
	
	private static final Logger log = Logger.getLogger(GreaterOrEqualValidator.class);
	
	private String msg = null;
	private int val = 0;
	
	public GreaterOrEqualValidator(String value) {
		if (value == null) {
			log.error("Illegal value : null");
			throw new NullPointerException("Illegal value: null");
		}
		if (value.trim().length() == 0) {
			log.error("Illegal value: empty");
			throw new IllegalArgumentException("Illegal value: empty");
		}
		try {
			val = Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe) {
			log.error("The argument should be a number. Received: " + value);
			throw new IllegalArgumentException("Illegal value: " + value);
		}
		msg = "The value should be a number that is greater then or equal to " + val;
	}

	@Override
	public boolean isValid(String arg) {
		int value = 0;
		try {
			// The argument is not trimmed, so " 10" fails to parse. A null argument also throws
			// NumberFormatException here, so it yields false instead of propagating.
			value = Integer.parseInt(arg);
		}
		catch (NumberFormatException nfe) {
			log.error("The argument should be a number. Received value: " + arg);
			return false;
		}		
		return (value >= this.val);
	}

	@Override
	public String getRuleDescriptor() {
		return msg;
	}

}
