/*
 * Builds a reply as an ordered map of named values, either from an XML command reply through
 * setContent(Document) or from DB objects through setContent(Map, String), and reads it back by
 * key or by dotted path. Both builders append object maps to the list kept under a name through
 * getList, so repeated calls add to one list. The status lives apart from the content in error,
 * and it alone decides isSuccess.
 */
package com.obtaren.msms;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.jobsManager.McResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reply of a call, keyed by String: plain values (MsmsStringValue) and object lists
 * (MsmsCollectionValue, one map per object), with the status of the reply in error. Objects of a
 * type are listed under the type name; objects of sub types (system summary, alerts) under the
 * sub type their key starts with. Inside an object map a leaf is keyed by its dotted path below
 * the object (e.g. "snapshot_time.time_parts.year") and a nested element with children by its
 * name, holding a list with one map.
 */
public class MishmashMapResponse implements McResponse, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String USER_TOKEN = "user_token";
	static final String LAST_CHANGE_INDEX = "last_change_index";

	private static final String SUCCESS_CODE = "SUCCESS";
	private static final String VALUE_ATTRIBUTE = "value";

	/**
	 * Status of the reply; a new response is a success until a status is set.
	 */
	public MishmashError error = new MishmashError(SUCCESS_CODE, 0, "");

	/**
	 * LinkedHashMap keeps keys in first-insertion order, which keySet and toString show; putting a
	 * key again replaces its value in place.
	 */
	private final Map<String, IMsmsParameterValue> content = new LinkedHashMap<String, IMsmsParameterValue>();

	public MishmashMapResponse() {
	}

	public MishmashMapResponse(MishmashError error) {
		this.error = error;
	}

	public void addStatusContent(String code, int status, String statusStr) {
		error = new MishmashError(code, status, statusStr);
	}

	public int getStatus() {
		return error.getStatus();
	}

	public String getStatusStr() {
		return error.getStatusStr();
	}

	public String getErrorCode() {
		return error.getCode();
	}

	@Override
	public boolean isSuccess() {
		// Only the number counts: a reply with an error code but status 0 is a success.
		return error.getStatus() == 0;
	}

	public IMsmsParameterValue get(String key) {
		return content.get(key);
	}

	public void put(String key, IMsmsParameterValue value) {
		content.put(key, value);
	}

	/**
	 * Each entry becomes a plain value.
	 */
	public void put(Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			content.put(entry.getKey(), new MsmsStringValue(entry.getValue()));
		}
	}

	public Set<String> keySet() {
		return content.keySet();
	}

	public boolean isEmpty() {
		return content.isEmpty();
	}

	public void setLastChangeIndex(String lastChangeIndex) {
		content.put(LAST_CHANGE_INDEX, new MsmsStringValue(lastChangeIndex));
	}

	/**
	 * Lists the objects (keyed by their DB key) under the type name, or, when the type has sub
	 * types (null name), under the sub type each key starts with.
	 */
	public void setContent(Map<String, Map<String, IMsmsParameterValue>> objects, String objectTypeName) {
		for (Map.Entry<String, Map<String, IMsmsParameterValue>> entry : objects.entrySet()) {
			// With a null type name, a key "alerts~m1~x" is listed under "alerts"; the DB keys
			// themselves are not stored, only the object maps.
			String listName = (objectTypeName != null) ? objectTypeName
					: ParsingUtils.getObjectTypeFromObjectName(entry.getKey());
			getList(listName).add(entry.getValue());
		}
	}

	/**
	 * Reads a command reply: the status from code/status/status_str, the last change index, the
	 * values of the return element (a value attribute, no id and no children) as plain values
	 * under their names, and its objects, each listed under its element name (its id attribute as
	 * the field "id", a value attribute beside it as the field "value").
	 */
	public void setContent(Document document) {
		// The search goes depth first and uses the first "administrator" element that has a
		// command child; a document without one leaves this response unchanged.
		Element command = findReplyCommand(document.getRootElement());
		if (command == null) {
			return;
		}
		String code = getValue(command.getChild("code"));
		String status = getValue(command.getChild("status"));
		// The status is replaced only when the reply gives a code or a status; otherwise the one
		// already set stays.
		if (code != null || status != null) {
			int numericStatus = 0;
			try {
				// A code without a status counts as status 0, hence as a success.
				numericStatus = (status != null) ? Integer.parseInt(status) : 0;
			}
			catch (NumberFormatException e) {
				// a status that is not a number is taken as a failure
				numericStatus = 1;
			}
			String statusStr = getValue(command.getChild("status_str"));
			// A missing status_str is stored as an empty text.
			addStatusContent(code, numericStatus, statusStr == null ? "" : statusStr);
		}
		String lastChangeIndex = getValue(command.getChild(LAST_CHANGE_INDEX));
		if (lastChangeIndex != null) {
			setLastChangeIndex(lastChangeIndex);
		}
		Element ret = command.getChild("return");
		if (ret == null) {
			return;
		}
		for (Element object : children(ret)) {
			String id = object.getAttributeValue("id");
			String value = object.getAttributeValue(VALUE_ATTRIBUTE);
			// For example, <count value="5"/> becomes the plain value "5" under "count", while
			// <volume id="7" value="v"> with children becomes a map holding "id", "value" and its
			// fields.
			if (value != null && id == null && children(object).isEmpty()) {
				content.put(object.getName(), new MsmsStringValue(value));
				continue;
			}
			Map<String, IMsmsParameterValue> values = new HashMap<String, IMsmsParameterValue>();
			if (id != null) {
				values.put("id", new MsmsStringValue(id));
				if (value != null) {
					values.put(VALUE_ATTRIBUTE, new MsmsStringValue(value));
				}
			}
			addFields(object, "", values);
			// Elements with the same name land in one list in document order; a plain value
			// already under that name is replaced by the list (see getList).
			getList(object.getName()).add(values);
		}
	}

	/**
	 * The text at a dotted path whose first part is a key of this response; lists are entered
	 * through their first object. Null when the path leads to nothing or to a list.
	 */
	@Override
	public String getStringByPath(String path) {
		// For "snapshot.snapshot_time.time_parts.year", below is "snapshot_time.time_parts.year".
		// The loop enters the first snapshot map, then its snapshot_time list, then its time_parts
		// list, whose map holds the leaf under that full path, as addFields stored it.
		String[] tokens = path.split("\\.");
		IMsmsParameterValue value = content.get(tokens[0]);
		// below is everything after the first dot. It is the key a leaf has in its innermost map,
		// so each level is first checked for it.
		String below = path.indexOf('.') < 0 ? "" : path.substring(path.indexOf('.') + 1);
		for (int i = 1; value != null && i < tokens.length; i++) {
			if (!(value instanceof MsmsCollectionValue)) {
				return null;
			}
			Map<String, IMsmsParameterValue> first = null;
			// Only the first object of a list is looked at; the loop breaks after one element.
			for (Map<String, IMsmsParameterValue> object : (MsmsCollectionValue) value) {
				first = object;
				break;
			}
			if (first == null) {
				return null;
			}
			IMsmsParameterValue leaf = first.get(below);
			if (leaf != null) {
				value = leaf;
				break;
			}
			// No leaf at this level, so the next part names the nested list to step into.
			value = first.get(tokens[i]);
		}
		// A path ending on a list, or on nothing, gives null rather than the text of the list.
		if (value == null || value instanceof MsmsCollectionValue) {
			return null;
		}
		Object text = value.getValue();
		return text == null ? null : text.toString();
	}

	private MsmsCollectionValue getList(String name) {
		// An existing list is reused; any other value under the name is replaced by a new empty
		// list.
		IMsmsParameterValue value = content.get(name);
		if (value instanceof MsmsCollectionValue) {
			return (MsmsCollectionValue) value;
		}
		MsmsCollectionValue list = new MsmsCollectionValue();
		content.put(name, list);
		return list;
	}

	/**
	 * Leaves (a value attribute or no children) go in under their path below the object; an
	 * element with children goes in under its name as a list with one map.
	 */
	private void addFields(Element element, String prefix, Map<String, IMsmsParameterValue> values) {
		for (Element child : children(element)) {
			String path = prefix + child.getName();
			List<Element> grandChildren = children(child);
			String value = child.getAttributeValue(VALUE_ATTRIBUTE);
			// A value attribute wins over text and children; an element with neither takes its
			// trimmed text, which may be empty.
			if (value != null || grandChildren.isEmpty()) {
				values.put(path, new MsmsStringValue(value != null ? value : child.getTextTrim()));
			}
			else {
				// Nested leaves carry the whole path from the object (prefix plus name), while the
				// nested map itself is stored under the bare name; getStringByPath relies on both.
				Map<String, IMsmsParameterValue> nested = new HashMap<String, IMsmsParameterValue>();
				addFields(child, path + ".", nested);
				MsmsCollectionValue list = new MsmsCollectionValue();
				list.add(nested);
				// A later sibling with the same name replaces an earlier one in this map.
				values.put(child.getName(), list);
			}
		}
	}

	/**
	 * The command element that holds the reply status: the one inside "administrator", found at
	 * any depth (a remote target nests one more command).
	 */
	private static Element findReplyCommand(Element element) {
		if ("administrator".equals(element.getName())) {
			return element.getChild("command");
		}
		for (Element child : children(element)) {
			Element found = findReplyCommand(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String getValue(Element element) {
		return element == null ? null : element.getAttributeValue(VALUE_ATTRIBUTE);
	}

	/**
	 * JDOM returns a raw List here; the cast gives the loops typed Elements.
	 */
	@SuppressWarnings("unchecked")
	private static List<Element> children(Element element) {
		return element.getChildren();
	}

	@Override
	public String toString() {
		return "status=" + error + ", content=" + content;
	}
}
