/*
 * Maps xpaths of a template to the aliases that parsed values and nested objects are reported
 * under. Callers register paths with the add methods. Readers then ask, per path, whether it is a
 * value, an object with its own nested Definition, or neither, and which alias it has. Nested
 * Definitions form a tree that toString prints with deeper indentation per level.
 */
package com.obtaren.msms;

import java.util.Map;
import java.util.TreeMap;

/**
 * Template of an xml read by SAXClient, built by DefinitionBuilder. Value paths (element text or
 * attributes, e.g. "./management/ip/@value") map to the alias the value is stored under. Object
 * paths map to a nested Definition, whose paths start again below the object element, and to the
 * alias of that object.
 */
public class Definition {

	/**
	 * Keyed by path. The TreeMap keeps paths sorted, so toString lists them in string order.
	 * Adding the same path again replaces its alias.
	 */
	private Map<String, String> valueAliases = new TreeMap<String, String>();
	private Map<String, Definition> objects = new TreeMap<String, Definition>();
	/**
	 * Always filled together with objects in addObjectDefinition, so every key of objects has an
	 * alias here; toString looks the alias up by that same key.
	 */
	private Map<String, String> objectAliases = new TreeMap<String, String>();

	public void addValueDefinition(String xpath, String alias) {
		valueAliases.put(xpath, alias);
	}

	public void addObjectDefinition(String xpath, Definition definition, String alias) {
		objects.put(xpath, definition);
		objectAliases.put(xpath, alias);
	}

	/**
	 * Nested definition of the object element at this path, or null if it is not an object.
	 */
	public Definition getXpathToObject(String xpath) {
		return objects.get(xpath);
	}

	public boolean isXpathToValue(String xpath) {
		return valueAliases.containsKey(xpath);
	}

	/**
	 * Alias of the object or value at this path, or null if the path is neither.
	 */
	public String getAlias(String xpath) {
		// The object alias is looked up first, so a path registered as both an object and a value
		// reports the object's alias.
		String alias = objectAliases.get(xpath);
		if (alias == null) {
			alias = valueAliases.get(xpath);
		}
		return alias;
	}

	/**
	 * One line per path, indented by level; nested definitions follow their object one level
	 * deeper.
	 */
	public String toString(int level) {
		// Two spaces per level, so level 2 gives four. Example at level 0: "./a -> x", then "./o
		// -> object O", then the lines of O's nested definition indented by two spaces.
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; i++) {
			indent.append("  ");
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> value : valueAliases.entrySet()) {
			sb.append(indent).append(value.getKey()).append(" -> ").append(value.getValue()).append("\n");
		}
		for (Map.Entry<String, Definition> object : objects.entrySet()) {
			sb.append(indent).append(object.getKey()).append(" -> object ")
					.append(objectAliases.get(object.getKey())).append("\n");
			sb.append(object.getValue().toString(level + 1));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}
}
