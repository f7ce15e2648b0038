/*
 * Holds one license for the report listing, built by LicenseAPI from a server License with its
 * type already mapped to LICENSE_TYPE.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

import java.util.Date;

/**
 * A single license as listed in the report
 */
public class ReportLicense {
    private LICENSE_TYPE type;
    private String description;
    private Date startDate;
    private Date expirationDate;
    private long capacity;

    public LICENSE_TYPE getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public long getCapacity() {
        return capacity;
    }

    /**
     * The Date arguments are stored and returned as the same objects, so a caller that changes one
     * also changes this license.
     */
    public ReportLicense(LICENSE_TYPE type, String description, Date startDate, Date expirationDate, long capacity) {
        this.type = type;
        this.description = description;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.capacity = capacity;

    }

}
