package com.obtaren.msms.persistent_database.queries.conditions;

/**
 * Despite the name, the value is emitted as a quoted string literal, not as a column reference.
 */
public class ColumnsEqualCond extends AQueryCondition {
	private String column = null;
	private String value = null;
	
	public ColumnsEqualCond(String column, String value) {
		this.column = column;
		this.value = value;
	}

	@Override
	public String toSQL() {
		StringBuilder resBuilder = new StringBuilder();
		// single quotes inside the literal are doubled so the value cannot end it
		String escapedValue = value == null ? null : value.replace("'", "''");
		resBuilder.append(column).append(" = ").append("'").append(escapedValue).append("'");
		return resBuilder.toString();
	}

}
