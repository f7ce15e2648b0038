/*
 * Base for query conditions, each rendering itself as an SQL fragment.
 */
package com.obtaren.msms.persistent_database.queries.conditions;

public abstract class AQueryCondition {
	public abstract String toSQL();
	
	@Override
	public String toString() {
		return toSQL();
	}
}
