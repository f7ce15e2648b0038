/*
 * Identity converter: evaluate returns its argument unchanged, null included.
 */
package com.obtaren.msms.rest.common.configuration.converters;

public class DummyConverter implements IStringConverter {

	public String evaluate(String arg) throws IllegalArgumentException {
		return arg;
	}	
}
