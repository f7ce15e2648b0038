/*
 * Builds a lookup table from a rule such as "a=1, b=2" and translates keys through it, passing
 * unknown keys through unchanged. The constructor parses and validates the whole rule once, and
 * evaluate only reads the resulting table.
 */
package com.obtaren.msms.rest.common.configuration.converters;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MapConverter implements IStringConverter {
	
	private HashMap<String, String> splittedArgsHashMap;
	private static final Logger log = Logger.getLogger(MapConverter.class);
	
	MapConverter(String rule) throws IllegalFormatException {
		
		if (rule == null) {
    		log.error("Illegal rule: null");
    		throw new IllegalFormatException("rule cannot be null");
		}
		
		String unparsedRule = rule.trim();
		
		if (unparsedRule.length() == 0) {
    		log.error("Illegal rule: empty");
			throw new IllegalFormatException("rule cannot be empty");
		}
		
		// Split drops trailing empty strings, so "a=1," is accepted. An inner gap, as in
		// "a=1,,b=2", yields an empty pair and fails.
		String[] pairTokens = unparsedRule.split(",");
		
		splittedArgsHashMap = new HashMap<String, String>();
		
		for(String unsplittedToken : pairTokens) {
			
			String pair =  unsplittedToken.trim();
			
			if (pair.length() == 0) {
	    		log.error("Illegal rule argument: empty");
				throw new IllegalFormatException("rule argument cannot be empty");
			}
			
			// Exactly one '=' is allowed: "a=b=c" splits into three parts and "a=" into one, and
			// both are rejected.
			String[] splittedPair = pair.split("=");
			
			if (splittedPair.length != 2) {
	    		log.error("Illegal number of rule arguments");
				throw new IllegalFormatException("illegal number of rule's arguments");
			}
			
			String key = splittedPair[0].trim();
			String val = splittedPair[1].trim();
			
			if (key.length() == 0 || val.length() == 0) {
	    		log.error("No rule argument");
				throw new IllegalFormatException("no rule's arguments");
			}
			
			// put returns the earlier value for a repeated key, which is how duplicates such as
			// "a=1,a=2" are detected.
			String operationResult = splittedArgsHashMap.put(key, val);
			
			if (operationResult != null) {
	    		log.error("Duplication keys found");
				throw new IllegalFormatException("duplicated keys found");
			}
			
		}
		
	}

	public String evaluate(String key) throws IllegalArgumentException {
		
		if (key == null) {
    		log.error("Illegal evaluation argument: null");
			throw new IllegalArgumentException("illegal evaluation argument: null");
		}
		
		// The key is matched exactly, without trimming: with "a=1", "a" gives "1", while " a" and
		// "c" are returned as given.
		String ret = splittedArgsHashMap.get(key);
		return ret == null ? key : ret;
	}

}
