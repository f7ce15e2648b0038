package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adds cross-system data to consolidate snapshot groups
 *
 */
public class SnapshotGroupModifier implements IObjectModifier {
private static Logger log = Logger.getLogger(SnapshotGroupModifier.class);
	
	// a reference to the cross system snapshot group db objects, organized by CG name
	private Map<String,Map<String, IDBObject>> cssgSGsMap = new HashMap<String,Map<String, IDBObject>>();
	
	// a map (on current system) between CG name and id
	private Map<String,String> cgNameToIdMap = new HashMap<String,String>();
	
	// between CSUID of CSSGs and IDs of CSCGs containing them
	private Map<String,String> cssgIdToCscgIdMap = null;

	// between CSUID of CSCGs and their names
	private Map<String,String> cscgIdToNameMap = null;
	
	// between CSUID of CSSGs and names
	private Map<String,String> cssgIdToCssgNameMap = null;
	
		
		
	/**
	 * Constructor
	 * @param systemId - current system ID 
	 * @param idbAccessor - Database accessor
	 * @param cssgIdToCscgIdMap - A map between CSSG ID and the ID of its CSCG
	 * @param cscgIdToNameMap - A map between CSCG ID and name
	 * @param cssgIdToCssgNameMap - A map between CSSG ID and name
	 */
	public SnapshotGroupModifier(String systemId, AbstractObjectFetcher.IDBAccess idbAccessor, Map<String,String> cssgIdToCscgIdMap,
																		 Map<String,String> cscgIdToNameMap,
																		 Map<String,String> cssgIdToCssgNameMap) {
		// Any exception stops the loop and leaves the maps partly filled. modifyObject then adds
		// fewer fields and does not fail.
		try {
			
			this.cssgIdToCscgIdMap = cssgIdToCscgIdMap;
			this.cscgIdToNameMap = cscgIdToNameMap;
			this.cssgIdToCssgNameMap = cssgIdToCssgNameMap;
			
			// get list of CS consistency groups SGs from the DB 
			Collection<IDBObject> cssgSGs = idbAccessor.getObjectsFromDB(systemId, PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);					
			for (IDBObject sg : cssgSGs) {
				String sgID = sg.getFieldValue("sg_id");
				String cgID = sg.getFieldValue("cg_id");
				
				// get the consistency group name to be used as primary key
				IDBObject cg = idbAccessor.getObjectFromDB(systemId, DbObjectTypeEnum.CONSISTENCY_GROUP, cgID);
				String cgName = cg.getFieldValue("name");
				cgNameToIdMap.put(cgName, cgID);
				
				// The inner map is keyed by sg_id, not by name. A repeated sg_id under the same CG
				// name replaces the earlier row.
				Map<String, IDBObject> sgByName = cssgSGsMap.get(cgName);
				if (sgByName == null) {
					sgByName = new HashMap<String, IDBObject>();
					cssgSGsMap.put(cgName, sgByName);										
				}
				sgByName.put(sgID, sg);				
			}
		} catch (Exception e) {
			log.error("Failed getting " + PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG + " objects from database.");
		}		
	}
	

	/**
	 * Adds fields
	 */
	@Override
	public void modifyObject(ConsolidatedObject object) {
		
		// snap_group_descriptor must equal the sg_id of the cross-system row for a match.
		String sgID = object.getFieldValue("snap_group_descriptor");
		String cgName = object.getFieldValue("cg");
		
		// find CG ID on current system by it's name
		if (cgNameToIdMap.get(cgName) != null) {
			object.setAdditionalFieldValue("cg_id", cgNameToIdMap.get(cgName));
		}
		
		// find cross-system SG ID and CG name
		Map<String,IDBObject> sgByName = cssgSGsMap.get(cgName);
		if (sgByName != null) {
			IDBObject cssgSG = sgByName.get(sgID);
			if (cssgSG != null) {				
				String cssgID = cssgSG.getFieldValue("cssg_id");
				object.setAdditionalFieldValue("cssg_id", cssgID);
				// The CSCG ID and the two names come from the processor's maps and can be missing
				// if those rows were not loaded.
				String cscgId = cssgIdToCscgIdMap.get(cssgID);
				object.setAdditionalFieldValue("cscg_id", cscgId);
				object.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", cscgIdToNameMap.get(cscgId));
				object.setAdditionalFieldValue("CROSS_SYSTEM_SG_NAME_ATTR", cssgIdToCssgNameMap.get(cssgID));
			}
		}
	}
}
