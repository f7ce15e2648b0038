/*
 * Rebuilds nested parameter values from flat, tab-separated column keys such as
 * "volume\t[1a]\tname". addValue takes the text before the first tab as a collection key and reads
 * an optional bracketed id from the next segment. It then finds or creates the child map carrying
 * that id and recurses with the rest of the key, until a plain key remains and is stored as a
 * string value. getKeyId and getKeySuffix split one level off a key, and findAMapWithTheSameId
 * matches children by their "id" entry.
 */
package com.obtaren.msms.db;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientFormatUtils {
	/**
	 * Example: key "volume\t[1a]\tname" with value "v1" on an empty map puts "volume" → a
	 * collection holding one map {id:"1a", name:"v1"}. A later "volume\t[1a]\tsize" reuses that
	 * map, while "volume\t[2b]\tsize" adds a second one. An existing entry under the prefix must
	 * be a MsmsCollectionValue, or the cast fails.
	 */
	public static void addValue(String key, String value, Map<String, IMsmsParameterValue> objectProperties) {
		int separatorPos = key.indexOf(DBFormatUtils.DB_COLUMN_KEY_SEPARATOR);
		if (separatorPos == -1) {
			objectProperties.put(key, new MsmsStringValue(value));
		} else {
			String id = getKeyId(key);
			MsmsCollectionValue childrenCollection = null;
			String keyPrefix = key.substring(0, separatorPos);
			if (objectProperties.containsKey(keyPrefix)) {
				childrenCollection = (MsmsCollectionValue) objectProperties.get(keyPrefix);
				Map<String,IMsmsParameterValue> sameMap = findAMapWithTheSameId(id, childrenCollection);
				String strippedKey = null;
				if (sameMap == null) {
					sameMap = new HashMap<String, IMsmsParameterValue>();
					strippedKey = addIdAndReturnKeySuffix(key, sameMap);
					childrenCollection.add(sameMap);
				}
				// A reused map already has its id, so the suffix is computed here instead of by
				// addIdAndReturnKeySuffix.
				addValue(strippedKey==null ? getKeySuffix(key) : strippedKey, value, sameMap);
			} else {
				childrenCollection = new MsmsCollectionValue();
				objectProperties.put(keyPrefix, childrenCollection);
				Map<String, IMsmsParameterValue> insideMap = new HashMap<String, IMsmsParameterValue>();
				String strippedKey = addIdAndReturnKeySuffix(key, insideMap);
				childrenCollection.add(insideMap);
				addValue(strippedKey, value, insideMap);
			}
		}
	}

	private static final String OBJECT_ID = "id";

	private static Map<String, IMsmsParameterValue> findAMapWithTheSameId(String id, MsmsCollectionValue collection) {
		 Collection<Map<String, IMsmsParameterValue>> mapsCollection = (Collection<Map<String, IMsmsParameterValue>>) collection.getValue();
		// A key with no id segment joins the first child map in the collection.
		if (id == null)
			return mapsCollection.iterator().next();
		for (Map<String, IMsmsParameterValue> currentMap : mapsCollection) {
			if (currentMap.get(OBJECT_ID) != null && currentMap.get(OBJECT_ID).getValue().equals(id)) {
				return currentMap;
			}
		}
		return null;
	}

	private static String addIdAndReturnKeySuffix(String key, Map<String, IMsmsParameterValue> childrenMap) {
		String idValue = getKeyId(key);
		if (idValue != null)
			childrenMap.put(OBJECT_ID, new MsmsStringValue(idValue));
		return getKeySuffix(key);
	}

	public static final String everythingExceptDBColumnKeySeparator = "[^"+DBFormatUtils.DB_COLUMN_KEY_SEPARATOR+"]*";
	public static final String maybeIdAndSeparator = "(\\"+DBFormatUtils.DB_ID_PREFIX_CHARACTER+"[abcdef0-9]+\\"+DBFormatUtils.DB_ID_SUFFIX_CHARACTER+DBFormatUtils.DB_COLUMN_KEY_SEPARATOR+")?";

	public static String getKeyId(String key) {
		String id = null;
		int keySeparatorPos = key.indexOf(DBFormatUtils.DB_COLUMN_KEY_SEPARATOR);
		if (keySeparatorPos != -1 && keySeparatorPos == key.indexOf(DBFormatUtils.DB_COLUMN_KEY_SEPARATOR+DBFormatUtils.DB_ID_PREFIX_CHARACTER)) {
			int idDescriptorStartPos = key.indexOf(DBFormatUtils.DB_ID_PREFIX_CHARACTER);
			int idDescriptorEndPos = key.indexOf(DBFormatUtils.DB_ID_SUFFIX_CHARACTER);
			id = key.substring(idDescriptorStartPos+1, idDescriptorEndPos);
		}
		return id;
	}

	public static String getKeySuffix(String key) {
		return key
				.replaceFirst(everythingExceptDBColumnKeySeparator+DBFormatUtils.DB_COLUMN_KEY_SEPARATOR+maybeIdAndSeparator,"");
	}

}
