/*
 * Passes an object when its value for the configured field is in the given set. A missing (null)
 * value fails without consulting the set.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

import java.util.Set;

public class ObjectInListFilter implements IObjectFilter {
	private Set<String> listOfObjects;
	private String fieldOfList;

	public ObjectInListFilter(Set<String> objects, String fieldInObjects) {
		this.listOfObjects = objects;
		this.fieldOfList = fieldInObjects;
	}

	@Override
	public boolean isPassedFilter(IMappedFields object) {
		String value = object.getFieldValue(this.fieldOfList);

		return (value == null) ? false : this.listOfObjects.contains(value);
	}

}
