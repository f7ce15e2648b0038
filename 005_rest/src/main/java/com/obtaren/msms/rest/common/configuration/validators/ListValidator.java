/*
 * Accepts only values from a fixed comma-separated list, matched exactly and case-sensitively, and
 * lists the allowed set in its rule text.
 */
package com.obtaren.msms.rest.common.configuration.validators;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class ListValidator implements IStringValidator {
	
	private static final Logger log = Logger.getLogger(ListValidator.class);
	
	private HashSet<String> legalValues = null;
	private String msg = null;
	
	public ListValidator(String list) {
		if (list == null) {
			log.error("Illegal value of list: null");
			throw new NullPointerException("Illegal value of list: null");
		}
		
		if (list.trim().length() == 0) {
			log.error("Illegal value of list: empty");
			throw new IllegalArgumentException("Illegal value of list: empty");
		}
		
		legalValues = new HashSet<String>(5);
		// Each item is trimmed. An empty inner item, as in "a,,b", is rejected, but split drops
		// trailing empties, so "a,b," is accepted.
		String[] values = list.split(",");
		StringBuffer sb = new StringBuffer("The legal values are: ");
		for (int i = 0; i < values.length; i++) {
			String value = values[i].trim();
			if (value.length() == 0) {
				log.error("Illegal value: empty");
				throw new IllegalArgumentException("Illegal value: empty");
			}
			legalValues.add(value);
			if (i != 0) {
				sb.append(", ");
			}
			// For "a, b ,c" the descriptor becomes "The legal values are: a, b, c". A repeated
			// item appears twice in the text but only once in the set.
			sb.append(value);
		}
		msg = sb.toString();
	}

	@Override
	public boolean isValid(String arg) {
		// The argument is not trimmed, so " a" does not match "a".
		return legalValues.contains(arg);
	}

	@Override
	public String getRuleDescriptor()
	{
		return msg;
	}

}
