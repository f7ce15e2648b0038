/*
 * Adds display fields to a cross-system snapshot group object from the CrossSystemSnapGroupData
 * stored under the object's id. These are the snapshot group count, the system IDs, the owning
 * cross-system CG name, the delete priorities and the lock state. Unlike the CG modifier it writes
 * no defaults.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupData;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupsDataCollection;
import com.obtaren.utils.GeneralOperations;

import org.apache.log4j.Logger;

/**
 * Modifier of Cross System Snapshot Groups ConsolidatedObjects to the CSSG view display.
 * 
 **/
public class CrossSystemSnapGroupModifier implements IObjectModifier {
	private static Logger log = Logger.getLogger(CrossSystemSnapGroupModifier.class);

	/**
	 * Must hold data for every object this modifier is given; see modifyObject.
	 */
	private CrossSystemSnapGroupsDataCollection crossSystemSnapGroupDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemSnapGroupDataCollection Cross System SnapGroups data collection.
	 */
	public CrossSystemSnapGroupModifier(CrossSystemSnapGroupsDataCollection crossSystemSnapGroupDataCollection) {
		this.crossSystemSnapGroupDataCollection = crossSystemSnapGroupDataCollection;
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.consolidated.infras.IObjectModifier#modifyObject(com.obtaren.msms.consolidated.infras.ConsolidatedObject)
	 */
	@Override
	public void modifyObject(ConsolidatedObject consolidatedObject) {
		String crossSystemSnapGroupID = consolidatedObject.getFieldValue("id");

		// Used below without a null check, so each object passed in needs an entry under its id in
		// the collection.
		CrossSystemSnapGroupData crossSystemSnapGroupData = 
				crossSystemSnapGroupDataCollection.getCrossSystemSnapGroupData(crossSystemSnapGroupID);
		
		// The total is a long written as a decimal string.
		String SGsCount = Long.toString(crossSystemSnapGroupData.getTotalSnapGroupsCount());
		String crossSystemCGName =  crossSystemSnapGroupData.getCrossSystemCGName();
		
		String systemIDs = GeneralOperations.setToString(crossSystemSnapGroupData.getSystemIDs()); 
		
		// Priorities are gathered across the group's members, so one field can carry several
		// values joined by setToString.
		String deletePriorities = GeneralOperations.setToString(crossSystemSnapGroupData.getDeletePriorities()); 
		// The boolean lock state is shown as "yes" or "no", not "true" or "false".
		String isLocked = (crossSystemSnapGroupData.isLocked()) ? "yes" : "no";
		
	    
	    consolidatedObject.setAdditionalFieldValue("CSSG_SGS_COUNT", SGsCount);
	    consolidatedObject.setAdditionalFieldValue("CSSG_SYSTEM_IDS", systemIDs);
	    consolidatedObject.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", crossSystemCGName);
	    // These two keys are lower-case, unlike the CSSG_ prefixed ones above; consumers must read
	    // them under these exact names.
	    consolidatedObject.setAdditionalFieldValue("delete_priority", deletePriorities);
	    consolidatedObject.setAdditionalFieldValue("locked", isLocked);
	}

	
}
