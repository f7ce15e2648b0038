/*
 * Pairs a field name with a direction for one sort level and offers no setters after construction.
 * It is Serializable so it can be stored with the requests that hold it. Equality and hash cover
 * field name, direction and null placement, so two levels on the same field with opposite
 * directions differ.
 */
package com.obtaren.msms.consolidated.requests;

import java.io.Serializable;

/**
 * Describes one sort level of a view: the field to sort by and its direction. A request keeps a
 * list of these per object type; the first descriptor is the primary sort.
 */
public class SortDescriptor implements Serializable {

	private static final long serialVersionUID = -4180227406383329457L;

	private String fieldName;
	private boolean ascending;
	/**
	 * Missing values count as the greatest value: last in an ascending sort, first in a descending
	 * one (the comparator flips the null placement together with the direction).
	 */
	private boolean nullsFirst = false;

	public SortDescriptor(String fieldName, boolean ascending) {
		this.fieldName = fieldName;
		this.ascending = ascending;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isNullsFirst() {
		return nullsFirst;
	}

	@Override
	public String toString() {
		return "SortDescriptor (field: " + fieldName + ", ascending: " + ascending + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; for example, a
		// null field name, ascending true and nullsFirst false give 31*1+1231=1262, then
		// 31*1262+0=39122, then 31*39122+1237=1214019.
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
		result = prime * result + (nullsFirst ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SortDescriptor other = (SortDescriptor) obj;
		if (ascending != other.ascending)
			return false;
		// A null field name equals only another null field name, matching the 0 it adds to the
		// hash.
		if (fieldName == null) {
			if (other.fieldName != null)
				return false;
		} else if (!fieldName.equals(other.fieldName))
			return false;
		if (nullsFirst != other.nullsFirst)
			return false;
		return true;
	}
}
