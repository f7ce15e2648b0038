/*
 * Computes a sort key equal to the usage ratio, used divided by max, from two named fields parsed
 * as doubles.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

public class DomainUsageSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

    private String usedAtt;
    private String maxAtt;

    /**
     * The argument order is (max, used), the same as DomainFreeObjectSortAttr.
     */
    public DomainUsageSortAttr(String maxAtt, String usedAtt) {
	this.usedAtt = usedAtt;
	this.maxAtt = maxAtt;
    }

    @Override
    public String computeValue(ConsolidatedObject object) {
	if (object != null && usedAtt != null && maxAtt != null) {
	    String used = object.getFieldValue(usedAtt);
	    String max = object.getFieldValue(maxAtt);
	    // Either value missing yields null; non-numeric text makes parseDouble throw
	    // NumberFormatException.
	    if (used != null && max != null) {
		double usedVal = Double.parseDouble(used);
		double maxVal = Double.parseDouble(max);
		// Example: used "25" and max "100" give "0.25"; a max of zero is reported as fully used,
		// "1.0", instead of being divided by.
		if (maxVal != 0) {
		    return Double.toString(usedVal / maxVal);
		}
		return Double.toString(1.0);
	    }
	}
	return null;
    }

}
