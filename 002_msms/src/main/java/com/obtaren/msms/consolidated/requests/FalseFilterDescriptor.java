/*
 * Supplies the shared FalseFilter instance as the object filter of a descriptor that carries no
 * fields. With no state to compare, equality and hashing depend on the class alone.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.fetcher.FalseFilter;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

/**
 * Describes a filter that no object passes. Used to hide rows (systems, dummy sets) that should
 * show only through their children.
 */
public class FalseFilterDescriptor implements IFilterDescriptor {

	private static final long serialVersionUID = 6815020218862525316L;

	@Override
	public IObjectFilter getObjectFilter() {
		return FalseFilter.instance();
	}

	@Override
	public String toString() {
		return "FALSE";
	}

	/**
	 * Holds no state, so all instances are equal.
	 */
	@Override
	public int hashCode() {
		return 1;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares exact classes, so a subclass instance never equals this one, which keeps equals
		// consistent with the constant hash.
		return obj != null && getClass() == obj.getClass();
	}
}
