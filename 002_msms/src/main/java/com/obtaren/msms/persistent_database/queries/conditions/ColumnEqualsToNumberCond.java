/*
 * Renders column = value with the number unquoted through its string form, so 5 gives col = 5 and
 * a null value gives col = null.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

public class ColumnEqualsToNumberCond extends AQueryCondition {
	private String column = null;
	private Number value = null;
	
	public ColumnEqualsToNumberCond(String column, Number value) {
		this.column = column;
		this.value = value;
	}

	@Override
	public String toSQL() {
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append(column).append(" = ").append(value);
		return resBuilder.toString();
	}

}
