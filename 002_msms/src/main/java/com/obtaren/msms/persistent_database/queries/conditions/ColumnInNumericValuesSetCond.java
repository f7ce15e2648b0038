/*
 * Renders column in (...) with the numbers unquoted, joined by PersistentDBHelper's
 * collectionToString with a comma separator. The collection is kept by reference, so its contents
 * at the time toSQL runs are what gets written.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;

import java.util.Collection;

public class ColumnInNumericValuesSetCond extends AQueryCondition {
	private String column = null;
	private Collection<? extends Number> values = null;
	
	public ColumnInNumericValuesSetCond(String column, Collection<? extends Number> values) {
		this.column = column;
		this.values = values;
	}

	@Override
	public String toSQL() {
		StringBuilder resBuilder = new StringBuilder();
		String valuesAsStr = PersistentDBHelper.instance().collectionToString(values, ",");
		resBuilder.append(column).append(" in ").append("(").append(valuesAsStr).append(")");
		return resBuilder.toString();
	}
}
