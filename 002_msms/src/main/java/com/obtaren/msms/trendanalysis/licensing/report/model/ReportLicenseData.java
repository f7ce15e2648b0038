/*
 * Holds one month's licensed capacity for each license kind next to the system's hard capacity,
 * and LicenseAPI builds one from each summary-history entry. getSumOfLicences totals the three
 * license amounts, and getMaxValue and getBalance compare that total with hard capacity.
 * LicenseAPI.getTotalStatistic uses the same difference to build its totals. The setters let
 * values change after construction, and the derived values are recomputed on every call.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

import java.util.Date;

/**
 * Monthly license and capacity data used for generating the report.
 */
public class ReportLicenseData {
    /**
     * Filled from the server's perpetual, leased-fixed and leased-per-use totals, in field order.
     */
    private long perpetualLicenseGB;
    private long leaseLicenseGB;
    private long utilityLicenseGB;
    private long hardCapacityGB;
    private Date month;

    /**
     * Capacities are represented as gbytes units
     */
    public ReportLicenseData(long perpetualLicenseGB, long leaseLicenseGB, long utilityLicenseGB, long hardCapacityGB,
            Date month) {
        this.perpetualLicenseGB = perpetualLicenseGB;
        this.leaseLicenseGB = leaseLicenseGB;
        this.utilityLicenseGB = utilityLicenseGB;
        this.hardCapacityGB = hardCapacityGB;
        this.month = month;
    }

    public long getPerpetualLicenseGB() {
        return perpetualLicenseGB;
    }

    public void setPerpetualLicenseGB(long perpetualLicenseGB) {
        this.perpetualLicenseGB = perpetualLicenseGB;
    }

    public long getLeaseLicenseGB() {
        return leaseLicenseGB;
    }

    public void setLeaseLicenseGB(long leaseLicenseGB) {
        this.leaseLicenseGB = leaseLicenseGB;
    }

    public long getUtilityLicenseGB() {
        return utilityLicenseGB;
    }

    public void setUtilityLicenseGB(long utilityLicenseGB) {
        this.utilityLicenseGB = utilityLicenseGB;
    }

    public long getHardCapacityGB() {
        return hardCapacityGB;
    }

    public void setHardCapacityGB(long hardCapacityGB) {
        this.hardCapacityGB = hardCapacityGB;
    }

    public Date getMonth() {
        return month;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    @Override
    public String toString() {
        return "LicenseModel [perpetualLicenseGB=" + perpetualLicenseGB + ", leaseLicenseGB=" + leaseLicenseGB
                + ", utilityLicenseGB=" + utilityLicenseGB + ", hardCapacityGB=" + hardCapacityGB + ", month=" + month
                + "]";
    }

    /**
     * The larger of hard capacity and the license total: for example, 120 hard against 100
     * licensed gives 120.
     */
    public long getMaxValue() {
        return Math.max(hardCapacityGB, getSumOfLicences());
    }

    public long getSumOfLicences() {
        // The three license amounts are added as they are, with leased-per-use included even
        // though LicenseSummary leaves it out.
        return perpetualLicenseGB + leaseLicenseGB + utilityLicenseGB;
    }

    /**
     * Gives only the sign of the gap: 1 when hard capacity exceeds the licenses, -1 when the
     * licenses exceed it, and 0 when they are equal.
     */
    public long getBalance() {
        return Long.compare(getHardCapacityGB(), getSumOfLicences());

    }

}
