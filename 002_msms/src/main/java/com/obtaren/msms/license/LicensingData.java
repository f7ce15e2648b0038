/*
 * Serializable container that bundles a licensing summary with lists of capacity changes, licenses
 * and call-home records. Each part is set and read through plain accessors.
 */
package com.obtaren.msms.license;

import java.io.Serializable;
import java.util.List;

public class LicensingData implements Serializable{
	private static final long serialVersionUID = -6376757428438688719L;
	
	/**
	 * All four fields start as null and stay null until the matching setter runs, so readers must
	 * handle a missing summary or list.
	 */
	private LicensingSummaryData summaryData = null;
	private List<CapacityChangeData> capacityChangesDataList = null;
	private List<License> licensesDataList = null;
	private List<LicensingCallHomeData> licensingCallHomeDataList = null;
	
	public LicensingData() 
	{

	}

	public LicensingSummaryData getSummaryData() {
		return summaryData;
	}

	public void setSummaryData(LicensingSummaryData summaryData) {
		this.summaryData = summaryData;
	}

	public List<CapacityChangeData> getCapacityChangesDataList() {
		return capacityChangesDataList;
	}

	/**
	 * Each setter stores the caller's list reference, so later changes to that list show through
	 * the getter.
	 */
	public void setCapacityChangesDataList(
			List<CapacityChangeData> capacityChangesDataList) {
		this.capacityChangesDataList = capacityChangesDataList;
	}

	public List<License> getLicensesDataList() {
		return licensesDataList;
	}

	public void setLicensesDataList(List<License> licensesDataList) {
		this.licensesDataList = licensesDataList;
	}

    /**
     * The call-home accessors read and write licensingCallHomeDataList under a shorter name.
     */
    public List<LicensingCallHomeData> getCallHomeDataList() {
        return licensingCallHomeDataList;
    }

    public void setCallHomeDataList(List<LicensingCallHomeData> licensingCallHomeDataList) {
        this.licensingCallHomeDataList = licensingCallHomeDataList;
    }
}
