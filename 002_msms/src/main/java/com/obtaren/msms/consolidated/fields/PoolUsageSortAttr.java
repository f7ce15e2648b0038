/*
 * Derives a pool's usage percentage as a string sort value from its used_by_volumes and hard_size
 * fields. Each is parsed as an int, and a debug message is logged when one is not numeric.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

import org.apache.log4j.Logger;

public class PoolUsageSortAttr implements ComputedSortAttModifier.IComputedSortAtt {
    private static Logger log = Logger.getLogger(PoolUsageSortAttr.class);

    @Override
    public String computeValue(ConsolidatedObject object) {
        String volUsed = object.getFieldValue("used_by_volumes");
        String size = object.getFieldValue("hard_size");

        // An empty or non-numeric used_by_volumes count leaves used at 0.
        int used = 0;
        if (!Util.isEmpty(volUsed)) {
            try {
                used = Integer.parseInt(volUsed);
            } catch (NumberFormatException e) {
                log.debug("Non-numeric field used_by_volumes value received "+volUsed);
            }
        }
        int sizeVal = 1;
        if (!Util.isEmpty(size)) {
            try {
                sizeVal = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                log.debug("Non-numeric field hard_size value received "+size);
            }
        }

        // A size of zero or below yields 0 instead of dividing. For example, used 50 and size 200
        // give "25.0", and the float keeps fractions, so 1 of 8 gives "12.5".
        float res = sizeVal <=0 ? 0 : used*100f / sizeVal;
        return Float.toString(res);
    }
}
