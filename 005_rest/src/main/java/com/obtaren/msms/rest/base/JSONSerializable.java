/*
 * Contract for objects that write themselves out as JSON text.
 */
package com.obtaren.msms.rest.base;

public interface JSONSerializable {

	public String toJSON();
}
