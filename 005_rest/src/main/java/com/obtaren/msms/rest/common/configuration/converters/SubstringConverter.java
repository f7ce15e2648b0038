/*
 * Extracts a substring at fixed indices given by a rule "start" or "start,end": "2,5" turns
 * "abcdefg" into "cde", and "3" turns it into "defg". The constructor checks the indices against
 * each other, and evaluate checks them against the input's length.
 */
package com.obtaren.msms.rest.common.configuration.converters;

import org.apache.log4j.Logger;

public class SubstringConverter implements IStringConverter {

	private static final Logger log = Logger
			.getLogger(SubstringConverter.class);

	private int startIndex = 0;
	/**
	 * -1 marks that no end index was given, and evaluate then takes everything from startIndex
	 * onward.
	 */
	private int endIndex = -1;

	public SubstringConverter(String rule) {
		if (rule == null) {
			log.error("Illegal argument: null");
			throw new NullPointerException();
		}
		// Parts are not trimmed, so "2, 5" fails to parse and is rejected, as is an empty rule.
		String[] args = rule.split(",");
		if (args == null) {
			log.error("Illegal argument: " + rule);
			throw new IllegalArgumentException();
		}
		if ((args.length < 1) || (args.length > 2)) {
			log.error("Illegal argument: " + rule);
			throw new IllegalArgumentException();
		}
		try {
			this.startIndex = Integer.parseInt(args[0]);
		} catch (NumberFormatException nfe) {
			log.error("Illegal argument: " + rule);
			throw new IllegalArgumentException();
		}
		if (this.startIndex < 0) {
			log.error("Negative start index: " + rule);
			throw new IllegalArgumentException();
		}

		if (args.length == 2) {
			try {
				this.endIndex = Integer.parseInt(args[1]);
			} catch (NumberFormatException nfe) {
				log.error("Illegal argument: " + rule);
				throw new IllegalArgumentException();
			}
			if (this.endIndex < 0) {
				log.error("Negative end index: " + rule);
				throw new IllegalArgumentException();
			} else if (this.startIndex >= this.endIndex) {
				log.error("Start index should be less than end index: " + rule);
				throw new IllegalArgumentException();
			}
		}
	}

	public String evaluate(String arg) throws IllegalArgumentException {
		String ret = null;

		if (arg == null) {
			log.error("Evaluation error. Illegal argument: null");
			throw new IllegalArgumentException();
		}

		// A start equal to the length gives "". A larger start, or an end past the length, throws
		// and is turned into IllegalArgumentException.
		if (this.endIndex == -1) {
			try {
				ret = arg.substring(this.startIndex);
			} catch (IndexOutOfBoundsException e) {
				log.error("Evaluation error. Start index out of bounds");
				throw new IllegalArgumentException();
			}
		} else {
			try {
				ret = arg.substring(this.startIndex, this.endIndex);
			} catch (IndexOutOfBoundsException e) {
				log.error("Evaluation error. End index out of bounds");
				throw new IllegalArgumentException();
			}
		}

		return ret;
	}
}
