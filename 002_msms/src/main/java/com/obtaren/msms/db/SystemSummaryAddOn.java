/*
 * Reconciles the stored system-summary rows of one sub-type against freshly computed data. A
 * subclass is built with a records handler and a sub-type string. getPrevSubTypeSummary reads
 * every SYSTEMS_SUMMARY element whose object id starts with that sub-type followed by "~".
 * dropOldSummaryRows then removes each stored entry whose id, with that prefix cut off, is not a
 * key of the new data. Each removal relies on the subclass's getMachineNameFromKey to turn the
 * remaining key into a machine name.
 */
package com.obtaren.msms.db;

import com.obtaren.msms.ParsingUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SystemSummaryAddOn {
	
	protected final static String SEP = "~";
	
	protected final static String NAME_DELIM = SEP;

	private final String SUB_TYPE;
	
	protected DBUtils.IRecordsHandler recordsHandler;
	
	public SystemSummaryAddOn( DBUtils.IRecordsHandler recordsHandler, String subtype ){
		SUB_TYPE = subtype;
		this.recordsHandler = recordsHandler;
	}
	
	protected Map<String, Map<String, String>> getPrevSubTypeSummary() throws DbException{
		// The separator is appended so that sub-type "a" matches "a~x" but not "ab~x".
		final String SUB_Type_ID = SUB_TYPE + SEP;
		
		Map<String, Map<String, String>> summary = DBUtils.filter( 
				recordsHandler.getElements(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName()),
				new DBUtils.Predicate() {
					
					@Override
					public boolean test( String oId, Map<String, String> values ) {
						return oId.startsWith(SUB_Type_ID);
					}
		} );
		
		return summary;
	}
	
	protected String machineId_part( String key ) {
		// split reads the handler's separator as a regular expression and keeps only the text
		// before its first match; a key without the separator comes back whole.
		return key.split(recordsHandler.getRowKeySeparator())[0];
	}
	
	protected void dropOldSummaryRows( Map<String, Map<String, String>> previousSummary,
										Map<String, Map<String, String>> newData ) throws DbException{
		Set<String> keys = new HashSet<String>();
		
		//add all oIds of previous summary
		for( String key : previousSummary.keySet() ){
			/* remove
			 * the common prefix: 
			 * all the characters before the first tilda inclusive
			 */
			String tillFirstTildaInclusiveRegEx = "[^" + NAME_DELIM + "]*" + NAME_DELIM;
			
			// Only the text up to and including the first "~" is cut, so "disks~m1~x" becomes
			// "m1~x", which can then be compared with the keys of newData.
			keys.add(key.replaceFirst( tillFirstTildaInclusiveRegEx, "" ));
		}
		
		//remove all oIds of current summary
		for( String key : newData.keySet() ){
			keys.remove(key);
		}
		
		//remove remaining entries
		for( String key : keys ){
			
			String machineName = getMachineNameFromKey(key);
			
			// An empty machine name gives an empty row key without calling createRowKey.
			String rowKey = machineName.isEmpty() ? "" : recordsHandler.createRowKey(machineName);
			
			recordsHandler.removeElement(null, machineName,
										DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(),
										ParsingUtils.getSystemSummaryEntryName(key, SUB_TYPE),
										rowKey, null, System.currentTimeMillis() );
		}
	} 

	protected abstract String getMachineNameFromKey( String key );
}
