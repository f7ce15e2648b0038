/*
 * Fetches objects that span all systems from the persistent store and runs each through the
 * inherited skip, filter and modify steps, counting those that pass. getObjects does not use its
 * systemID argument. It asks the accessor for every cross-system object of the configured
 * persistent type in one call. Each object is labelled with the fixed system tag "CROSS_SYSTEM",
 * both when asking whether to skip it and when handing it to handleIDBObject.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;

import org.apache.log4j.Logger;

public class CrossSystemPersistentObjectFetcher extends AbstractObjectFetcher {

    private static Logger log = Logger.getLogger(CrossSystemPersistentObjectFetcher.class);
    private PersistentDbObjectTypeEnum dbObjectType = null;
    /**
     * Passed straight through to getCrossSystemObjectsFromDB; it is false unless the
     * three-argument constructor sets it.
     */
    private boolean savePerSystemToCache = false;
    
    public CrossSystemPersistentObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type,
                       PersistentDbObjectTypeEnum dbObjectType, boolean savePerSystemToCache) {
        super(type, dbObjectType);
        this.dbObjectType = dbObjectType;
        this.savePerSystemToCache = savePerSystemToCache;
    }
        
    public CrossSystemPersistentObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type,
            PersistentDbObjectTypeEnum dbObjectType) {
        // Delegates with savePerSystemToCache defaulting to false.
        this(type, dbObjectType, false);
    }
    
    @Override
    public int getObjects(IDBAccess dbAccess,
                          String systemID, 
                          IObjectFilter filter, 
                          IObjectFilter afterModifyFilter, 
                          IObjectModifier modifier,
                          Collection<ConsolidatedObject> returnedObjects) throws Exception {
        int numberOfPassedFiltered = 0;
        
        // The whole cross-system set comes back at once, whatever system the caller asked for.
        Collection<IDBObject> dbObjects = dbAccess.getCrossSystemObjectsFromDB(dbObjectType, savePerSystemToCache);
        
        for (IDBObject object : dbObjects) {
            if (isSkipObject(object, "CROSS_SYSTEM")) {
                continue;
            }
        
            boolean passedFilter = handleIDBObject(
                    "CROSS_SYSTEM",
                    object,
                    filter,
                    afterModifyFilter,
                    modifier,
                    returnedObjects);
            
            // Only objects for which handleIDBObject returns true are counted, and skipped objects
            // add nothing, so an empty result returns 0.
            if (passedFilter) {
                numberOfPassedFiltered++;
            }
        }

        return numberOfPassedFiltered;
    }
}
