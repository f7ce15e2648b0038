/*
 * Preloads all source objects of one type into a map keyed by join value, then copies chosen
 * fields from the single matching source object onto each consolidated object. The constructor
 * does the one database read through getSourceObjects, and modifyObject only reads the map. It
 * keeps one object per key, has no skip filter, and stores plain values rather than joined lists.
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

/**
 * add values of fields on source object into the consolidated object
 *
 */
public class AddFieldsModifier implements IObjectModifier {

    private static Logger log = Logger.getLogger(AddFieldsModifier.class);

    private String[] joinedFieldOnModified = null;

    /**
     * One source object per join value; when two objects share a value, put keeps the one loaded
     * later.
     */
    private Map<String, IDBObject> objectsByJoinedField = new HashMap<String, IDBObject>();

    private Collection<String> fieldsToAddOnSource = null;

    private String fieldPrefix = "";

    public AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String [] joinedFieldOnSource, String [] joinedFieldOnModified,
            Collection<String> fieldsToAddOnSource, String fieldPrefix, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {

        String joinedValue = null;
        // A failed load yields null and leaves the map empty, so every later modifyObject call
        // returns without changes.
        Collection<IDBObject> sourceObjects = getSourceObjects(sourceObjectType, systemId, dbAccesor);

        if (sourceObjects != null) {

            for (IDBObject object : sourceObjects)    {

                // The first join field with a non-empty value becomes the key, and later fields of
                // that object are not indexed; for fields {"uid","name"} where uid is "v1", the
                // object is found only by "v1".
                for (int i=0; i < joinedFieldOnSource.length; i++)	{

                    joinedValue = object.getFieldValue(joinedFieldOnSource[i]);

                    if (joinedValue != null && !joinedValue.isEmpty()) {

                        objectsByJoinedField.put(joinedValue, object);
                        break;
                    }
                }

            }
        }

        this.joinedFieldOnModified = joinedFieldOnModified;
        this.fieldsToAddOnSource = fieldsToAddOnSource;
        // A null prefix keeps the empty default, so field names are copied unchanged.
        if (fieldPrefix != null) {
            this.fieldPrefix = fieldPrefix;
        }

    }

    public AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String joinedFieldOnSource, String joinedFieldOnModified,
            Collection<String> fieldsToAddOnSource, String fieldPrefix, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {
        // Wraps the single join fields in one-element arrays.
        this(sourceObjectType, new String [] {joinedFieldOnSource}, new String [] {joinedFieldOnModified},fieldsToAddOnSource, fieldPrefix, systemId, dbAccesor);
    }

    public AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String [] joinedFieldOnSource, String joinedFieldOnModified,
            Collection<String> fieldsToAddOnSource, String fieldPrefix, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {
        this(sourceObjectType, joinedFieldOnSource, new String [] {joinedFieldOnModified}, fieldsToAddOnSource, fieldPrefix, systemId, dbAccesor);
    }

    @Override
    public void modifyObject(ConsolidatedObject object) {
        String value = null;
        // The first non-null join value is used even if it is empty, in which case nothing is
        // added.
        for (String joinedField : joinedFieldOnModified) {
            value = object.getFieldValue(joinedField);
            if (value != null) {
                break;
            }
        }

        if (value != null && !value.isEmpty()) {
            IDBObject sourceObject = objectsByJoinedField.get(value);

            // No source object carries this join value, so the object stays as it was.
            if (sourceObject == null) {
                return;
            }

            String valueToAdd = null;
            for ( String fieldToAdd : fieldsToAddOnSource ) {
                valueToAdd = sourceObject.getFieldValue(fieldToAdd);
                // Empty or missing source values are skipped rather than written as blanks.
                if (valueToAdd != null && !valueToAdd.isEmpty()) {
                    object.setAdditionalFieldValue(fieldPrefix + fieldToAdd, valueToAdd);
                }
            }
        }

    }

    /**
     * Loads all source objects of the given type; returns null when the database access fails.
     */
    private Collection<IDBObject> getSourceObjects(
            CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {

        Collection<IDBObject> sourceObjects ;
        try	{
            sourceObjects =  dbAccesor.getObjectsFromDB(systemId,
                    sourceObjectType.getDBObjectType());

        } catch (Exception e) {
            log.error("Failed getting object " + sourceObjectType + " from  database.", e);
            return null;
        }
        return sourceObjects;
    }

}
