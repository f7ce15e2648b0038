package com.obtaren.msms.trendanalysis.licensing.report.model;

import java.util.Date;

/**
 * One month of capacity changes: its net total and the change of each system.
 */
public class ReportCapacityChangesData {

    public ReportCapacityChangesData(Date month, String name, long totalCapacity, ReportChangesData[] systemData) {

        this.month = month;
        this.name = name;
        this.totalCapacity = totalCapacity;
        this.systemData = systemData;
    }

    /**
     * Leaves month null, so callers must not rely on getMonth for objects built this way.
     */
    public ReportCapacityChangesData(String name, long totalCapacity, ReportChangesData[] systemData) {

        this(null, name, totalCapacity, systemData);
    }

    public Date getMonth() {
        return month;
    }

    /**
     * Represent name of the month formatted as follows
     * MonthBefore > Month
     * For example
     * February > March
     */
    public String getName() {
        return name;
    }

    /**
     * Net change for this month
     */
    public long getTotalCapacity() {
        return totalCapacity;
    }

    /**
     * monthly systems changes
     */
    public ReportChangesData[] getSystemData() {
        return systemData;
    }

    private Date month;
    private String name;
    private long totalCapacity;
    private ReportChangesData[] systemData;
}
