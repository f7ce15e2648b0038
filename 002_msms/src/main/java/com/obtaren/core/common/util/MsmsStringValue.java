/*
 * Holds one string of a reply map; getValue and toString both return it unchanged, null included.
 */
package com.obtaren.core.common.util;

public class MsmsStringValue implements IMsmsParameterValue {

	private static final long serialVersionUID = 1L;

	private final String value;

	public MsmsStringValue(String value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
