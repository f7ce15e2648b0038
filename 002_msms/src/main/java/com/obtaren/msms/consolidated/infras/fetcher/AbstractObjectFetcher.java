package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;

/**
 * This class turns database objects into ConsolidatedObject instances of one consolidated type.
 * Subclasses override the protected hooks to change creation, collection and post-processing.
 */
public abstract class AbstractObjectFetcher {

    public static interface IDBAccess {
        Collection<IDBObject> getObjectsFromDB(String systemID, DbObjectTypeEnum objectType) throws Exception;

        IDBObject getObjectFromDB(String systemID, DbObjectTypeEnum objectType, String id) throws Exception;

        public Collection<IDBObject> getObjectsFromDB(String systemID, PersistentDbObjectTypeEnum objectType) throws Exception;

        public Collection<IDBObject> getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum objectType, boolean showAllSystem) throws Exception;

        public String getSystemIDByPersistentID(String persistentSystemID);

        public String getSystemNameBySystemID(String systemID);

        public SystemState getSystemBySystemID(String systemID);

        public VersionRange.VersionEnum getSystemVersion(String systemID);

        public String getSystemIdByTargetId(String systemID, String targetSystemID);

        public String getNumericIDValueAsHexadecimal(String systemID, String numericID);
    }

    private CommonTypes.CONSOLIDATED_OBJECT_TYPE type = null;
    protected DbObjectTypeEnum dbObjectType = null;
    protected PersistentDbObjectTypeEnum persistentDBObjectType = null;
    protected boolean modifyNotPassedFilter = false;
    protected IObjectSkipCondition skipCondition = null;

    public AbstractObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, DbObjectTypeEnum dbObjectType) {
        this.type = type;
        this.dbObjectType = dbObjectType;
    }

    /**
     * This constructor sets only persistentDBObjectType, so dbObjectType stays null.
     */
    public AbstractObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, PersistentDbObjectTypeEnum dbObjectType) {
        this.type = type;
        this.persistentDBObjectType = dbObjectType;
    }

    /**
     * Fetch the objects from the system based on the firstFilter, apply modifier on the fetched objects and finally filter them using the second filter
     * 
     * @return the number of objects that passed the filters
     */
    public int getObjects(IDBAccess dbAccess, String systemID, IObjectFilter firstFilter, IObjectFilter secondFilter, IObjectModifier modifier,
            Collection<ConsolidatedObject> returnedObjects) throws Exception {
        // Skipped objects are neither counted nor added. Objects that fail a filter are still
        // added but not counted.
        int numberOfPassedFiltered = 0;
        Collection<IDBObject> dbObjects = dbAccess.getObjectsFromDB(systemID, dbObjectType);
        for (IDBObject object : dbObjects) {
            // Check if we should ignore this object or not
            if (isSkipObject(object, systemID)) {
                continue;
            }
            boolean passedFilter = handleIDBObject(systemID, object, firstFilter, secondFilter, modifier, returnedObjects);
            if (passedFilter) {
                numberOfPassedFiltered++;
            }
        } // Iterating over the objects

        return numberOfPassedFiltered;
    }

    /**
     * Create the consolidated object, apply the filters and the modifier on it and add it to the returned objects
     * 
     * @return whether the object passed the filters
     */
    protected boolean handleIDBObject(String systemID, IDBObject idbObject, IObjectFilter firstFilter, IObjectFilter secondFilter,
            IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) {
        // The first filter sees the raw IDBObject, and the second sees the modified
        // ConsolidatedObject. The second filter never runs when the first one fails. A null filter
        // passes everything.
        ConsolidatedObject consolidatedObject = null;
        consolidatedObject = createConsolidatedObject(idbObject, systemID);
        boolean passedFilter = true;

        // filter first because if the object will not pass the filter, we don't
        // need to modify it
        if (firstFilter != null && !firstFilter.isPassedFilter(idbObject)) {
            passedFilter = false;
            // In case the modifier would modify the object even if not passing
            // the filter
            if (modifier != null && modifyNotPassedFilter) {
                modifier.modifyObject(consolidatedObject);
            }
        }
        else {
            if (modifier != null) {
                modifier.modifyObject(consolidatedObject);
            }
            // Filter again on the modified object
            if (secondFilter != null && !secondFilter.isPassedFilter(consolidatedObject)) {
                passedFilter = false;
            }
        }

        // Every object that was not skipped is added, whether it passed or not. The flag is set
        // before adding and post-processing, so both of those steps see the final result.
        consolidatedObject.setPassFilter(passedFilter);
        addObjectToCollection(consolidatedObject, returnedObjects);
        postProcessObject(consolidatedObject);
        return passedFilter;
    }

    protected void postProcessObject(ConsolidatedObject object) {
    }

    protected ConsolidatedObject createConsolidatedObject(IDBObject object, String systemID) {
        ConsolidatedObject consolidatedObject;
        consolidatedObject = new ConsolidatedObject(object, systemID, type);
        return consolidatedObject;
    }

    /**
     * Add the consolidated object to the collection returned by the getObjects method
     */
    protected void addObjectToCollection(ConsolidatedObject consolidatedObject, Collection<ConsolidatedObject> returnedObjects) {
        returnedObjects.add(consolidatedObject);
    }

    /**
     * With no skip condition set, no object is skipped.
     */
    protected boolean isSkipObject(IDBObject object, String systemID) {
        return skipCondition != null && skipCondition.skipObject(object, systemID);
    }

    public CommonTypes.CONSOLIDATED_OBJECT_TYPE getType() {
        return type;
    }

    /**
     * set if the method {@link IObjectModifier#modifyObject(ConsolidatedObject)} should be called for object that do not pass the filter.<br>
     * The default configuration is false
     */
    public void setModifyNotPassedFilter(boolean modifyNotPassedFilter) {
        this.modifyNotPassedFilter = modifyNotPassedFilter;
    }

    public void setSkipCondition(IObjectSkipCondition skipCondition) {
        this.skipCondition = skipCondition;
    }

}
