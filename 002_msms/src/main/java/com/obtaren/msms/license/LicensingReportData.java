/*
 * Holds what a licensing report needs: the licenses, a history of summaries, a history of capacity
 * changes grouped by month, and a current summary. It is a plain holder filled through setters,
 * with no logic of its own.
 */
package com.obtaren.msms.license;

import java.util.List;

public class LicensingReportData {
    /**
     * Every field is null until its setter runs.
     */
    private List<License> licenses;
    private List<LicensingSummaryData> licensesSummaryHistory;
    private List<GroupedCapacityChangesData> groupedCapacityChangesHistory;
    private LicensingSummaryData summaryData = null;

    public List<License> getLicenses() {
        return licenses;
    }
    /**
     * The setters keep the list passed in, not a copy.
     */
    public void setLicenses(List<License> licenses) {
        this.licenses = licenses;
    }
    public List<LicensingSummaryData> getLicensesSummaryHistory() {
        return licensesSummaryHistory;
    }
    public void setLicensesSummaryHistory(
            List<LicensingSummaryData> licensesSummaryHistory) {
        this.licensesSummaryHistory = licensesSummaryHistory;
    }
    public List<GroupedCapacityChangesData> getGroupedCapacityChangesHistory() {
        return groupedCapacityChangesHistory;
    }
    public void setGroupedCapacityChangesHistory(
            List<GroupedCapacityChangesData> groupedCapacityChangesHistory) {
        this.groupedCapacityChangesHistory = groupedCapacityChangesHistory;
    }
	public LicensingSummaryData getSummaryData() {
		return summaryData;
	}
	public void setSummaryData(LicensingSummaryData summaryData) {
		this.summaryData = summaryData;
	}
}
