/*
 * Supplies fixed sample licensing data through ILicenseManager. getLiceningReportData assembles a
 * LicensingReportData from a summary, a license list, monthly history and grouped capacity
 * changes, and keeps the result in res for getRes. The summary and the license list both come from
 * getLicenses. The history is generated from a table of monthly values.
 */
package com.obtaren.msms.trendanalysis.licensing.report;

import com.obtaren.core.common.Constants;
import com.obtaren.msms.license.CapacityChangeData;
import com.obtaren.msms.license.GroupedCapacityChangesData;
import com.obtaren.msms.license.ILicenseManager;
import com.obtaren.msms.license.License;
import com.obtaren.msms.license.LicensingReportData;
import com.obtaren.msms.license.LicensingSummaryData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TestLicenseDataManager implements ILicenseManager {

	private LicensingReportData res;

	/**
	 * Returns the data from the last getLiceningReportData call, or null if it has not been called
	 * yet.
	 */
	public LicensingReportData getRes() {
		return res;
	}

	@Override
	public LicensingReportData getLiceningReportData()
    {
        // This local shadows the field; it is copied into the field only after every part has been
        // set.
        LicensingReportData res = null;
        
        res = new LicensingReportData();
        Date currentDateAndTime = new Date( System.currentTimeMillis() );
        
        res.setSummaryData( getSummary() );
        res.setLicenses( getLicenses(null) );
        res.setLicensesSummaryHistory( getLicensesHistory(currentDateAndTime) );
        res.setGroupedCapacityChangesHistory( groupCapacityChanges() );
        this.res = res;
        return res;
    }
	
	private LicensingSummaryData getSummary() {
		LicensingSummaryData summary = new LicensingSummaryData();
		// Adds a fixed hard-used amount before the license capacities are added.
		summary.addSystemHardUsed(350000);
		// getLicenses returns the same three licenses five times, so each one's capacity is added
		// to the summary five times.
		List<License> licenses = getLicenses(null);
		
		for (License license : licenses) {
			summary.addLicenseCapacity(license);
		}
		
		return summary;
	}
	
	private List<GroupedCapacityChangesData> groupCapacityChanges() {
		List<GroupedCapacityChangesData> list = new ArrayList<GroupedCapacityChangesData>();
    	   // 1st group
        GroupedCapacityChangesData data = new GroupedCapacityChangesData( new Date(114,11,15));
        CapacityChangeData change = new CapacityChangeData(new Date(114,11,15) , null,"A", "aa", Constants.CapacityChangeReason.SYSTEM_ADD,100);
        data.addCapacityChange( change );
        change = new CapacityChangeData(new Date(114,11,15), null, "B", "bb", Constants.CapacityChangeReason.MODULES_ADD,200);
        data.addCapacityChange( change );
        // Adds forty SYSTEM_REMOVE changes of -200, named sys3_0 to sys3_39, to the first group.
        for (int i = 0; i < 40; i++) {
            change = new CapacityChangeData(new Date(114,11,15),null, "C", "sys3_"+i, Constants.CapacityChangeReason.SYSTEM_REMOVE,-200);
            data.addCapacityChange( change );
		}
        list.add( data );
        
        // 2nd group
        data = new GroupedCapacityChangesData( new Date(114,0,15));
        change = new CapacityChangeData(new Date(114,11,15), null, "C", "aa", Constants.CapacityChangeReason.SYSTEM_REMOVE,-100);
        data.addCapacityChange( change );
        change = new CapacityChangeData(new Date(114,11,15), null, "D", "bb", Constants.CapacityChangeReason.MODULES_REMOVE,-200);
        list.add( data );
        
        ArrayList<GroupedCapacityChangesData> bigList = new ArrayList<GroupedCapacityChangesData>();
        for(int i=0; i<2; i++) {
        }
        
        return bigList;
	}
	
	public List<LicensingSummaryData> getLicensesHistory(Date date) {
		
		//just for test
		Calendar calendar = Calendar.getInstance();
		// Only the year and month are overwritten; the day and time stay at "now". The loop then
		// advances the calendar one month per row.
		calendar.set(Calendar.YEAR, 2013);
		calendar.set(Calendar.MONTH, 11);

		// Each row is one month. Column 0 feeds the perpetual license, column 1 the leased-fixed
		// license, and column 3 the hard-used amount.
		long[][] licenseData = { {125, 125, 0, 250} ,
							     {125, 125, 0, 350} ,
							     {125, 125, 0, 270} ,
							     {125, 0, 0, 320} ,
							     {125, 125, 0, 250} ,
							     {125, 125, 0, 200} ,
							     {125, 125, 0, 200} ,
							     {125, 125, 0, 250} ,
							     {250, 100, 0, 300} ,
							     {250, 100, 0, 350} ,
							     {250, 100, 0, 350} ,
							     {250, 250, 0, 250} };
		
		
		List<LicensingSummaryData> licensingDatas = 
				new ArrayList<LicensingSummaryData>();
		
		// Twelve rows give twelve monthly snapshots in order. Row 4, {125, 0, 0, 320}, yields
		// perpetual 125, leased 0 and used 320.
		for (int i = 0; i < licenseData.length; i++) {
			long[] sample = licenseData[i];
			
			// getTime returns a new Date each time, so every snapshot keeps its own month even
			// after the calendar advances.
			LicensingSummaryData summaryData = new LicensingSummaryData(calendar.getTime());
			
			// The last constructor argument carries the capacity taken from the row, the value
			// addLicenseCapacity accumulates.
			License l = new License(Long.valueOf(0), Constants.LicenseType.PERPETUAL.name(), "d", new Date(), new Date(), Long.valueOf(sample[0]));
			summaryData.addLicenseCapacity(l);
			
			l = new License(Long.valueOf(0), Constants.LicenseType.LEASED_FIXED.name(), "d", new Date(), new Date(), Long.valueOf(sample[1]));
			summaryData.addLicenseCapacity(l);
			
			summaryData.addSystemHardUsed(sample[3]);
			
			licensingDatas.add(summaryData);
			
			calendar.add(Calendar.MONTH, 1);
		}
		
		return licensingDatas;
	}

	public List<License> getLicenses(Date date) {
		ArrayList<License> licenses = new ArrayList<License>();
		// Three licenses, one per type: perpetual with 100, leased fixed with 200000 and leased
		// per use with 200000 as the last argument.
		License l1 = new License(Long.valueOf(0), Constants.LicenseType.PERPETUAL.name(),
				"For my SDS-123456789abcdefqwertyui123456789", new Date(), new Date(114, 6, 3), Long.valueOf(100));
		licenses.add(l1);
		 l1 = new License(Long.valueOf(0), Constants.LicenseType.LEASED_FIXED.name(),
				"Budget approved 2014", new Date(), new Date(116, 5, 3), Long.valueOf(200000));
		licenses.add(l1);
		l1 = new License(Long.valueOf(0), Constants.LicenseType.LEASED_PER_USE.name(),
				"per use 123", new Date(), new Date(116, 5, 3), Long.valueOf(200000));
		licenses.add(l1);
		
		// Appending the list five times gives 15 entries that reuse the same three License
		// objects, so a change to one entry shows up in all five of its copies.
		ArrayList<License> manyLicenses = new ArrayList<License>();
		for (int i = 0; i < 5; i++) {
			manyLicenses.addAll(licenses);
		}
		
		return manyLicenses;
	}
}
