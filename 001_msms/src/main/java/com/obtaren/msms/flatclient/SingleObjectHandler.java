/*
 * Collects the valued fields of a response object into one map and passes it to the response
 * handler once the enclosing element closes. Each level of nesting has an optional set of allowed
 * element names. An element that is not allowed, or one that carries a value attribute, turns on
 * skipping for all of its descendants until the element closes.
 */
package com.obtaren.msms.flatclient;

import com.obtaren.msms.common.StringStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class SingleObjectHandler implements IElementHandler {

	/**
	 * Allowed element names per nesting level; a level with no set accepts any name.
	 */
	private Map<Integer, Set<String>> requiredObjectFields = new HashMap<Integer, Set<String>>();

	private StringStack keys = new StringStack("", "");

	/**
	 * The level where skipping began, or -1 when not skipping.
	 */
	private int skippedTillLevel = -1;

	private Map<String, String> objectValues = null;

	private static final String VALUE_ATTRIBUTE = "value";
	private static final String ID_ATTRIBUTE = "id";

	public SingleObjectHandler() {
		super();
	}

	/**
	 * Must run before any element events, because objectValues is created only here.
	 */
	public void init(String objectName) {
		this.requiredObjectFields.clear();
		this.objectValues = new HashMap<String, String>();
		if (objectName != null) {
			Set<String> set = new HashSet<String>();
			set.add(objectName);
			this.requiredObjectFields.put(0, set);
		}
	}

	/**
	 * Null or empty fields leave any earlier set for that level in place.
	 */
	public void updateRequiredFields(int level, String[] fields) {
		if (fields == null || fields.length <= 0) {
			return;
		}
		Set<String> set = new HashSet<String>();
		for (String field : fields) {
			set.add(field);
		}
		this.requiredObjectFields.put(level, set);
	}

	private boolean isSkip(String elementName, int level) {
		if (this.skippedTillLevel > -1) {
			return true;
		}

		Set<String> elements = this.requiredObjectFields.get(level);
		if (elements == null) {
			return false;
		}

		return !elements.contains(elementName);
	}

	/**
	 * An element that is not allowed still pushes an empty token, so the matching endElement pops
	 * the same depth.
	 */
	public boolean startElement(String elementName, Attributes  atts, ISAXResponseHandler responseHandler) {
		int oldLevel = this.keys.getLevel();

		if (isSkip(elementName, oldLevel)) {
			if (this.skippedTillLevel == -1) {
				this.skippedTillLevel = oldLevel;
			}
			this.keys.addToken("");
			return false;
		}

		String id = null;
		String value = null;
		// read the value and id attributes.
		int nAtts = atts.getLength();
		for (int i = 0; i < nAtts; i++) {
			if (VALUE_ATTRIBUTE.equals(atts.getLocalName(i))) {
				value =  atts.getValue(i);
			} else if (ID_ATTRIBUTE.equals(atts.getLocalName(i))) {
				id = atts.getValue(i);
			}
		}

		// Computed before the push, so the handler gets the parent's level; a repeated value or id
		// attribute keeps its last occurrence.
		String key = responseHandler.getKey(elementName, id, value, this.keys.getLevel());

		this.keys.addToken(key);
		// A valued element is a leaf: skippedTillLevel becomes its parent level, so its children
		// are ignored.
		if (value != null) {
			this.objectValues.put(this.keys.toString(), value);
			this.skippedTillLevel = oldLevel;
		}

		return true;
	}

	/**
	 * Reports done only when an end arrives with the keys at level 0. That is the element that
	 * handed control to this handler, so every object inside it lands in the same map, delivered
	 * under key "0".
	 */
	public boolean endElement(String elementName, ISAXResponseHandler responseHandler) {
		if (this.keys.getLevel() == 0) {
			responseHandler.addObject("0", this.objectValues);
			return true;
		} else {
			this.keys.removeLastToken();

			int level = this.keys.getLevel();
			// For example, with skipping started at level 1, popping back to level 1 ends the
			// skip, so the next sibling is checked again.
			if (level <= this.skippedTillLevel) {
				this.skippedTillLevel = -1;
			}

			return false;
		}
	}

}
