/*
 * Contract each converter implements: map one string to another and signal bad input with
 * IllegalArgumentException.
 */
package com.obtaren.msms.rest.common.configuration.converters;

public interface IStringConverter {

	public String evaluate(String arg) throws IllegalArgumentException;
}
