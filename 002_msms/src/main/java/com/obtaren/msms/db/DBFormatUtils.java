/*
 * Builds the tab-separated column keys that ClientFormatUtils parses, in which an object id
 * appears as its own segment in square brackets. getSAXKeyForObject composes one key segment per
 * SAX element. handleElement flattens a JDOM element tree into key/value pairs.
 * getChangeDataColumnNamePrefix turns a dotted change context into the same key form.
 */
package com.obtaren.msms.db;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.xml.XMLMachine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class DBFormatUtils {
	public static final String DB_ID_PREFIX_CHARACTER = "[";
	public static final String DB_ID_SUFFIX_CHARACTER = "]";
	public static final String DB_COLUMN_KEY_SEPARATOR = "\t";

	// Renames parts of a change context to the names used in column keys.
	protected static Map<String, String> changesConstsMapping = new HashMap<String, String>();
	static {
		changesConstsMapping.put("luns", "lun");
	}
	
	/**
	 * Level 0 yields "value" or an empty string, and deeper levels start with a tab. Example:
	 * element "port" with id "3", a value present and level 2 gives "\tport\t[3]\tvalue"; without
	 * an id the "value" segment is not added.
	 */
	public static String getSAXKeyForObject(String elementName, String idAtt,
			String valueNode, int level) {
		StringBuilder result = new StringBuilder();
		if (level == 0) {
			if (valueNode != null) {
				return "value";
			}
			return "";
		}

		if (level > 1) {
			result.append(DB_COLUMN_KEY_SEPARATOR);
		}
		result.append(elementName);
		if (idAtt != null) {
			result
					.append(DB_COLUMN_KEY_SEPARATOR)
					.append(DB_ID_PREFIX_CHARACTER).append(idAtt)
					.append(DB_ID_SUFFIX_CHARACTER);
			if (valueNode != null) {
				result.append(DB_COLUMN_KEY_SEPARATOR).append("value");
			}
		}
		return result.toString();
	}

	public static String buildHirarchyKey(String value1, String value2){
		return value1+DB_COLUMN_KEY_SEPARATOR+value2;
	}
	
	/**
	 * An element with a value attribute is stored as one entry; any other element adds its name
	 * and bracketed id to the prefix and recurses into its children. Example: <disk id="7"><size
	 * value="10"/></disk> with an empty prefix stores "disk\t[7]\tsize" → "10".
	 */
	public static void handleElement(Element xmlElement,
			Map<String, String> objectPropertiesMap, String keyPrefix) {
		String key;
		if (xmlElement.getAttributeValue("value")!=null) {
			handleLeafElement(xmlElement, objectPropertiesMap, keyPrefix);
		} else {
			key = keyPrefix+getElementNameWithId(xmlElement)+DB_COLUMN_KEY_SEPARATOR;
			List<Element> innerElementsList = XMLMachine.getXmlparser().getAllSonElements(xmlElement);
			for (Element objectElement : innerElementsList) {
				handleElement(objectElement, objectPropertiesMap, key);
			}
		}
	}
	private static String getElementNameWithId(Element xmlElement) {
		String key = xmlElement.getName();
		if (xmlElement.getAttributeValue("id")!=null) {
			key += DB_COLUMN_KEY_SEPARATOR+DB_ID_PREFIX_CHARACTER+xmlElement.getAttributeValue("id")+DB_ID_SUFFIX_CHARACTER;
			if (xmlElement.getAttributeValue("value") != null) {
				key += DB_COLUMN_KEY_SEPARATOR+"value";
			}
		}
		return key;
	}

	private static void handleLeafElement(Element xmlElement,
			Map<String, String> objectPropertiesMap, String keyPrefix) {
		String key = keyPrefix+getElementNameWithId(xmlElement);
		objectPropertiesMap.put(key, xmlElement.getAttributeValue("value"));
		backupIdInnerElement(key, xmlElement.getAttributeValue("value"), objectPropertiesMap);
	}

	private static void backupIdInnerElement(String key, String attributeValue, Map<String, String> objectPropertiesMap) {
		// Matches only a leaf named "id" that has no id attribute and is reached with an empty
		// prefix; its value is also kept under "msms_backup_id_attr".
		if (key.equals("id")) {
			objectPropertiesMap.put("msms_backup_id_attr", attributeValue);
		}
	}

	public static String getChangeDataColumnNamePrefix(ChangeObject changeObject) {
		String elementId = changeObject.getObjectID();
		if (changeObject.isComplexedContext()) {
			String temp = changeObject.getObjectType();
			// Example: type "x.y.luns.12.path" with object id "9". Dropping the first two segments
			// gives "luns.12.path", digits become "[12]", dots become tabs and the id is appended.
			// Mapping "luns" to "lun" then yields "lun\t[12]\tpath\t[9]\t", with each part ending
			// in a tab.
			temp = temp.replaceFirst("[^\\.]*\\.[^\\.]*\\.", "");
			temp = temp.replaceAll("([0-9]+)", "["+"$1\\]").replaceAll("\\.", DBFormatUtils.DB_COLUMN_KEY_SEPARATOR);
			temp = temp + DBFormatUtils.DB_COLUMN_KEY_SEPARATOR + DBFormatUtils.DB_ID_PREFIX_CHARACTER + elementId + DBFormatUtils.DB_ID_SUFFIX_CHARACTER;
			StringBuilder prefixSB = new StringBuilder();
			String[] parts = temp.split(DBFormatUtils.DB_COLUMN_KEY_SEPARATOR);
			for (String part : parts) {
				if (DBFormatUtils.changesConstsMapping.containsKey(part)) {
					prefixSB.append(DBFormatUtils.changesConstsMapping.get(part));
				} else {
					prefixSB.append(part);
				}
				prefixSB.append(DBFormatUtils.DB_COLUMN_KEY_SEPARATOR);
			}
			return prefixSB.toString();
		}
		return ""; 
	}
}
