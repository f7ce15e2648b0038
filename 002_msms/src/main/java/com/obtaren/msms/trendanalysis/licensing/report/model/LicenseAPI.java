/*
 * Adapts the server's licensing report data into the model objects the licensing report is built
 * from. The constructor fetches one LicensingReportData from the license manager and keeps it.
 * Each public method reads one view of that object (summary history, current summary, licenses or
 * grouped capacity changes) and maps each element through an overloaded private convert.
 * getLicenseData and getTotalStatistic both walk the summary history: the first returns per-month
 * rows, and the second folds them into two totals. Nothing is cached, so every call reads the
 * stored data object again.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

import com.obtaren.core.common.Constants;
import com.obtaren.msms.license.CapacityChangeData;
import com.obtaren.msms.license.GroupedCapacityChangesData;
import com.obtaren.msms.license.ILicenseManager;
import com.obtaren.msms.license.License;
import com.obtaren.msms.license.LicensingReportData;
import com.obtaren.msms.license.LicensingSummaryData;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseReportGenerator;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseAPI {

    public LicenseAPI(ILicenseManager dataManager) {
        // The report data is fetched only here, so every later call works on whatever this one
        // object returns at call time.
        this.serverData = dataManager.getLiceningReportData();
    }

    /**
     * Pulls data from LicensingReportData API returns list of Report Data
     * Objects
     */
    public List<ReportLicenseData> getLicenseData() {
        List<LicensingSummaryData> licensesHistory = serverData.getLicensesSummaryHistory();

        // The output keeps the history's order, with one row per entry, and an empty history gives
        // an empty list.
        List<ReportLicenseData> rldl = new ArrayList<ReportLicenseData>();
        for (LicensingSummaryData licenseData : licensesHistory) {
            ReportLicenseData rld = convert(licenseData);
            rldl.add(rld);
        }
        return rldl;
    }

    /**
     * Pulls data from LicensingReportData returns LicenseSummary object
     */
    public LicenseSummary getLicensesSummary() {
        LicensingSummaryData summary = serverData.getSummaryData();

        // Only the perpetual and leased-fixed totals go into the map, so leased-per-use capacity
        // has no entry among LicenseSummary's per-type values.
        Map<LICENSE_TYPE, Long> totalPerLicense = new HashMap<LICENSE_TYPE, Long>();
        long usedCapacity = summary.getHardUsed();
        long freeCapacity = summary.getFree();
        long totalLicensedCapacity = summary.getTotal();
        totalPerLicense.put(LICENSE_TYPE.PERPETUAL, summary.getPerpetual());
        totalPerLicense.put(LICENSE_TYPE.LEASED_FIXED, summary.getLeasedFixed());
        return new LicenseSummary(usedCapacity, freeCapacity, totalLicensedCapacity, totalPerLicense);
    }

    /**
     * For each month: if the licenses don't cover the capacity of the
     * system, the difference is added to the capacity without license. If the
     * licenses exceed the capacity of the system, the difference is added to
     * the not utilized capacity.
     */
    public LicenseStatistic getTotalStatistic() {
        List<LicensingSummaryData> data = serverData.getLicensesSummaryHistory();

        long notUtilizedCapacity = 0;
        long totalCapacityWithoutLicense = 0;
        // Each month is judged on its own, so a surplus in one month never offsets a shortfall in
        // another.
        for (LicensingSummaryData licenseData : data) {
            ReportLicenseData reportData = convert(licenseData);
            long sumOfLicencesPerMonth = reportData.getSumOfLicences();
            long hardCapacityGB = reportData.getHardCapacityGB();
            // Worked example: hard capacity 120 against licenses of 100 gives diff 20, which is
            // added to capacity without license. Hard capacity 80 against 100 gives diff -20, and
            // 20 is added to not-utilized capacity. Equal values add 0.
            long diff = hardCapacityGB - sumOfLicencesPerMonth;
            if (diff > 0) {
                totalCapacityWithoutLicense += diff;
            } else {
                // Subtracting a non-positive diff adds its magnitude, so both totals only grow
                // from zero.
                notUtilizedCapacity -= diff;
            }
        }
        return new LicenseStatistic(totalCapacityWithoutLicense, notUtilizedCapacity);
    }

    /**
     * returns list of all the licenses found in LicensingReportData
     */
    public List<ReportLicense> getAllLicenses() {
        List<License> lic = serverData.getLicenses();
        List<ReportLicense> res = new ArrayList<>();
        for (License license : lic) {
            res.add(convert(license));
        }
        return res;
    }

    /**
     * returns an array of all the capacity changes, skipping months without
     * changes.
     */
    public ReportCapacityChangesData[] getAllChanges() {

        List<GroupedCapacityChangesData> ch = serverData.getGroupedCapacityChangesHistory();
        List<ReportCapacityChangesData> reportData = new ArrayList<>();
        for (GroupedCapacityChangesData groupedCapacityChangesData : ch) {
            // Months with an empty change list are dropped, so the array can be shorter than the
            // history and need not hold consecutive months.
            if (groupedCapacityChangesData.getCapacityChanges().isEmpty())
                continue;
            ReportCapacityChangesData rcd = convert(groupedCapacityChangesData);
            reportData.add(rcd);
        }
        return reportData.toArray(new ReportCapacityChangesData[0]);
    }

    private ReportCapacityChangesData convert(GroupedCapacityChangesData groupedCapacityChangesData) {
        // The month's total is the server's own monthly figure, not a sum of the per-system
        // changes collected below.
        long totalCapacity = groupedCapacityChangesData.getMonthlyCapacityChange();
        Date month = groupedCapacityChangesData.getMonth();
        List<CapacityChangeData> ccd = groupedCapacityChangesData.getCapacityChanges();
        List<ReportChangesData> list = new ArrayList<>();
        for (CapacityChangeData capacityChangeData : ccd) {
            long capacity = capacityChangeData.getCapacityChange();
            String name = capacityChangeData.getSystemName();
            Constants.CapacityChangeReason reason = capacityChangeData.getCapacityChangeReason();
            // The full system name is stored here; ReportChangesData cuts it at the first ':' only
            // when it is read.
            ReportChangesData rsd = new ReportChangesData(name, capacity, reason);
            list.add(rsd);

        }

        // The display name pairs the previous month with this one through createDateName.
        return new ReportCapacityChangesData(groupedCapacityChangesData.getMonth(), createDateName(month),
                totalCapacity, list.toArray(new ReportChangesData[0]));
    }

    private ReportLicenseData convert(LicensingSummaryData licenseData) {
        // Argument order matters: the perpetual, leased-fixed and leased-per-use totals fill the
        // perpetual, lease and utility fields, and hard-used capacity fills hardCapacityGB.
        return new ReportLicenseData(licenseData.getPerpetual(), licenseData.getLeasedFixed(),
                licenseData.getLeasedPerUse(), licenseData.getHardUsed(), licenseData.getMonth());

    }

    private ReportLicense convert(License license) {
        Constants.LicenseType lictype = license.getType();
        LICENSE_TYPE type = convert(lictype);
        return new ReportLicense(type, license.getDescription(), license.getStartDate(), license.getExpirationDate(),
                license.getCapacity());
    }

    /**
     * Converts Constants.LicenseType to LICENSE_TYPE
     * 
     * @param lictype
     */
    private LICENSE_TYPE convert(Constants.LicenseType lictype) {
        // Each named constant maps to the LICENSE_TYPE of the same name. Any other constant falls
        // through to the final return, and a null type makes the switch throw
        // NullPointerException.
        switch (lictype) {
        case PERPETUAL:
            return LICENSE_TYPE.PERPETUAL;
        case LEASED_FIXED:
            return LICENSE_TYPE.LEASED_FIXED;
        case LEASED_PER_USE:
            return LICENSE_TYPE.LEASED_PER_USE;
        }
        return LICENSE_TYPE.LEASED_PER_USE;
    }

    /**
     * Assigned once in the constructor and read by every public method.
     */
    private LicensingReportData serverData;

    /**
     * Returns string formatted using template: "%s > %s" where substrings will
     * be month before
     * month param and the month param
     * 
     */
    private String createDateName(Date date) {

        // The earlier month is formatted with LicenseReportGenerator.dateMonthFormat and the later
        // one with LicensePage.monthYearDateFormat, so the two halves can follow different
        // patterns.
        SimpleDateFormat format = LicenseReportGenerator.dateMonthFormat;

        String toMonth = LicensePage.monthYearDateFormat.format(date);

        // The Calendar uses the default time zone and locale. Calendar.add clamps a day past the
        // end of the earlier month to that month's last day, and it moves January back to December
        // of the previous year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -1);

        String fromMonth = format.format(cal.getTime());
        return String.format("%s > %s", fromMonth, toMonth);

    }
}
