/*
 * Contract for validators: isValid checks a value, and getRuleDescriptor gives text describing the
 * rule.
 */
package com.obtaren.msms.rest.common.configuration.validators;

public interface IStringValidator {

	public boolean isValid(String value);
	public String getRuleDescriptor();
}
