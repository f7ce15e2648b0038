/*
 * Base for a single INSERT, UPDATE or DELETE against one table. A subclass builds the SQL text in
 * getSQL, helped by getAssignedColumnsSet and getQueryCondition, which derive column lists from
 * the first stored bind-variable assignment. execute then either runs that SQL once as a plain
 * statement or, with bind variables, prepares and runs it once per assignment, binding value
 * variables first and condition variables after them. execute never commits; it only uses the
 * connection it is given.
 */
package com.obtaren.msms.persistent_database.transactions;

import com.obtaren.msms.persistent_database.infra.PersistentDBConnection;
import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.queries.conditions.AndQueryCondition;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class APersistentDBAction {

	private static final Logger log = Logger.getLogger(APersistentDBAction.class);

	protected DBActionTypesEnum actionType = null;
	protected APersistentDBTable table = null;

	/**
	 * When false, execute ignores bindVarsAssignments and runs the generated SQL as is; when true,
	 * nothing runs until at least one assignment exists.
	 */
	protected boolean useBindVars = true;

	/**
	 * One entry per row; all entries run against SQL built once from the first entry, so each
	 * should carry the same column keys as the first.
	 */
	protected List<BindVariablesAssignment> bindVarsAssignments = new ArrayList<BindVariablesAssignment>();

	protected AQueryCondition condition = null;

	/**
	 * Sets useBindVars after delegating so the given value replaces the default true; no
	 * assignment is added by this constructor.
	 */
	protected APersistentDBAction(DBActionTypesEnum actionType, APersistentDBTable table, AQueryCondition condition, boolean useBindVars) {
		this(actionType, table, null, null, condition);
		this.useBindVars = useBindVars;
	}
	
	protected APersistentDBAction(DBActionTypesEnum actionType, APersistentDBTable table) {
		this(actionType, table, null, null, null);
	}

	protected APersistentDBAction(
			DBActionTypesEnum actionType,
			APersistentDBTable table,
			Map<String, Object> valuesVars,
			Map<String, Object> conditionVars,
			AQueryCondition condition) {

		this.actionType = actionType;
		this.table = table;
		this.condition = condition;

		// An assignment is recorded only when at least one of the two maps is given.
		if (valuesVars != null || conditionVars != null)
			addBindVariablesAssignment(valuesVars, conditionVars);
	}

	/**
	 * The pair is stored only when the helper validates both maps against the table; a rejected
	 * pair is dropped without an error.
	 */
	protected void addBindVariablesAssignment(Map<String, Object> valuesVars, Map<String, Object> conditionVars) {
		if (PersistentDBHelper.instance().validateVarsAssignment(table, valuesVars) &&
				PersistentDBHelper.instance().validateVarsAssignment(table, conditionVars)) {

			BindVariablesAssignment assignment = new BindVariablesAssignment(valuesVars, conditionVars);
			bindVarsAssignments.add(assignment);
		}
	}

	public DBActionTypesEnum getActionType()
	{
		return actionType;
	}

	public APersistentDBTable getTable()
	{
		return table;
	}

	protected abstract String getSQL(AQueriesGenerator queriesGenerator);

	// ------------------------------------------------------Executing Transaction -------------------------------------------------------------------------------

	public void execute(AQueriesGenerator queriesGenerator, PersistentDBConnection con) throws SQLException
	{
		// With bind variables on and no assignments there is nothing to bind, so the action does
		// nothing.
		if (useBindVars && bindVarsAssignments.isEmpty())
			return;

		// Built once and reused for every assignment below.
		String sql = getSQL(queriesGenerator);
		// with no bind vars
		if (!useBindVars) {
			if (log.isDebugEnabled())
				log.debug("SQL: " + sql);

			PersistentDBHelper.instance().logSQL(sql);

			Statement stmt = null;
			try
			{
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
			}
			catch (SQLException e)
			{
				log.error("Failed to execute SQL: " + sql);

				throw e;
			}
			finally
			{
				PersistentDBHelper.instance().closeStatement(stmt);
			}
		}
		// with bind vars
		else {
			// Each assignment gets its own prepared statement and update; a failure rethrows and
			// skips the remaining assignments.
			for (BindVariablesAssignment bindVars : bindVarsAssignments) {
				if (log.isDebugEnabled()) {
					String logMsg = PersistentDBHelper.instance().sqlAndBindVarsAssignmentToString(sql, bindVars);
					log.debug(logMsg);
				}

				PersistentDBHelper.instance().logSQL(PersistentDBHelper.instance().sqlAndBindVarsAssignmentToString(sql, bindVars));

				PreparedStatement prepStmt = null;
				try
				{
					prepStmt = con.prepareStatement(sql);

					Map<String, Object> valuesVarsAssignment = bindVars.getValuesVariables();
					PersistentDBHelper.instance().setPrepStmtBindVars(prepStmt, table, valuesVarsAssignment);

					//determine first free bind var
					int firstBindVarIndex = valuesVarsAssignment != null ? valuesVarsAssignment.size() + 1 : 1;

					// Condition variables are bound starting right after the value variables: with
					// 3 value entries they take indexes 4 onward, and with no value map they start
					// at 1.
					Map<String, Object> condVarsAssignment = bindVars.getConditionVariables();
					PersistentDBHelper.instance().setPrepStmtBindVars(prepStmt, table, condVarsAssignment, firstBindVarIndex);

					prepStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					log.error("Failed to execute SQL: " + sql, e);

					throw e;
				}
				finally
				{
					// Runs on success and failure, so a statement is never left open by this
					// method.
					PersistentDBHelper.instance().closePrepoaredStatement(prepStmt);
				}
			}
		}
	}

	/**
	 * Table columns that appear as keys in the first assignment's value map, in table column
	 * order; null when there are no assignments or that map is null.
	 */
	protected List<String> getAssignedColumnsSet()
	{
		if (bindVarsAssignments.isEmpty())
			return null;

		BindVariablesAssignment assignment = bindVarsAssignments.get(0);

		Map<String, Object> assignmentMap = assignment.getValuesVariables();

		if (assignmentMap == null)
			return null;
		else {
			List<String> res = table.getColumnNames();
			//remove all not-assigned columns
			res.retainAll(assignmentMap.keySet());
			return res;
		}
	}

	/**
	 * Like getAssignedColumnsSet but for the condition map, and also null when bind variables are
	 * off, so a plain-statement action gets no column condition.
	 */
	protected List<String> getConditionColumnsSet()
	{
		if (bindVarsAssignments.isEmpty() || !useBindVars)
			return null;

		BindVariablesAssignment assignment = bindVarsAssignments.get(0);
		Map<String, Object> assignmentMap = assignment.getConditionVariables();

		if (assignmentMap == null)
			return null;
		else {
			List<String> res = table.getColumnNames();
			res.retainAll(assignmentMap.keySet());
			return res;
		}
	}

	/**
	 * Joins the AND over the condition columns with the explicit condition: condition columns [ID]
	 * plus a given condition yield AND(AND(ID), condition); either alone is returned unchanged,
	 * and null when neither exists.
	 */
	protected AQueryCondition getQueryCondition(AQueriesGenerator queriesGenerator)
	{
		List<String> conditionColumns = getConditionColumnsSet();

		//create AND condition depending on columns names with =?
		AQueryCondition andColumnsCond = null;
		if (conditionColumns != null && !conditionColumns.isEmpty())
			andColumnsCond = new AndQueryCondition(conditionColumns);

		if (andColumnsCond == null && condition == null)
			return null;

		if (andColumnsCond != null && condition == null)
			return andColumnsCond;

		if (andColumnsCond == null && condition != null)
			return condition;

		if (andColumnsCond != null && condition != null) {
			AndQueryCondition res = new AndQueryCondition();
			res.addCondition(andColumnsCond);
			res.addCondition(condition);
			return res;
		}

		return null;
	}
}
