/*
 * Builds in-memory objects for parents that were seen only through their children and were never
 * read from the database, then runs them through the inherited filter pipeline. It works from two
 * caller-supplied collections: a map from parent key to parent name, and the set of parent keys
 * already loaded from the database. Only keys absent from that set produce an object. Each built
 * object gets the second "~"-separated part of its key as "id", the mapped name as "name", and
 * "non-domain" set to "true".
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.ndb.DBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * In order to show objects like group and groups pool that were not read from the database,
 * we are building them from the data gathered from their children.
 */
public class NonDomainObjectsFetcher extends AbstractObjectFetcher {

    private Set<String> objectsFromDb;
    private Map<String, String> parentsFromChildren;
    private static final Pattern SPLITTER =  Pattern.compile("~");

    public NonDomainObjectsFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, DbObjectTypeEnum dbObjectType,
            Set<String> objectsFromDb, Map<String, String> parentsFromChildren) {
        super(type, dbObjectType);

        // Both collections are stored by reference, so the caller must finish filling them before
        // getObjects runs.
        this.objectsFromDb = objectsFromDb;
        this.parentsFromChildren = parentsFromChildren;
    }

    @Override
    public int getObjects(IDBAccess dbAccess, String systemId, IObjectFilter filter, IObjectFilter afterModifyFilter,
            IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) throws Exception {
        int numberOfPassedFiltered = 0;
        // systemId is used only as the label passed to handleIDBObject; no database read happens
        // here.
        for (Map.Entry<String, String> entry : this.parentsFromChildren.entrySet()) {
            // if the object was not read from the database, create non domain object
            if (!this.objectsFromDb.contains(entry.getKey())) {
                IDBObject nonDomainObject = createNonDomainObject(systemId, entry);
                boolean passedFiltered = handleIDBObject(systemId, nonDomainObject, filter, afterModifyFilter, modifier,
                        returnedObjects);
                if (passedFiltered) {
                    numberOfPassedFiltered++;
                }
            }
        }
        return numberOfPassedFiltered;
    }

    private IDBObject createNonDomainObject(String systemId, Map.Entry<String, String> entry) {
        Map<String, String> objectMap = new HashMap<String, String>();
        // Keys must contain a "~": for example "sys1~42" gives id "42". A key with no "~" makes
        // split return one element, and index 1 then throws ArrayIndexOutOfBoundsException.
        String realKey = SPLITTER.split(entry.getKey())[1];
        objectMap.put("id", realKey);
        objectMap.put("name", entry.getValue());
        objectMap.put("non-domain", Boolean.TRUE.toString());
        return new DBObject(objectMap, entry.getKey(), null);
    }

}
