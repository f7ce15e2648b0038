/*
 * Marks a consolidated object with whether its pool is thin, by loading the pool named in its
 * "pool" field and comparing the pool's hard and soft sizes.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import org.apache.log4j.Logger;

public class AddVolumeFieldsModifier implements IObjectModifier {
    private static Logger log = Logger.getLogger(AddVolumeFieldsModifier.class);
    
    private AbstractObjectFetcher.IDBAccess dbAccesor;
    private String systemId;

    public AddVolumeFieldsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {
        this.systemId = systemId;
        this.dbAccesor = dbAccesor;
    }

    @Override
    public void modifyObject(ConsolidatedObject object) {
        String poolId = object.getFieldValue("pool");
        // Any exception in the lookup or comparison, including one from a null pool or a null hard
        // size, is logged and leaves is_pool_thin unset.
        try {
            IDBObject pool = dbAccesor.getObjectFromDB(systemId, DbObjectTypeEnum.POOL, poolId);
            String softSize = pool.getFieldValue("soft_size");
            String hardSize = pool.getFieldValue("hard_size");
            // Equal sizes give "no" and different sizes give "yes"; for hard_size "100" and
            // soft_size "200" the value is "yes".
            object.setAdditionalFieldValue("is_pool_thin", hardSize.equals(softSize) ? "no" : "yes");
            
        } catch (Exception e) {
            log.error("Failed getting object " + PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG + " from  database.", e);
            return;
        }

        
    }
}
