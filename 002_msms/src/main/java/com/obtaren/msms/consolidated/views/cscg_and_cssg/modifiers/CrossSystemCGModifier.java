/*
 * Adds display fields to a cross-system consistency group object from the CrossSystemCGData that
 * the collection holds for the object's id. These are two counts, the system IDs and names, and
 * three lists of systems that were left out for different reasons. If the collection has no data
 * for that id, all six fields are still written, with "0" for the counts and empty strings for the
 * lists. Every object passed in therefore leaves with the same set of keys.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGData;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;
import com.obtaren.utils.GeneralOperations;

import org.apache.log4j.Logger;

/**
 * Modifier of Cross System Consistency Groups ConsolidatedObjects to the CSCG view display.
 * 
 **/
public class CrossSystemCGModifier implements IObjectModifier {
	private static Logger log = Logger.getLogger(CrossSystemCGModifier.class);

	/**
	 * Looked up by id on every modifyObject call; must not be null.
	 */
	private CrossSystemCGsDataCollection crossSystemCGsDataCollection = null;
		
	/**
	 * Ctor.
	 * 
	 * @param crossSystemCGsDataCollection Cross System CGs data collection.
	 */
	public CrossSystemCGModifier(CrossSystemCGsDataCollection crossSystemCGsDataCollection) {
		this.crossSystemCGsDataCollection = crossSystemCGsDataCollection;
	}

	
	/* (non-Javadoc)
	 * @see com.obtaren.msms.consolidated.infras.IObjectModifier#modifyObject(com.obtaren.msms.consolidated.infras.ConsolidatedObject)
	 */
	@Override
	public void modifyObject(ConsolidatedObject consolidatedObject) {
		
		// The cross-system CG's own id is the key into the collection.
		String  cscgID = consolidatedObject.getFieldValue("id");
		
		//get the CscgData object
		CrossSystemCGData crossSystemCGData = crossSystemCGsDataCollection.getCrossSystemCGData(cscgID);
		
		// Defaults kept when no data is found, so the counts read as zero rather than being
		// absent.
		String totalCGsCount = "0";
		String privilegedCGsCount = "0";
		String systemsNotMonitoredByGUI = "";
		String systemsIDsAndNames = "";
		String systemsNotSelectedByGUI = "";
		String systemsNotInMsmsPersistentIDs = "";
		
		if (crossSystemCGData != null) {
		
			// Both counts are held as longs and written as decimal strings, e.g. 4 becomes "4".
			totalCGsCount = Long.toString(crossSystemCGData.getTotalCGsCount());
			privilegedCGsCount = Long.toString(crossSystemCGData.getPriviligedCGsCount());
			// The system-ID-to-name map and the three system sets are turned into single strings
			// by GeneralOperations, so each fits one additional field.
			systemsIDsAndNames =  GeneralOperations.treeMapToString(crossSystemCGData.getSystemNamesByIDs());
			systemsNotInMsmsPersistentIDs = GeneralOperations.setToString(crossSystemCGData.getMissingInMsmsSystemsPersistentIDs());
			systemsNotSelectedByGUI = GeneralOperations.setToString(crossSystemCGData.getSystemsNotSelectedByGUI());
			systemsNotMonitoredByGUI = GeneralOperations.setToString(crossSystemCGData.getSystemsNotMonitoredByGUI());
		}
		
		consolidatedObject.setAdditionalFieldValue("CSCG_CGS_COUNT", totalCGsCount);
		consolidatedObject.setAdditionalFieldValue("CSCG_PRIVILEGED_CGS_COUNT", privilegedCGsCount);
	    consolidatedObject.setAdditionalFieldValue("CSCG_SYSTEM_IDS", systemsIDsAndNames);
	    consolidatedObject.setAdditionalFieldValue("CSCG_MISSING_SYSTEMS_PERSISTENT_IDS", systemsNotInMsmsPersistentIDs);
	    // Mapping to keep when changing keys: the not-monitored set is written under
	    // CSCG_NOT_PRIVILEGED_SYSTEMS and the not-selected set under
	    // CSCG_NOT_IN_REQUEST_SYSTEMS_IDS.
	    consolidatedObject.setAdditionalFieldValue("CSCG_NOT_PRIVILEGED_SYSTEMS", systemsNotMonitoredByGUI);
	    consolidatedObject.setAdditionalFieldValue("CSCG_NOT_IN_REQUEST_SYSTEMS_IDS", systemsNotSelectedByGUI);
	}
	
}
