package com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;

import org.apache.log4j.Logger;

/**
 * Modifier of Consistency Groups ConsolidatedObjects to the CSCG view display. The additional fields 
 * to add to the ConsolidatedObject are Cross System Consistency Group needed information. 
 * 
 **/
public class CscgCGsModifier implements IObjectModifier {
	private static Logger log = Logger.getLogger(CscgCGsModifier.class);

	private CrossSystemCGsDataCollection crossSystemCGsDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param systemId system ID.
	 * @param dbAccessor DB fetcher.
	 * @param crossSystemCGsDataCollection Cross System CGs data collection.
	 */
	public CscgCGsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccessor, CrossSystemCGsDataCollection crossSystemCGsDataCollection) {
		this.crossSystemCGsDataCollection = crossSystemCGsDataCollection;
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.consolidated.infras.IObjectModifier#modifyObject(com.obtaren.msms.consolidated.infras.ConsolidatedObject)
	 */
	@Override
	public void modifyObject(ConsolidatedObject consolidatedObject) {
		String cgID = consolidatedObject.getFieldValue("id");
		String systemID = consolidatedObject.getSystemId();
		
		// This is the same (cgID, systemID) lookup as in CscgCGsFetcher, so a CG resolves to the
		// same cross system CG in both.
		String crossSystemCGID = crossSystemCGsDataCollection.getCrossSystemCGID(cgID, systemID);

		// A member CG is placed under its cross system CG by using the CSCG ID as its parent ID.
		// Only members get cscg_id and the CSCG name.
		if (crossSystemCGID != null) {
			String crossSystemCGName = crossSystemCGsDataCollection.getCrossSystemCGName(crossSystemCGID);
			
			consolidatedObject.setAdditionalFieldValue("cscg_id", crossSystemCGID);
			//put the crossSystemCG id as its parent id
			consolidatedObject.setAdditionalFieldValue("CSCG_CGS_PARENT_ID_ATTR", crossSystemCGID);
			// The CSCG name is stored under CSSG_CSCG_NAME_ATTR, the same key the snapshot group
			// modifiers use for it.
			consolidatedObject.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", crossSystemCGName);
		} else {
			//put the systemId as its parent id
			consolidatedObject.setAdditionalFieldValue("CSCG_CGS_PARENT_ID_ATTR", consolidatedObject.getSystemId());
		}
	}
	
}
