/*
 * Holds the current capacity summary built by LicenseAPI.getLicensesSummary: used, free and total
 * licensed capacity, plus a map of totals per license type. getData returns these values
 * unconverted, and getMaxValue returns the largest of them after unit conversion. Both methods
 * walk the same values in the same order.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This object holds a summary of licenses in the managed system. Finding the
 * max value of any of the
 * licenses and holding detailed information.
 */
public class LicenseSummary {

    /**
     * The long arguments are boxed into the Long fields below, and the map is stored as given, so
     * later changes to it show through here.
     */
    public LicenseSummary(long usedCapacity, long freeCapacity, Long totalLicensedCapacity,
            Map<LICENSE_TYPE, Long> totalPerLicense) {

        this.usedCapacity = usedCapacity;
        this.freeCapacity = freeCapacity;
        this.totalLicensedCapacity = totalLicensedCapacity;
        this.totalPerLicense = totalPerLicense;
    }

    public Map<LICENSE_TYPE, Long> getTotalPerLicense() {
        return totalPerLicense;
    }

    public long getUsedCapacity() {
        return usedCapacity;
    }

    public long getFreeCapacity() {
        return freeCapacity;
    }

    public Long getTotalLicensedCapacity() {
        return totalLicensedCapacity;
    }

    private Long usedCapacity;
    private Long freeCapacity;
    private Long totalLicensedCapacity;
    private Map<LICENSE_TYPE, Long> totalPerLicense;

    public float getMaxValue(LicensePage.UnitManager unitManager) {
        float max = Math.max(unitManager.getValue(usedCapacity), unitManager.getValue(totalLicensedCapacity));
        // Free capacity is compared by its magnitude, so a free figure of -30 counts as 30.
        max = Math.max(max, unitManager.getValue(Math.abs(freeCapacity)));
        // Per-type values follow the map's iteration order. For a HashMap that order is
        // unspecified, but getData sees the same order as long as the map is unchanged.
        for (LICENSE_TYPE type : totalPerLicense.keySet()) {
            max = Math.max(max, unitManager.getValue(totalPerLicense.get(type)));
        }

        return max;
    }

    /**
     * Returns used capacity, total licensed capacity and the magnitude of free capacity, then each
     * per-type value.
     */
    public List<Long> getData() {
        List<Long> list = new ArrayList<>();
        list.add(usedCapacity);
        list.add(totalLicensedCapacity);
        list.add(Math.abs(freeCapacity));
        for (LICENSE_TYPE type : totalPerLicense.keySet()) {
            list.add(totalPerLicense.get(type));
        }

        return list;
    }
}
