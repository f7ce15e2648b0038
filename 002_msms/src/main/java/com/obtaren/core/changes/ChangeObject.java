/*
 * Holds one parsed change of a system's object list and derives structure from its dotted context.
 * The master type, the complex flag and the first id are all worked out again from that one string
 * on each call; nothing is cached. The field map can be filled after construction through addData
 * or setData, and getObjectData always returns null.
 */
package com.obtaren.core.changes;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * One change of a system's objects, as the system's changes command reports it: its change index,
 * its type (ELEMENT_ADDED, ELEMENT_CHANGED, ELEMENT_REMOVED, ...), its context and the id of the
 * object, with the object's fields.
 * <p>
 * The context names the object list, e.g. "exported_volumes". A complex context also names the
 * object the change is inside of, and the part of it: "exported_hosts.h1.luns" is a change of an
 * element of the luns of host h1; its master type is "exported_hosts" and its first id "h1".
 */
public class ChangeObject {

	private final long changeIndex;
	private final String changeType;
	private final String context;
	private final String objectId;
	private final boolean isDomainChange;
	private Map<String, String> data;

	/**
	 * @param objectId the changed object's id; null is kept as "" (an object without id)
	 * @param data the object's fields
	 */
	public ChangeObject(long changeIndex, String changeType, String context, String objectId, Map<String, String> data,
			boolean isDomainChange) {
		this.changeIndex = changeIndex;
		this.changeType = changeType;
		this.context = context;
		// Keeping "" instead of null means getObjectID and toString never give a null id.
		this.objectId = (objectId == null) ? "" : objectId;
		this.data = data;
		this.isDomainChange = isDomainChange;
	}

	public long getChangeIndex() {
		return changeIndex;
	}

	public String getChangeType() {
		return changeType;
	}

	/**
	 * @return the whole context of the change
	 */
	public String getObjectType() {
		return context;
	}

	/**
	 * @return the context up to its first '.', e.g. "exported_hosts" of "exported_hosts.h1.luns"
	 */
	public String getMasterObjectType() {
		if (context == null)
			return null;
		int dot = context.indexOf('.');
		return (dot < 0) ? context : context.substring(0, dot);
	}

	/**
	 * @return true when the context names an object the change is inside of
	 */
	public boolean isComplexedContext() {
		return context != null && context.indexOf('.') >= 0;
	}

	/**
	 * @return the id of the object a complex context names (its second part), or null for a
	 *         simple context
	 */
	public String getFirstId() {
		// A context such as "a." has a dot, so it counts as complex, but it splits to the single
		// part "a", so its first id is "".
		if (!isComplexedContext())
			return null;
		// split takes a regular expression, so the dot is escaped. "exported_hosts.h1.luns" gives
		// three parts, and parts[1] is "h1".
		String[] parts = context.split("\\.");
		return (parts.length > 1) ? parts[1] : "";
	}

	public String getObjectID() {
		return objectId;
	}

	public boolean isDomainChange() {
		return isDomainChange;
	}

	/**
	 * @return the object's fields
	 */
	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public void addData(String key, String value) {
		// The map is made on first use, so a change built with null data can still collect its
		// fields one by one.
		if (data == null)
			data = new HashMap<String, String>();
		data.put(key, value);
	}

	/**
	 * The change as an XML element, for a reply read into a document. Changes are read with SAX,
	 * straight into getData, so there is none: null.
	 */
	public Element getObjectData() {
		return null;
	}

	@Override
	public String toString() {
		return "change " + changeIndex + " " + changeType + " " + context + " [" + objectId + "]";
	}
}
