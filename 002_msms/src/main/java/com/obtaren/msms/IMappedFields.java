package com.obtaren.msms;

import java.io.Externalizable;

/**
 * An object whose fields can be read by name; the object filters test these values. Implementers
 * cross RMI through writeExternal/readExternal and a no-argument constructor.
 */
public interface IMappedFields extends Externalizable {

	/**
	 * Value of the field, or null if the object has no such field.
	 */
	public String getFieldValue(String field);
}
