package com.obtaren.msms.trendanalysis.licensing.report.model;

import com.obtaren.core.common.Constants;

/**
 * A single system capacity change within a month
 */
public class ReportChangesData {
    private String name;
    private long capacity;
    private Constants.CapacityChangeReason type;

    /**
     * System name up to the first ':'
     */
    public String getName() {
        // "sys1:abc" gives "sys1", a name without ':' is returned whole, and a name of only colons
        // splits to an empty array and throws.
        return name.split(":")[0];
    }

    public long getCapacity() {
        return capacity;
    }

    public Constants.CapacityChangeReason getType() {
        return type;
    }

    public ReportChangesData(String name, long capacity, Constants.CapacityChangeReason type) {
        this.name = name;
        this.capacity = capacity;
        this.type = type;

    }

}
