/*
 * Joins collections and sorted maps into comma-separated strings, returning an empty string on
 * null.
 */
package com.obtaren.utils;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns collections into the single-string field values shown to clients.
 */
public class GeneralOperations {

	/** @return the values joined by ","; empty for null or an empty collection */
	public static String setToString(Collection<String> values) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			// The comma is added only once text is present, e.g. ["a", "b"] gives "a,b".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/** @return the entries as key:value joined by ",", in key order; empty for null */
	public static String treeMapToString(TreeMap<String, String> map) {
		if (map == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// TreeMap iterates in key order, so {b=2, a=1} gives "a:1,b:2".
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}
}
