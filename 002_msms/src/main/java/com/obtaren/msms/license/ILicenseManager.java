/*
 * Supplies the assembled licensing report data through one method.
 */
package com.obtaren.msms.license;

public interface ILicenseManager {
    public LicensingReportData getLiceningReportData();
}
