/*
 * Loads the stored records that link consistency groups to a parent group (type CS_CONS_GROUP_CG)
 * for one system, and uses them to annotate each consolidated consistency group with that parent's
 * id and name. A group with no such record gets its own system id as its parent attribute.
 */
package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsistencyGroupModifier implements IObjectModifier {

	private static Logger log = Logger.getLogger(ConsistencyGroupModifier.class);

	/**
	 * Keyed by each record's "cg_id" field; if two records share a cg_id, the later one replaces
	 * the earlier.
	 */
	private Map<String, IDBObject> cscgCGsPerID = new HashMap<String, IDBObject>();
	
	private Map<String, String> cscgIdToNameMap = null;

	public ConsistencyGroupModifier(String systemId, AbstractObjectFetcher.IDBAccess idbAccessor, Map<String, String> cscgIdToNameMap){
		try {
			this.cscgIdToNameMap = cscgIdToNameMap;
			Collection<IDBObject> cscgCGs = idbAccessor.getObjectsFromDB(systemId, PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
			for (IDBObject cg : cscgCGs){
				String cgID = cg.getFieldValue("cg_id");
				cscgCGsPerID.put(cgID, cg);
			}
		} catch (Exception e){
			// On failure the map keeps only what was loaded before the error, so unmatched groups
			// take the else branch in modifyObject.
			log.error("Failed getting " + PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG + " objects from database.", e);
		}
	}

	@Override
	public void modifyObject(ConsolidatedObject object) {
		String cgID = object.getFieldValue("id");
		IDBObject cscgCG = cscgCGsPerID.get(cgID);
		if (cscgCG != null){
			String cscgID = cscgCG.getFieldValue("cscg_id");
			object.setAdditionalFieldValue("cscg_id", cscgID);
			object.setAdditionalFieldValue("CSCG_CGS_PARENT_ID_ATTR", cscgID);			
			object.setAdditionalFieldValue("CSSG_CSCG_NAME_ATTR", cscgIdToNameMap.get(cscgID));
		} else {
			// A group with no parent record is placed under its system, because the system id
			// fills the parent attribute.
			object.setAdditionalFieldValue("CSCG_CGS_PARENT_ID_ATTR", object.getSystemId());			
		}
	}

}
