/*
 * Eager singleton that names the primary-key field for each consolidated object type. Three types
 * have their own field, and all others fall back to "id".
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;

import java.util.HashMap;
import java.util.Map;

public class ConsolidatedObjectsInfo {

	private static ConsolidatedObjectsInfo instance = new ConsolidatedObjectsInfo();
	
	public static ConsolidatedObjectsInfo instance(){return instance;}
	
	private Map<CONSOLIDATED_OBJECT_TYPE, String> primaryKeysMap = new HashMap<CONSOLIDATED_OBJECT_TYPE, String>();
	
	private ConsolidatedObjectsInfo(){
		primaryKeysMap.put(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, "name");
		primaryKeysMap.put(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG, "MIRRORED_CG_MERGED_ID");
		primaryKeysMap.put(CONSOLIDATED_OBJECT_TYPE.USER_GROUP, "name");
		
	}
	public String getPrimaryKeyField(CONSOLIDATED_OBJECT_TYPE objectType){
		String fieldName = primaryKeysMap.get(objectType);
		// A null type also falls through to "id", since the HashMap has no null key and returns
		// null.
		if (fieldName != null) return fieldName;
		return "id";
	}
}
