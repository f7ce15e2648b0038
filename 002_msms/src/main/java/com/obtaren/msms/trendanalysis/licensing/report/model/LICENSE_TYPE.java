/*
 * Enumerates the three license kinds, each carrying a display name read from the license message
 * resource once, when the enum class initializes; getSummaryName wraps that name in a
 * resource-supplied format pattern.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model;

import com.obtaren.msms.trendanalysis.licensing.report.LicenseMessagesResource;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensesStatusPage;

public enum LICENSE_TYPE {
    PERPETUAL(LicenseMessagesResource.getString("LICENSE_TYPE.0")),
    LEASED_FIXED(LicenseMessagesResource.getString("LICENSE_TYPE.1")),
    LEASED_PER_USE(LicenseMessagesResource.getString("LICENSE_TYPE.2"));

    private String name;

    public String getName() {
        return name;
    }

    private LICENSE_TYPE(String name) {
        this.name = name;
    }

    /**
     * Specifiers in the LICENSE_TYPE.FORMAT pattern are filled in order: the display name first,
     * then LicensesStatusPage.CAPACITY.
     */
    public String getSummaryName() {
        return String.format(LicenseMessagesResource.getString("LICENSE_TYPE.FORMAT"), getName(),
                LicensesStatusPage.CAPACITY);
    }

}
