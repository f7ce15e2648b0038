/*
 * Holds an ordered list of field maps, one per object of a reply. Maps are added with add and read
 * through getValue or iteration.
 */
package com.obtaren.core.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of objects, each a map of its field values; getValue() returns that list.
 */
public class MsmsCollectionValue implements IMsmsParameterValue, Iterable<Map<String, IMsmsParameterValue>> {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, IMsmsParameterValue>> values = new ArrayList<Map<String, IMsmsParameterValue>>();

	public MsmsCollectionValue() {
	}

	public void add(Map<String, IMsmsParameterValue> value) {
		values.add(value);
	}

	@Override
	public Object getValue() {
		// Returns the internal list itself, not a copy, so changes made through it change this
		// value.
		return values;
	}

	@Override
	public Iterator<Map<String, IMsmsParameterValue>> iterator() {
		return values.iterator();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
