/*
 * Adds display fields to one system's snapshot group objects. It gives each the id of its
 * consistency group. When the snapshot group belongs to a cross-system snapshot group, it also
 * adds that group's id and name and the linked cross-system CG's id and name. The constructor
 * reads the system's consistency groups once into a name-to-id map, so each modifyObject call
 * resolves the CG from memory. The cross-system fields come from the shared collection and are
 * keyed by the snapshot group descriptor and the system.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupData;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupsDataCollection;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Modifier of Snapshot Groups ConsolidatedObjects to the CSSG view display. The additional fields 
 * to add to the ConsolidatedObject are Cross System Snapshot Groups needed information. 
 * 
 **/
public class CssgSGsModifier implements IObjectModifier {
	private static Logger log = Logger.getLogger(CssgSGsModifier.class);

	private CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection = null;
	/**
	 * CG name to CG id for the one system given to the constructor. If two CGs share a name, the
	 * later one read wins. The map is empty or partial if loading failed.
	 */
	private Map<String, String> cgNameToIdMap = new HashMap<String, String>();

	/**
	 * Ctor.
	 * 
	 * @param crossSystemSnapGroupsDataCollection Cross System SnapGroups data collection.
	 * @param systemId system ID.
	 * @param dbAccessor DB fetcher.
	 */
	public CssgSGsModifier(CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection, String systemId, AbstractObjectFetcher.IDBAccess dbAccessor) {
		// Assigned before the database read, so the collection is set even when that read throws.
		this.crossSystemSnapGroupsDataCollection = crossSystemSnapGroupsDataCollection;

		 // Any exception is logged and swallowed. The modifier still works, but objects whose CG
		 // name was not loaded get no cg_id.
		 try {
			Collection<IDBObject> cgs = dbAccessor.getObjectsFromDB(systemId, DbObjectTypeEnum.CONSISTENCY_GROUP);
			
			for (final IDBObject cg : cgs) {
				final String cgName = cg.getFieldValue("name");
				final String cgID  = cg.getFieldValue("id");
				cgNameToIdMap.put(cgName, cgID);
			}
		} catch (Exception e) {
			log.error("Failed getting " + DbObjectTypeEnum.CONSISTENCY_GROUP + " objects from database.");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.obtaren.msms.consolidated.infras.IObjectModifier#modifyObject(com.obtaren.msms.consolidated.infras.ConsolidatedObject)
	 */
	@Override
	public void modifyObject(ConsolidatedObject consolidatedObject) {
		// The descriptor, not the id field, is the key for the cross-system lookup.
		String sgID = consolidatedObject.getFieldValue("snap_group_descriptor");
		String systemID = consolidatedObject.getSystemId();
		
		// The cg field holds the CG's name, which is resolved to an id through the map built in
		// the constructor.
		String cgName = consolidatedObject.getFieldValue("cg");

		// Objects whose CG name is unknown get no cg_id field.
		if (cgNameToIdMap.get(cgName) != null) {
			consolidatedObject.setAdditionalFieldValue("cg_id", cgNameToIdMap.get(cgName));
		}
		
		// Example: a snapshot group on system S that belongs to no cross-system group yields null
		// here. It keeps only cg_id.
		String crossSystemSnapGroupID = crossSystemSnapGroupsDataCollection.getCrossSystemSnapGroupID(sgID, systemID);
		
		if (crossSystemSnapGroupID != null) {
			CrossSystemSnapGroupData crossSystemSnapGroupData = 
					crossSystemSnapGroupsDataCollection.getCrossSystemSnapGroupData(crossSystemSnapGroupID);
			// Both the ID lookup and the data lookup must succeed before the four cross-system
			// fields are written; otherwise none of them is added.
			if (crossSystemSnapGroupData != null) {
	    		consolidatedObject.setAdditionalFieldValue("cssg_id", crossSystemSnapGroupID);
	    		consolidatedObject.setAdditionalFieldValue("CROSS_SYSTEM_SG_NAME_ATTR", 
	    				crossSystemSnapGroupData.getCrossSystemSnapGroupName());
	    		consolidatedObject.setAdditionalFieldValue("cscg_id", 
	    				crossSystemSnapGroupData.getCrossSystemCGID());
	    		consolidatedObject.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", crossSystemSnapGroupData.getCrossSystemCGName());
			}
		}
		
	}
	
}
