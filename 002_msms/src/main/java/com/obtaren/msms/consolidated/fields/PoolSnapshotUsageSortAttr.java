package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

import org.apache.log4j.Logger;

/**
 * this semantic field is the snapshot used value as a percentage of the snapshot_size
 *
 */
public class PoolSnapshotUsageSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

	private static Logger log = Logger.getLogger(PoolSnapshotUsageSortAttr.class);
	
	/**
	 * values that are missing or not numeric are logged and replaced by defaults
	 */
	@Override
	public String computeValue(ConsolidatedObject object) {
		//get the values calculated before
		String snapUsed = object.getFieldValue("used_by_snapshots");
		String snapshotTotal = object.getFieldValue("snapshot_size");
		//parse them to an int
		int used = 0;
		if ( !Util.isEmpty(snapUsed)) {
			try{
				used = Integer.parseInt(snapUsed);				
			}
			 catch(NumberFormatException e){//just in case
				 log.debug("Non-numeric field used_by_snapshots value received "+snapUsed);
			 }
		}
		//if the snapshot size is missing or not numeric use 1
		int total  = 1;
		if ( !Util.isEmpty(snapshotTotal)) {
			try{
				total = Integer.parseInt(snapshotTotal);				
			}
			 catch(NumberFormatException e){//just in case
				 log.debug("Non-numeric field snapshot_size value received "+snapshotTotal);
			 }
		}
		// A zero or negative size yields 0 instead of dividing. Example: 30 used of 120 gives
		// "25.0", and a missing used_by_snapshots counts as 0, giving "0.0".
		float res = total <=0 ? 0 : 100f * used / total;
		return Float.toString(res);
	}

}
