/*
 * Holds the two totals from LicenseAPI.getTotalStatistic: capacity summed over the months in which
 * hard capacity exceeded the licenses, and licensed capacity summed over the months in which the
 * licenses exceeded hard capacity.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

/**
 * Data object holding capacity license statistics
 */
public class LicenseStatistic {
    private long totalCapacityWithoutLicense;
    private long notUtilizedCapacity;

    public LicenseStatistic(long totalCapacityWithoutLicense, long notUtilizedCapacity) {
        this.totalCapacityWithoutLicense = totalCapacityWithoutLicense;
        this.notUtilizedCapacity = notUtilizedCapacity;
    }

    public long getTotalCapacityWithoutLicense() {
        return totalCapacityWithoutLicense;
    }

    public long getNotUtilizedCapacity() {
        return notUtilizedCapacity;
    }

}
