/*
 * Runs SELECT queries against the persistent database over pooled connections and turns the rows
 * into typed maps, value sets, DBObject records or per-row object-added notifications. Each public
 * method gets its SQL from the queries generator and then loops up to the errors handler's retry
 * count: take a connection, execute, convert, return. On SQLException it logs the error and passes
 * it to the errors handler with a flag for the final attempt. The finally block closes the JDBC
 * resources and releases the connection on every path. Condition values are bound by
 * PersistentDBHelper in table column order, the same order used to build the AND condition.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.ndb.DBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentObjectAction;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.queries.conditions.AndQueryCondition;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PersistentDBFetcher {
	private static final Logger log = Logger.getLogger(PersistentDBFetcher.class);
	/**
	 * Set once by the constructor and shared by every fetch. The pool hands out and takes back
	 * connections, and the handler decides what follows a failed attempt.
	 */
	private AQueriesGenerator queriesGenerator = null;
	private IPersistentDBConnectionsPool dbConnectionsPool = null;
	private APersistentDBErrorsHandler errorsHandler = null;

	public PersistentDBFetcher(AQueriesGenerator queriesGenerator, IPersistentDBConnectionsPool dbConnectionsPool, APersistentDBErrorsHandler errorsHandler) {
		this.queriesGenerator = queriesGenerator;
		this.dbConnectionsPool = dbConnectionsPool;
		this.errorsHandler = errorsHandler;
	}

	/**
	 * Returns one map per row, keyed by column name, holding only the requested columns, each read
	 * with the getter for its declared type. A null or empty condValues means no WHERE clause.
	 * condValues keys that are not table columns are left out of the condition, and the binder
	 * skips them too, so placeholders and values stay aligned.
	 */
	public List<Map<String, Object>> fetchFromTable(APersistentDBTable table, List<String> columnsToFetch, Map<String, Object> condValues) throws SQLException {
		AQueryCondition cond = null;
		if (condValues != null && !condValues.isEmpty()) {
			// The condition columns keep the table's column order, which is the order the binder
			// uses. For example, table columns [id, name, type] with condValues {type=2, id=7}
			// give the condition columns [id, type], bound at placeholders 1 and 2.
			List<String> condColumns = table.getColumnNames();
			condColumns.retainAll(condValues.keySet());
			cond = new AndQueryCondition(condColumns);
		}

		String query = queriesGenerator.selectFromTable(columnsToFetch, table.getTableName(), cond);
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + query);
		}
		PersistentDBHelper.instance().logSQL(query);

		// Each attempt starts with an empty result list, so rows read before a failure are not
		// carried into the retry.
		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; attempt++) {
			List<Map<String, Object>> res = new ArrayList<>();
			PersistentDBConnection con = null;
			PreparedStatement prepStmt = null;
			ResultSet resSet = null;
			try {
				con = dbConnectionsPool.getConnection();
				prepStmt = con.prepareStatement(query);

				// The statement is prepared on each attempt's connection, so the bind values are
				// set again on every retry.
				PersistentDBHelper.instance().setPrepStmtBindVars(prepStmt, table, condValues);
				resSet = prepStmt.executeQuery();
				while (resSet.next()) {
					Map<String, Object> resRow = new HashMap<>();
					res.add(resRow);
					for (String columnName : columnsToFetch) {
						// The table's declared type picks the JDBC getter; a column the table does
						// not declare is not handled here.
						DBDataTypeEnum columnType = table.getColumnType(columnName);
						Object value = PersistentDBHelper.instance().getColumnValueFromResult(columnName, columnType, resSet);
						if (value != null) { // skipping null values
							resRow.put(columnName, value);
						}
					}
				}
				return res;
			} catch (SQLException e) {
				log.error("Failed to fetch: " + query + " attempt=" + attempt, e);
				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES);
				// Receives the failed connection and whether this was the last attempt; if it
				// returns without throwing, the loop goes on to the next attempt.
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			} finally {
				PersistentDBHelper.instance().closeResultSet(resSet);
				PersistentDBHelper.instance().closePrepoaredStatement(prepStmt);
				// Runs after the returning attempt as well as after failed ones, so each attempt
				// gives its connection back to the pool.
				dbConnectionsPool.releaseConnection(con);
			}
		}
		// Reached only when every attempt failed and the handler threw nothing.
		return null;
	}

	/**
	 * Collects the distinct values of a single column. A row whose value was skipped as null has
	 * no key, so map.get yields null and the set can hold one null element.
	 */
	public Set<Object> fetchFromTable(APersistentDBTable table, String columnToFetch, Map<String, Object> condValues) throws SQLException {
		Set<Object> res = new HashSet<>();
		List<Map<String, Object>> resAsMapsList = fetchFromTable(table, Arrays.asList(columnToFetch), condValues);
		for (Map<String, Object> map : resAsMapsList) {
			Object value = map.get(columnToFetch);
			res.add(value);
		}
		return res;
	}

	public List<IDBObject> fetchTable(APersistentDBTable table) throws SQLException {
		return fetchTableAsIDBObjects(table, null);
	}

	/**
	 * Selects every column and converts the rows with resultSetToIDBObjects. With conditions it
	 * uses a prepared statement with bound values; without them it uses a plain Statement. The
	 * query is built inside the attempt, so the error log shows null if getting the connection
	 * failed.
	 */
	public List<IDBObject> fetchTableAsIDBObjects(APersistentDBTable table, Map<String, Object> condValues) throws SQLException {
		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; attempt++) {
			List<IDBObject> res = new ArrayList<>();
			String query = null;
			PersistentDBConnection con = null;
			Statement stmt = null;
			PreparedStatement prepStmt = null;
			ResultSet resSet = null;
			try {
				con = dbConnectionsPool.getConnection();
				if (condValues != null && !condValues.isEmpty()) {
					List<String> condColumns = table.getColumnNames();
					condColumns.retainAll(condValues.keySet());
					AQueryCondition cond = new AndQueryCondition(condColumns);

					query = queriesGenerator.selectAllFromTable(table.getTableName(), cond);
					if (log.isDebugEnabled()) {
						log.debug("SQL: " + query);
					}
					PersistentDBHelper.instance().logSQL(query);

					prepStmt = con.prepareStatement(query);
					PersistentDBHelper.instance().setPrepStmtBindVars(prepStmt, table, condValues);
					resSet = prepStmt.executeQuery();
				} else {
					query = queriesGenerator.selectAllFromTable(table.getTableName());
					if (log.isDebugEnabled()) {
						log.debug("SQL: " + query);
					}
					PersistentDBHelper.instance().logSQL(query);

					stmt = con.createStatement();
					resSet = stmt.executeQuery(query);
				}
				res = resultSetToIDBObjects(resSet);
				return res;
			} catch (SQLException e) {
				log.error("Failed to fetch: " + query + " attempt=" + attempt, e);
				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES);
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			} finally {
				// Both statement variables are closed because only one is set on a given attempt,
				// and the helper ignores null.
				PersistentDBHelper.instance().closeStatement(prepStmt);
				PersistentDBHelper.instance().closeStatement(stmt);
				PersistentDBHelper.instance().closeResultSet(resSet);
				dbConnectionsPool.releaseConnection(con);
			}
		}
		return null;
	}

	public List<IDBObject> fetchQueryAsIDBObjects(String query) throws SQLException {
		return fetchQueryAsIDBObjects(query, false);
	}

	/**
	 * Runs the caller's SQL text unchanged on a plain Statement. ignoreException only suppresses
	 * the error log. The handler still gets every failure, so retries and last-attempt handling
	 * are the same.
	 */
	public List<IDBObject> fetchQueryAsIDBObjects(String query, boolean ignoreException) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + query);
		}
		PersistentDBHelper.instance().logSQL(query);

		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; attempt++) {
			List<IDBObject> res = new ArrayList<>();
			PersistentDBConnection con = null;
			Statement stmt = null;
			ResultSet resSet = null;
			try {
				con = dbConnectionsPool.getConnection();
				stmt = con.createStatement();
				resSet = stmt.executeQuery(query);
				res = resultSetToIDBObjects(resSet);
				return res;
			} catch (SQLException e) {
				if (!ignoreException) {
					log.error("Failed to fetch: " + query + " attempt=" + attempt, e);
				}
				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES);
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			} finally {
				PersistentDBHelper.instance().closeStatement(stmt);
				PersistentDBHelper.instance().closeResultSet(resSet);
				dbConnectionsPool.releaseConnection(con);
			}
		}
		return null;
	}

	/**
	 * Builds one DBObject per row from every result column's value as a string, passing the
	 * 1-based row number as a string, so a three-row result yields "1", "2", "3". Names are read
	 * from the metadata once before the rows. JDBC indexes columns from 1, so metadata index i+1
	 * fills slot i.
	 */
	private List<IDBObject> resultSetToIDBObjects(ResultSet resSet) throws SQLException {
		List<IDBObject> res = new ArrayList<>();

		ResultSetMetaData resSetMetaData = resSet.getMetaData();
		int numOfColumns = resSetMetaData.getColumnCount();
		String[] columnNames = new String[numOfColumns];
		for (int i = 0; i < resSetMetaData.getColumnCount(); i++) {
			String columnName = resSetMetaData.getColumnName(i + 1);
			columnNames[i] = columnName;
		}

		int currRowNum = 0;
		while (resSet.next()) {
			currRowNum++;
			Map<String, String> currentRowMap = new HashMap<>();
			for (int i = 0; i < numOfColumns; i++) {
				String columnName = columnNames[i];
				String columnValue = resSet.getString(columnName);
				// Keys are lower-cased, so callers look fields up by their lower-case name
				// whatever case the driver reports.
				currentRowMap.put(columnName.toLowerCase(), columnValue);
			}
			IDBObject curentIDBObject = new DBObject(currentRowMap, Integer.toString(currRowNum), null);
			res.add(curentIDBObject);
		}
		return res;
	}

	/**
	 * Reads the whole table for the given type and passes each row to
	 * PersistentObjectAction.objectAdded, using the ID-column value as the object ID. Only the
	 * table's declared columns are read, and their keys keep the declared case. A table without an
	 * ID column is logged and nothing is queried.
	 */
	public void loadTable(PersistentDbObjectTypeEnum type) throws SQLException {
		APersistentDBTable table = type.getTable();
		String tableIDColumn = table.getIDColumn();
		if(tableIDColumn == null){
			log.error("The table " + table + " does not have ID column");
			return;
		}
		String query = queriesGenerator.selectAllFromTable(table.getTableName());
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + query);
		}
		PersistentDBHelper.instance().logSQL(query);

		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; attempt++) {
			PersistentDBConnection con = null;
			Statement stmt = null;
			ResultSet resSet = null;
			try {
				con = dbConnectionsPool.getConnection();
				stmt = con.createStatement();
				resSet = stmt.executeQuery(query);

				// Values are read by declared column name; a name absent from the result raises
				// SQLException and takes the retry path.
				List<String> columnNames = type.getTable().getColumnNames();
				while (resSet.next()) {
					Map<String, String> currentRowMap = new HashMap<>();
					for (String columnName : columnNames) {
						String columnValue = resSet.getString(columnName);
						currentRowMap.put(columnName, columnValue);
					}

					String objectID = currentRowMap.get(tableIDColumn);
					// Rows are passed on as they are read. If a later row fails, a retry runs the
					// query again and passes the earlier rows a second time.
					PersistentObjectAction.instance().objectAdded(type, objectID, currentRowMap);
				}
				return;
			} catch (SQLException e) {
				log.error("Failed to fetch: " + query + " attempt=" + attempt, e);
				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES);
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			} finally {
				PersistentDBHelper.instance().closeStatement(stmt);
				PersistentDBHelper.instance().closeResultSet(resSet);
				dbConnectionsPool.releaseConnection(con);
			}
		}
	}

	/**
	 * Reads the first column of the first row as a long, and returns null when there is no row.
	 * JDBC getLong yields 0 for SQL NULL, so a single NULL value comes back as 0.
	 */
	public Long getMaxValueAsLong(String tableName, String columnName) throws SQLException {
		String query = queriesGenerator.maxColumnValue(tableName, columnName);
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + query);
		}
		PersistentDBHelper.instance().logSQL(query);

		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; attempt++) {
			Long res = null;
			PersistentDBConnection con = null;
			Statement stmt = null;
			ResultSet resultSet = null;
			try {
				con = dbConnectionsPool.getConnection();
				stmt = con.createStatement();
				resultSet = stmt.executeQuery(query);
				if (resultSet.next()) {
					res = resultSet.getLong(1);
				}
				return res;
			} catch (SQLException e) {
				log.error("Failed to fetch: " + query + " attempt=" + attempt, e);
				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES);
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			} finally {
				PersistentDBHelper.instance().closeResultSet(resultSet);
				PersistentDBHelper.instance().closeStatement(stmt);
				dbConnectionsPool.releaseConnection(con);
			}
		}
		return null;
	}
}
