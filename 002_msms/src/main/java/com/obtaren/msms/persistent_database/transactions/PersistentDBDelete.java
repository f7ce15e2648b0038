/*
 * DELETE action whose WHERE clause comes from condition-column bind variables, an explicit
 * condition, or both.
 */
package com.obtaren.msms.persistent_database.transactions;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.Map;

public class PersistentDBDelete extends APersistentDBAction {
	
	public PersistentDBDelete(APersistentDBTable table, Map<String,Object> conditionVars, AQueryCondition condition) {
		super(DBActionTypesEnum.DELETE, table, null, conditionVars, condition);
	}
	
	/**
	 * With useBindVars false, execute runs the generated statement directly; the flag is set after
	 * this(...) because the base constructor leaves it true.
	 */
	public PersistentDBDelete(APersistentDBTable table, AQueryCondition condition, boolean useBindVars) {
		this(table, null, condition);
		this.useBindVars = useBindVars;
	}
 
	public PersistentDBDelete(APersistentDBTable table, Map<String,Object> conditionVars) {
		this(table, conditionVars, null);
	}
	
	/**
	 * With no condition and bind variables on, execute does nothing until an assignment is added.
	 */
	public PersistentDBDelete(APersistentDBTable table) {
		this(table, null, null);
	}
	
	/**
	 * Each call adds one more row of condition values; a delete never carries value variables.
	 */
	public void addBindVariablesAssignment(Map<String,Object> conditionVars) {
		super.addBindVariablesAssignment(null, conditionVars);
	}

//------------------------------------------------------Executing Transaction -------------------------------------------------------------------------------

	@Override
	protected String getSQL(AQueriesGenerator queriesGenerator) {
		AQueryCondition cond = getQueryCondition(queriesGenerator);

		return queriesGenerator.deleteFromTable(table, cond);
	}
}
