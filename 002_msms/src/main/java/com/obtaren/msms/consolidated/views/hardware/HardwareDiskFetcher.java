package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.ndb.DBObject;

import java.util.Collection;
import java.util.Map;

public class HardwareDiskFetcher extends AbstractObjectFetcher {

	public HardwareDiskFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType,
			DbObjectTypeEnum dbObjectType) {
		super(objectType, dbObjectType);
	}

	/**
	 * Duplicate the original object, adding the module component ID derived from the disk component ID.
	 */
	@Override
	protected ConsolidatedObject createConsolidatedObject(
			IDBObject object, String systemId) {
		Map<String, String> objectAsMap = object.getAsMap(); 
		
		String diskComponentID = objectAsMap.get(getComponentIdKey());
		
		// the rack number is the first part of the disk component ID, the module number the third
		String[] splittedDiskComponentID = diskComponentID.split(":");
		 
		// component_id must exist and have at least three colon-separated parts, or this throws.
		// E.g. "a:b:c:d" becomes "a:Module:c".
		String racNum = splittedDiskComponentID[0];
		String moduleNum = splittedDiskComponentID[2];
				
		//create new component ID
		String moduleComponentID = racNum + ":Module:" + moduleNum;
				
		// The module ID is written into the map returned by getAsMap. The copy keeps the original
		// object ID.
		objectAsMap.put(getObjectAsMapKey(), moduleComponentID);
		
		DBObject cloneDBObject = new DBObject(objectAsMap, object.getObjectId(), getDbObjectType());
		
		
		ConsolidatedObject consolidatedObject = super.createConsolidatedObject(cloneDBObject, systemId);
		return consolidatedObject;
	}

	/**
	 * @return the component ID field name in the DB
	 */
	protected String getComponentIdKey() {
		return "component_id";
	}

	/**
	 * @return the new component ID field name
	 */
	protected String getObjectAsMapKey() {
		return "msms_module_compoent_id";
	}

	/**
	 * @return the DB object type of the copy
	 */
	protected DbObjectTypeEnum getDbObjectType() {
		return DbObjectTypeEnum.DISK;
	}

	/**
	 * The filter becomes the after-modify filter, so it can match on the added module ID field. No
	 * filter runs before the copy.
	 */
	@Override
	protected boolean handleIDBObject(String systemId, IDBObject idbObject,
			IObjectFilter filter,
			IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) {
		//disks are filtered only after the copy
		return super.handleIDBObject(systemId, idbObject, null, filter, modifier, returnedObjects);
	}


}
