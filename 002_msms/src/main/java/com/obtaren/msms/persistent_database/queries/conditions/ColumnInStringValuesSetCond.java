/*
 * Renders column in ('a','b') for a set of strings, quoting each value and doubling any single
 * quotes inside it; a null element is written as 'null'.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

import java.util.Collection;

public class ColumnInStringValuesSetCond extends AQueryCondition {
	private String column = null;
	private Collection<String> values = null;
	
	public ColumnInStringValuesSetCond(String column, Collection<String> values) {
		this.column = column;
		this.values = values;
	}

	@Override
	public String toSQL() {
		StringBuilder resBuilder = new StringBuilder();
		String valuesAsStr = getValuesAsString();
		resBuilder.append(column).append(" in ").append("(").append(valuesAsStr).append(")");
		return resBuilder.toString();
	}

	private String getValuesAsString() {
		StringBuilder resBuilder = new StringBuilder();
		for (String val : values) {
			// single quotes inside the literal are doubled so the value cannot end it
			String escapedVal = val == null ? null : val.replace("'", "''");
			resBuilder.append("'").append(escapedVal).append("'").append(",");
		}
		// With no values the builder is empty and the substring call that drops the last comma
		// throws, so at least one value is required.
		String res = resBuilder.toString();
		// drop the trailing comma
		res = res.substring(0, res.length() - 1);
		return res;
	}
}
