/*
 * Builds, once at construction, a lookup from pool ids to the name of the group pool that owns
 * them. modifyObject then adds an extra "gp_name" field to each object whose "id" is one of those
 * pool ids. The constructor reads all source objects of the given type for one system. If that
 * read fails, the error is logged and the map stays empty, so modifyObject changes nothing.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroupPoolModifier implements IObjectModifier {
    private static Logger log = Logger.getLogger(GroupPoolModifier.class);
    /**
     * Keys are thick, thin and meta pool ids. If two group pools share a pool id, the one read
     * later wins because put overwrites.
     */
    private Map<String, String> poolIdToGroupPoolName = new HashMap<String, String>();

    /**
     * Maps the thick, thin and meta pool ids of each group pool to the group pool name.
     * 
     * @param sourceObjectType
     * @param systemId
     * @param dbAccesor 
     */
    public GroupPoolModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String systemId,
            AbstractObjectFetcher.IDBAccess dbAccesor) {
        
        Collection<IDBObject> sourceObjects = getSourceObjects(sourceObjectType, systemId, dbAccesor);
        
        if (sourceObjects != null) {
            for (IDBObject gp : sourceObjects) {
                Map<String, String> gpValues = gp.getAsMap();
                String gpName = gpValues.get("name");
                
                String thickPoolId = gpValues.get("thick_pool_id");
                // Thick and thin ids are put without a null check, which HashMap accepts as a key;
                // only the meta pool id is treated as optional.
                poolIdToGroupPoolName.put(thickPoolId, gpName);
                
                String thinPoolId = gpValues.get("thin_pool_id");
                poolIdToGroupPoolName.put(thinPoolId, gpName);
                
                String metaPoolId = gpValues.get("meta_pool_id");
                if (metaPoolId != null) {
                    poolIdToGroupPoolName.put(metaPoolId, gpName);
                }
            }
        }
        
        int x = 1;
    }
    
    @Override
    public void modifyObject(ConsolidatedObject object) {
        String poolId = object.getFieldValue("id");
        // Objects whose id belongs to no known group pool are left untouched.
        String gpName = poolIdToGroupPoolName.get(poolId);
        
        if (gpName != null) {
            object.setAdditionalFieldValue("gp_name", gpName);
        }
    }

    private Collection<IDBObject> getSourceObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String systemId,
            AbstractObjectFetcher.IDBAccess dbAccesor) {
        try {
            // getDBObjectType on the consolidated type selects which objects to read for this
            // system.
            Collection<IDBObject> sourceObjects = dbAccesor.getObjectsFromDB(systemId, sourceObjectType.getDBObjectType());
            return sourceObjects;
        }
        catch (Exception e) {
            log.error("Failed getting object " + sourceObjectType + " from  database.", e);
            // Returning null instead of rethrowing lets construction finish with an empty map.
            return null;
        }
    }
}
