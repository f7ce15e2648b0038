/*
 * Computes a sort key equal to the free amount, max minus used, with both read as integers from
 * two named fields.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

public class DomainFreeObjectSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

	private String usedAtt;
	private String maxAtt;

	/**
	 * The argument order is (max, used), the same as DomainUsageSortAttr.
	 */
	public DomainFreeObjectSortAttr(String maxAtt, String usedAtt) {
		this.usedAtt = usedAtt;
		this.maxAtt = maxAtt;
	}

	@Override
	public String computeValue(ConsolidatedObject object) {
		// A null object, attribute name or field value gives null; text that is not an integer
		// makes parseInt throw NumberFormatException.
		if (object != null && usedAtt != null && maxAtt != null) {
			String used = object.getFieldValue(usedAtt);
			String max = object.getFieldValue(maxAtt);
			if (used != null && max != null) {
				int usedVal = Integer.parseInt(used);
				int maxVal = Integer.parseInt(max);
				// Example: max "100" and used "30" give "70"; used above max gives a negative
				// value.
				return Integer.toString(maxVal-usedVal);
			}
		}
		return null;
	}

}
