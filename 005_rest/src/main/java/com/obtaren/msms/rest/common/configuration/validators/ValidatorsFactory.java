/*
 * Creates a validator from a descriptor "name:arguments". The part before the first colon picks
 * the class, and the rest goes to that class's constructor. Unlike the converter factory, an
 * unknown name raises IllegalArgumentException instead of returning null.
 */
package com.obtaren.msms.rest.common.configuration.validators;

import org.apache.log4j.Logger;

public class ValidatorsFactory {

	private static final Logger log = Logger.getLogger(ValidatorsFactory.class);
	
	private static final String LIST_VALIDATOR_KEY = "list";
	private static final String GTE_VALIDATOR_KEY = "gte";
	private static final String INCL_RANGE_VALIDATOR_KEY = "range";
	private static final String RPO_VALIDATOR_KEY = "rpo";
	
	public static IStringValidator getValidator(String descriptor) {
		if (descriptor == null) {
			log.error("Illegal descriptor: null");
			throw new NullPointerException("Illegal descriptor: null");
		}
		// Splitting only at the first colon keeps any further colons inside the arguments.
		String[] tokens = descriptor.trim().split(":", 2);
		
		if (tokens[0].compareTo(LIST_VALIDATOR_KEY) == 0) {
			return new ListValidator(tokens[1]);
		}
		else if (tokens[0].trim().compareTo(GTE_VALIDATOR_KEY) == 0) {
			return new GreaterOrEqualValidator(tokens[1]);
		}
		else if (tokens[0].trim().compareTo(INCL_RANGE_VALIDATOR_KEY) == 0) {
			return new InclusiveRangeValidator(tokens[1]);
		}
		else if (tokens[0].trim().compareTo(RPO_VALIDATOR_KEY) == 0) {
			// The rpo validator takes no arguments, so any colon after "rpo" is an error; the
			// descriptor must be the bare name.
			if (tokens.length > 1) {
				log.error("Illegal RPO validator" + descriptor);
				throw new IllegalArgumentException("Illegal RPO validator" + descriptor);
			}
			return new RpoValidator();
		}
		else {
			log.error("No validators found for rule: " + descriptor);
			throw new IllegalArgumentException("No validators found for rule: " + descriptor);
		}		
	}
}
