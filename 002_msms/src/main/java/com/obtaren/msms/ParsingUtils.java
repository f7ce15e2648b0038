/*
 * Splits DB object keys and system ids into their parts. Every key reader goes through getPart
 * with a part index, and getSystemSummaryEntryName builds the prefixed form that
 * getObjectTypeFromObjectName reads back. Plain and prefixed keys share the same readers at
 * different indexes, so the caller must know which form it holds.
 */
package com.obtaren.msms;

/**
 * Reads the parts of the keys the DB gives its objects. An object key is
 * "machine~id"; a key of an object with sub types (system summary, alerts) starts with its
 * sub type: "type~machine~...". System ids may be "name:serial"-like, the name coming first.
 */
public class ParsingUtils {

	private static final String KEY_SEPARATOR = "~";
	private static final String SYSTEM_ID_SEPARATOR = ":";

	/**
	 * Key of a system summary entry of the given sub type, e.g. ("m1~machine_status~SYSTEMS_SUMMARY",
	 * "machine_status") gives "machine_status~m1~machine_status~SYSTEMS_SUMMARY".
	 */
	public static String getSystemSummaryEntryName(String name, String type) {
		return type + KEY_SEPARATOR + name;
	}

	/**
	 * Sub type of a key with sub types: the part before the first separator.
	 */
	public static String getObjectTypeFromObjectName(String key) {
		return getPart(key, 0);
	}

	/**
	 * Machine of a key with sub types: the part after the sub type.
	 */
	public static String getSystemNameFromNestedObjectKey(String key) {
		return getPart(key, 1);
	}

	/**
	 * Machine of a system summary key (e.g. a "system_data" entry).
	 */
	public static String getSystemIdFromSystemData(String key) {
		return getPart(key, 1);
	}

	/**
	 * Machine of a plain object key: the part before the first separator.
	 */
	public static String getSystemNameFromObjectName(String key) {
		return getPart(key, 0);
	}

	/**
	 * Machine name of a system id: the part before the first ':', or the whole id.
	 */
	public static String getMachineName(String systemId) {
		int index = systemId.indexOf(SYSTEM_ID_SEPARATOR);
		return index < 0 ? systemId : systemId.substring(0, index);
	}

	/**
	 * The part at this index of the key split by the separator; the part before the first
	 * separator is 0. A missing part gives an empty string.
	 */
	private static String getPart(String key, int index) {
		// The limit index + 2 keeps the rest of the key in the last part: "alerts~m1~x~y" at index
		// 1 splits into "alerts", "m1", "x~y" and gives "m1". A key without a separator gives
		// itself at 0 and "" at 1.
		String[] parts = key.split(KEY_SEPARATOR, index + 2);
		return index < parts.length ? parts[index] : "";
	}
}
