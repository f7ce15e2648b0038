/*
 * Fetches host objects and records, for every host that passes the base handling, which cluster it
 * belongs to. The record maps a key built from the system id and the host's cluster_id to the
 * cluster name taken from the host. That map is filled only as handleIDBObject runs, so
 * getClustersFromHosts is meaningful only after fetching.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HostsFetcher extends
		AbstractObjectFetcher {
	
	private Map<String, String> clustersFromHosts = new HashMap<String, String>();

	public HostsFetcher() {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, DbObjectTypeEnum.HOST);
	}
	
	public Map<String, String> getClustersFromHosts()
	{
		return clustersFromHosts;
	}
	
	@Override
	protected boolean isSkipObject(IDBObject object, String systemID) {
		return false;
	}
	
	@Override
	protected boolean handleIDBObject(
        	String systemId,
            IDBObject idbObject, 
            IObjectFilter filter,
    		IObjectFilter afterModifyFilter, 
            IObjectModifier modifier,
            Collection<ConsolidatedObject> returnedObjects) {
		
		boolean result = super.handleIDBObject(systemId, idbObject, filter, afterModifyFilter, modifier, returnedObjects);
		
		if (result) {
			String parentId = idbObject.getFieldValue("cluster_id");
			// Hosts with cluster_id "0" add no entry; a null cluster_id is not equal to "0" and so
			// is still recorded.
			if(!"0".equals(parentId)) {
				// The key combines systemId and parentId through DBUtils.getColumnName.
				String parentCompoundId = DBUtils.getColumnName(systemId, parentId);
				clustersFromHosts.put(parentCompoundId, idbObject.getFieldValue("cluster"));
			}	
		}
		
		return result;
	}
}
