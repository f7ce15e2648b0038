/*
 * Copies chosen fields from one source object, fetched from the database by id, onto a
 * consolidated object. Unlike the preloading modifiers, each modifyObject call queries idbAccessor
 * with the current join value. The join fields are tried in order until one yields a non-empty
 * object, and the copied fields get fieldPrefix in front of their names.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;

import org.apache.log4j.Logger;

public class AddFieldsByIDModifier implements IObjectModifier {

	private static Logger log = Logger.getLogger(AddFieldsByIDModifier.class);

	private DbObjectTypeEnum srcIDBObjectType = null;

	private String[] joinedFieldOnModified = null;

	private Collection<String> fieldsToAddOnSource = null;

	private String fieldPrefix = "";

	private String systemId = null;

	private AbstractObjectFetcher.IDBAccess idbAccessor = null;


	public AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE srcObjectType,
			String[] joinedFieldOnModified, Collection<String> fieldsToAddOnSource, String fieldPrefix, String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {

		// The database object type is resolved once here and reused for every lookup.
		srcIDBObjectType = srcObjectType.getDBObjectType();

		this.joinedFieldOnModified = joinedFieldOnModified;
		this.fieldsToAddOnSource = fieldsToAddOnSource;
		if (fieldPrefix != null) {
			this.fieldPrefix = fieldPrefix;
		}
		this.systemId = systemId;
		this.idbAccessor = idbAccessor;

	}


	public AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE srcObjectType,String joinedFieldOnModified, Collection<String> fieldsToAddOnSource,
			 String fieldPrefix, String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {
		this(srcObjectType, new String [] {joinedFieldOnModified}, fieldsToAddOnSource, fieldPrefix, systemId, idbAccessor);
	}

	@Override
	public void modifyObject(ConsolidatedObject object) {
		String value = null;
		// Join fields with null or empty values are passed over, and so is a field whose lookup
		// throws or returns nothing, so the next field is tried.
		for ( String joinedField : joinedFieldOnModified) {
			value = object.getFieldValue(joinedField);
			if (value != null && !value.isEmpty()) {
			
				IDBObject sourceObject = null;
				try	{
					sourceObject = idbAccessor.getObjectFromDB(systemId, 
							srcIDBObjectType,
							value);
		
				} catch (Exception e) {
					// The failure is only logged; sourceObject stays null and the loop moves on.
					log.error("Failed getting object " + srcIDBObjectType + " from  database by index " + value + ".", e);
				}
				if (sourceObject != null && !sourceObject.isEmpty()) {
					String valueToAdd = null;
					for ( String fieldToAdd : fieldsToAddOnSource ) {
						valueToAdd = sourceObject.getFieldValue(fieldToAdd);
						if (valueToAdd != null && !valueToAdd.isEmpty()) {
							object.setAdditionalFieldValue(fieldPrefix + fieldToAdd, valueToAdd);
						}
					}
					// Stops after the first source object found, even if it supplied no non-empty
					// field.
					return;
				}
			}
		}
	}

}
