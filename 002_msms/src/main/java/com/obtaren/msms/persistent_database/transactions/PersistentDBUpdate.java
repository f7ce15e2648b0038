/*
 * UPDATE action: value maps give the SET columns, while condition maps plus an optional explicit
 * condition give the WHERE clause; one update runs per assignment.
 */
package com.obtaren.msms.persistent_database.transactions;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.List;
import java.util.Map;

public class PersistentDBUpdate extends APersistentDBAction {

	public PersistentDBUpdate(APersistentDBTable table, Map<String,Object> valuesVars, Map<String,Object> conditionVars, AQueryCondition condition) {
		super(DBActionTypesEnum.UPDATE, table, valuesVars, conditionVars, condition);
	}
	
	public PersistentDBUpdate(APersistentDBTable table, Map<String,Object> valuesVars, Map<String,Object> conditionVars) {
		this(table, valuesVars, conditionVars, null);
	}
	
	/**
	 * Overridden only to make it public, so callers can add more rows after construction.
	 */
	@Override
	public void addBindVariablesAssignment(Map<String,Object> valuesVars, Map<String,Object> conditionVars) {
		super.addBindVariablesAssignment(valuesVars, conditionVars);
	}

	@Override
	protected String getSQL(AQueriesGenerator queriesGenerator) {
		// The SET column list comes from the first assignment; execute binds those values at
		// indexes 1 to n and the condition values from n+1.
		List<String> assignedColumns = getAssignedColumnsSet();

		AQueryCondition cond = getQueryCondition(queriesGenerator);

		return queriesGenerator.updateTableUsingBindVars(assignedColumns, table, cond);
	}
}
