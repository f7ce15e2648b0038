/*
 * Renders column = ? with a placeholder, so the value is supplied later as a bound parameter
 * rather than written into the SQL.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

public class ColumnEqualsToBindVarCond extends AQueryCondition {
	private String column = null;
	
	public ColumnEqualsToBindVarCond(String column) {
		this.column = column;
	}

	@Override
	public String toSQL() {
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append(column).append(" = ").append("?");
		return resBuilder.toString();
	}

}
