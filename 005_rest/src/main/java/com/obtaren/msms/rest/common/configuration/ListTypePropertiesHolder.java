/*
 * Parses a comma-separated list of key or key:name entries into a map, then answers whether a
 * property name is a list and which element name it carries.
 */
package com.obtaren.msms.rest.common.configuration;

import com.obtaren.msms.rest.common.configuration.converters.IllegalFormatException;

import java.util.HashMap;

public class ListTypePropertiesHolder {
	private HashMap<String,String> splittedArgsHashMap = new HashMap<String, String>();
	
	private final static String EMPTY_STR = "";
	private final static String PAIRS_DELIMITER = ","; 
	private final static String PAIR_DELIMITER = ":"; 
	
	/**
	 * For example the input a:item, b,, maps a to item and b to the empty string, and the blank
	 * entry is skipped.
	 */
	ListTypePropertiesHolder(String incomingString) throws IllegalFormatException{
		boolean hasValue = true;
		
		String [] pairs = incomingString.split(PAIRS_DELIMITER);
		for(String unsplittedToken:pairs){
			hasValue = true;
			String pair = unsplittedToken.trim();
			String key, value = EMPTY_STR;
			if(pair.length() == 0) continue;
			
			String [] splittedPair = pair.split(PAIR_DELIMITER);
			if(splittedPair.length > 2) throw new IllegalFormatException("multiple assigment");
			
			// Both a and a: land here, because split drops trailing empty strings.
			if(splittedPair.length == 1) hasValue = false;
			
			key = splittedPair[0].trim();
			if(hasValue) value = splittedPair[1].trim();
			
			if(key.length() == 0) throw new IllegalFormatException("no key");
			
			if(hasValue && value.length() == 0){
				value = EMPTY_STR;
				hasValue = false;
			}
			
			String operationResult = splittedArgsHashMap.put(key, value);
			// put returns the earlier value, so a repeated key fails even when that value was
			// empty.
			if(operationResult != null) throw new IllegalFormatException("duplicated keys found");
		}
	}
	
	public boolean isList(String incomingString){
		return splittedArgsHashMap.containsKey(incomingString);
	}

	public String getNameForElement( String element){
		if(element == null) throw new NullPointerException();
		
		if(isList(element)) return splittedArgsHashMap.get(element);
			
		return null;
	}
}
