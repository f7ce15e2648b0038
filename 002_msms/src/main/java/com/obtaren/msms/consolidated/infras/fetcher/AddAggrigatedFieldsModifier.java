/*
 * Indexes source objects of one type by a join value once, at construction, and later copies
 * aggregated field values from all matching source objects onto each consolidated object passed to
 * modifyObject. The constructor loads the sources through getSourceObjects, drops those the
 * optional filter skips, and files each one under its first non-empty join field value.
 * modifyObject finds the consolidated object's join value and looks up its list. For each
 * requested field it joins the non-empty source values with the separator into one additional
 * field, named with the prefix. The set of source objects is fixed when the modifier is built.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.db.IDBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * add values of fields on source objects into the consolidated object;
 * match 1 consolidated object to multiple source objects according to different joined fields on both objects
 */
public class AddAggrigatedFieldsModifier implements IObjectModifier {

	private static Logger log = Logger.getLogger(AddAggrigatedFieldsModifier.class);

	private String[] joinedFieldOnModified = null;

	/**
	 * Maps a join value to every source object that carries it, in load order; several objects may
	 * share one key, which is what lets one consolidated object gather many values.
	 */
	private Map<String, List<IDBObject>> objectsByJoinedField = new HashMap<String, List<IDBObject>>();

	private Collection<String> fieldsToAddOnSource = null;

	private String fieldPrefix = "";
	
	private String aggrigatedValueSeparator=",";
	
	public AddAggrigatedFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String [] joinedFieldOnSource, String [] joinedFieldOnModified,
			Collection<String> fieldsToAddOnSource, String fieldPrefix,String aggrigatedValueSeparator, String systemId,
			AbstractObjectFetcher.IDBAccess dbAccesor, IObjectSkipCondition filter) {

		String joinedValue = null;
		List<IDBObject> objectsPerJoinedValue = null;
		// If loading fails this is null, the index stays empty, and modifyObject then adds
		// nothing.
		Collection<IDBObject> sourceObjects = getSourceObjects(sourceObjectType, systemId, dbAccesor);

		if (sourceObjects != null) {

			for (IDBObject object : sourceObjects)	{

				// A skipped object is not indexed at all, so it never contributes values.
				if ( filter != null && filter.skipObject(object, systemId) ){
					continue;
				}
				// Only the first join field with a non-empty value files the object, so each
				// source object lands in at most one list; for fields {"a","b"} with a empty and b
				// "7", it goes under "7".
				for (int i=0; i < joinedFieldOnSource.length; i++)	{

					joinedValue = object.getFieldValue(joinedFieldOnSource[i]);

					if (joinedValue != null && !joinedValue.isEmpty()) {

						objectsPerJoinedValue = objectsByJoinedField.get(joinedValue);
						if (objectsPerJoinedValue == null)	{
							objectsPerJoinedValue = new ArrayList<IDBObject>();
							objectsByJoinedField.put(joinedValue, objectsPerJoinedValue);
						}
						objectsPerJoinedValue.add(object);
						
						break;
					}
				}

			}
		}

		this.joinedFieldOnModified = joinedFieldOnModified;
		this.fieldsToAddOnSource = fieldsToAddOnSource;
		if (fieldPrefix != null) {
			this.fieldPrefix = fieldPrefix;
		}
		// The argument replaces the "," default exactly as given, unlike fieldPrefix, which keeps
		// "" when null is passed.
		this.aggrigatedValueSeparator = aggrigatedValueSeparator;

	}
	
	public AddAggrigatedFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String joinedFieldOnSource, String joinedFieldOnModified, 
			Collection<String> fieldsToAddOnSource, String fieldPrefix,String aggrigatedValueSeparator, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {
		// Wraps the single join fields in one-element arrays and uses no skip filter.
		this(sourceObjectType, new String [] {joinedFieldOnSource}, new String [] {joinedFieldOnModified},fieldsToAddOnSource, 
				fieldPrefix, aggrigatedValueSeparator,systemId, dbAccesor,null);
	}
	
	public AddAggrigatedFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String [] joinedFieldOnSource, String joinedFieldOnModified,
			Collection<String> fieldsToAddOnSource, String fieldPrefix,String aggrigatedValueSeparator, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) {
		this(sourceObjectType, joinedFieldOnSource, new String [] {joinedFieldOnModified}, fieldsToAddOnSource,
				fieldPrefix, aggrigatedValueSeparator, systemId, dbAccesor,null);
	}


	@Override
	public void modifyObject(ConsolidatedObject object) {
		String value = null;
		// Takes the first join field whose value is not null; an empty value still ends the
		// search, and then the check below adds nothing.
		for ( String joinedField : joinedFieldOnModified) {
			value = object.getFieldValue(joinedField);
			if (value != null) {
				break;
			}
		}

		if (value != null && !value.isEmpty()) {
			List<IDBObject> sourceObjectsList = objectsByJoinedField.get(value);

			if (sourceObjectsList == null) {
				return;
			}

			String valueToAdd = null;
			for ( String fieldToAdd : fieldsToAddOnSource ) {
				// Built afresh for each field, so each field gets its own additional value.
				String aggrigatedValueToAdd= "";
				for (IDBObject sourceObject : sourceObjectsList) {
					valueToAdd = sourceObject.getFieldValue(fieldToAdd);
					if (valueToAdd != null && !valueToAdd.isEmpty()) {
						// Each value is preceded by the separator, so values "a" and "b" build
						// ",a,b".
						aggrigatedValueToAdd += aggrigatedValueSeparator + valueToAdd;
					}
				}
				// A field with no non-empty value on any matching source is not set.
				if (!aggrigatedValueToAdd.isEmpty()){
					// substring(1) removes the first character; with the one-character ","
					// separator, ",a,b" becomes "a,b", stored under the prefix plus the field
					// name.
					object.setAdditionalFieldValue(fieldPrefix + fieldToAdd, aggrigatedValueToAdd.substring(1));

				}
			}
		}

	}

	/**
	 * Loads all source objects of the given type; returns null when the database access fails.
	 */
	protected Collection<IDBObject> getSourceObjects(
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
