/*
 * Returns "true" when the soft_size and hard_size field strings are equal and "false" otherwise.
 * The raw strings are compared, so "10" and "10.0" count as different.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

/**
 * the type of a pool is either regular or thin
 *
 */
public class PoolTypeSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

	@Override
	public String computeValue(ConsolidatedObject object) {
		String softSize = object.getFieldValue("soft_size");
		String size = object.getFieldValue("hard_size");
		boolean regularType = softSize.equals(size);
		return Boolean.toString(regularType);
	}
}
