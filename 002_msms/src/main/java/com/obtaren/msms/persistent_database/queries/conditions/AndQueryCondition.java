/*
 * Combines conditions with AND into one SQL fragment; parts come from addCondition or from column
 * names, and toSQL renders them in list order.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AndQueryCondition extends AQueryCondition {
	
	private List<AQueryCondition> conditions = new ArrayList<AQueryCondition>();
	public AndQueryCondition() {
	}
	
	public void addCondition(AQueryCondition cond) {
		conditions.add(cond);
	}
	
	/**
	 * Each column becomes column = ?, so the placeholders follow the collection's iteration order
	 * and must be bound in that order.
	 */
	public AndQueryCondition(Collection<String> columns) {
		for (String column : columns) {
			ColumnEqualsToBindVarCond cond = new ColumnEqualsToBindVarCond(column);
			addCondition(cond);
		}
	}

	@Override
	public String toSQL() {
		StringBuilder res = new StringBuilder();
		// No parts gives null, and a single part is returned without parentheses; parts a = ? and
		// b = 5 give (a = ?) AND (b = 5).
		if (conditions.isEmpty()) {
			return null;
		} else if (conditions.size() == 1) {
			return conditions.get(0).toSQL();
		} else {
			for (int i = 0; i < conditions.size(); i++) {
				String cond = conditions.get(i).toSQL();
				res.append("(").append(cond).append(")");
				if (i < conditions.size() - 1) {
					res.append(" AND ");
				}
			}
		}
		return res.toString();
	}
}
