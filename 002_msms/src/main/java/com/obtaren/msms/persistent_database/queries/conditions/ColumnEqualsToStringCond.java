package com.obtaren.msms.persistent_database.queries.conditions;

/**
 * Compares the column with a quoted string literal. A null value renders as the text 'null', not
 * SQL NULL.
 */
public class ColumnEqualsToStringCond extends AQueryCondition {
	private String column = null;
	private String value = null;
	
	public ColumnEqualsToStringCond(String column, String value) {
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
