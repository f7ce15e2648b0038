/*
 * Reads one system's objects of a persistent type and resolves, for each, the system it belongs to
 * from its table's system column. Each object then goes through the inherited filter and modify
 * steps under that system id. Tables with no system column are logged as errors and yield 0. An
 * object whose persistent system id cannot be mapped is still handled, under the placeholder
 * "~SYSTEM_UNKNOWN~". The return value counts objects that passed filtering.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.Collection;

import org.apache.log4j.Logger;

public class PersistentObjectFetcher extends AbstractObjectFetcher {

    private static Logger log = Logger.getLogger(PersistentObjectFetcher.class);    
    
    public PersistentObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, PersistentDbObjectTypeEnum dbObjectType) {
        super(type, dbObjectType);
    }

    @Override
    public int getObjects(IDBAccess dbAccess, String systemID, IObjectFilter filter, IObjectFilter afterModifyFilter,
            IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) throws Exception {
        int numberOfPassedFiltered = 0;
        // persistentDBObjectType is an inherited field; its table defines which column carries the
        // system.
        APersistentDBTable table = persistentDBObjectType.getTable();

        String systemColumn = null;
        String objectSystemID = null;
        systemColumn = table.getSystemColumn();

        if (systemColumn == null) {
            log.error("Non cross-system object table " + table + " do not have system column.");
            return 0;
        }

        Collection<IDBObject> dbObjects = dbAccess.getObjectsFromDB(systemID, persistentDBObjectType);

        for (IDBObject object : dbObjects) {
            String persistentSystemID = object.getFieldValue(systemColumn);

            // The system column holds a persistent id, which the accessor translates into the
            // system id used downstream.
            objectSystemID = dbAccess.getSystemIDByPersistentID(persistentSystemID);

            if (objectSystemID == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not convert system persistent id + " + persistentSystemID + " to system id.");
                }

                objectSystemID = "~SYSTEM_UNKNOWN~";
            }

            // Skipping is decided with the fixed tag "CROSS_SYSTEM", not the resolved system id.
            if (isSkipObject(object, "CROSS_SYSTEM")) {
                continue;
            }

            boolean passedFilter = handleIDBObject(objectSystemID, object, filter, afterModifyFilter, modifier,
                    returnedObjects);

            if (passedFilter) {
                numberOfPassedFiltered++;
            }
        }

        return numberOfPassedFiltered;
    }

}
