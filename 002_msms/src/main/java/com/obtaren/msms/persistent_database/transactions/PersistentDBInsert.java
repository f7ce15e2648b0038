/*
 * INSERT action that writes one row per bind-variable assignment, using value maps only.
 */
package com.obtaren.msms.persistent_database.transactions;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.List;
import java.util.Map;

public class PersistentDBInsert extends APersistentDBAction {

	/**
	 * varsAssignment may be null, in which case rows come only from addBindVariablesAssignment.
	 */
	public PersistentDBInsert(APersistentDBTable table, Map<String,Object> varsAssignment) {
		super(DBActionTypesEnum.INSERT, table, varsAssignment, null, null);
	}

	public PersistentDBInsert(APersistentDBTable table) {
		this(table, null);
	}

	public void addBindVariablesAssignment(Map<String,Object> valuesVars) {
		super.addBindVariablesAssignment(valuesVars, null);
	}

//------------------------------------------------------Executing Transaction -------------------------------------------------------------------------------

	@Override
	protected String getSQL(AQueriesGenerator queriesGenerator) {

		List<String> columns = table.getColumnNames();

		List<String> assignedColumns = getAssignedColumnsSet();
		// Keeps only the table columns present in the first assignment's keys, in table order, so
		// the placeholder order follows the table's column list.
		columns.retainAll(assignedColumns);

		return queriesGenerator.insertIntoTableUsingBindVars(columns, table);
	}

}
