/*
 * Entry point for schema and data work on the persistent database: table existence checks, create,
 * drop and truncate, index creation, batch execution and fetch calls. Subclasses supply the
 * dialect through getQueriesBuilder, getErrorsHandler and getTablesCreator. The fetch methods and
 * isTableExist delegate to the fetcher field, which must be set before they are called. DDL
 * statements share executeUpdate, which retries on a pooled connection and commits each success.
 * Data changes go through DBTransactionBatch with the same pool and errors handler.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDBBackupParams;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.DBTableIndex;
import com.obtaren.msms.persistent_database.transactions.APersistentDBAction;
import com.obtaren.msms.persistent_database.transactions.DBTransactionBatch;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract  class APersistentDBUtils {

	private static final Logger log = Logger.getLogger(APersistentDBUtils.class);
	
	protected IPersistentDBConnectionsPool dbConnectionsPool = null;
	protected PersistentDBFetcher fetcher = null;
	protected SchemaManager schemaManager = null;
	
	public static final int IN_CONDITION_SPLIT_COUNT = 20;

	
	protected APersistentDBUtils(IPersistentDBConnectionsPool dbConnectionsPool) {
		this.dbConnectionsPool = dbConnectionsPool;
		// SchemaManager receives this utility object, and createOrUpdateSchema and dropSchema
		// delegate to it.
		this.schemaManager = new SchemaManager(this);
	}
	
	protected abstract AQueriesGenerator getQueriesBuilder();
	
	protected abstract APersistentDBErrorsHandler getErrorsHandler();

	protected abstract APersistentTablesCreator getTablesCreator();
		
	
	/**
	 * Probes the table with a query that selects no rows; if the query runs, the table exists. If
	 * the errors handler's isTableAlreadyExists accepts the exception, the result is false, and
	 * any other exception is rethrown.
	 */
	public boolean isTableExist(String tableName) throws SQLException {
		boolean res = false;
		String query = getQueriesBuilder().selectZeroRowsFromTable(tableName);
		try {
			fetcher.fetchQueryAsIDBObjects(query, true);
			res = true;
		}
		catch (SQLException e) {
			if (getErrorsHandler().isTableAlreadyExists(e)) {
				res = false;
			}
			else {
				throw e;
			}
		}
		return res;
	}
	
	public void createTable(APersistentDBTable table) throws SQLException {
		getTablesCreator().createTable(table);
	}
		
	public void createTableIfNotExists(APersistentDBTable table) throws SQLException {
		boolean tableExists = isTableExist(table.getTableName());
		if (!tableExists) {
			createTable(table);
		}
	}
		
	public void dropTable(String tableName) throws SQLException {
		String sql = getQueriesBuilder().dropTable(tableName);
		try {
			executeUpdate(sql);
		}
		catch (SQLException e) {
			// By this point executeUpdate has already used up its retries; the error is logged
			// with the table name and passed on.
			log.error("Failed to drop table " + tableName);
			throw e;
		}
	}
	
	public void dropTableIfExists(String tableName) throws SQLException {
		boolean tableExists = isTableExist(tableName);
		if (tableExists) {
			dropTable(tableName);
		}
	}
	
	public void truncateTable(String tableName) throws SQLException {
		String sql = getQueriesBuilder().truncateTable(tableName);
		try {
			executeUpdate(sql);
		}
		catch (SQLException e) {
			log.error("Failed to truncate table " + tableName);
			throw e;
		}
	}
	
	
	/**
	 * Builds and executes SQL from DB transaction object.
	 * 
	 * @param transaction
	 * @throws SQLException
	 */
	public void executeTransactionBatch(DBTransactionBatch transaction) throws SQLException {
		transaction.executeBatch(getQueriesBuilder(), dbConnectionsPool, getErrorsHandler());
	}
	
	
	/**
	 * Wraps the single action in a fresh batch, so it follows the same batch path, pool and
	 * handler as executeTransactionBatch.
	 */
	public void executeDBAction(APersistentDBAction action) throws SQLException {
		DBTransactionBatch batch = new DBTransactionBatch();
		batch.addDBAction(action);
		batch.executeBatch(getQueriesBuilder(), dbConnectionsPool, getErrorsHandler());
	}
	

	public List<IDBObject> fetchByQueryAsIDBObjects(String query) throws SQLException {
		return fetcher.fetchQueryAsIDBObjects(query);
	}
	
	public List<IDBObject> fetchTableAsIDBObjects(APersistentDBTable table) throws SQLException {
		// Passes null as the condition map; the fetcher decides what null means.
		return fetchTableAsIDBObjects(table, null);
	}
	
	public List<IDBObject> fetchTableAsIDBObjects(APersistentDBTable table, Map<String, Object> condValues) throws SQLException {
		return fetcher.fetchTableAsIDBObjects(table, condValues);
	}
	
	
	public List<Map<String, Object>> fetchFromTable(APersistentDBTable table, List<String> columnsToFetch, Map<String, Object> condValues) throws SQLException {
		return fetcher.fetchFromTable(table, columnsToFetch, condValues);
	}
	
	
	/**
	 * Resolves the table from its name through PersistentDbObjectTypeEnum and requests every
	 * column the table declares.
	 */
	public List<Map<String, Object>> fetchFromTable(String tableName, Map<String, Object> condValues) throws SQLException {
		PersistentDbObjectTypeEnum type = PersistentDbObjectTypeEnum.getType(tableName);
		APersistentDBTable table = type.getTable();
		return fetcher.fetchFromTable(table, table.getColumnNames(), condValues);
	}
	
	public Set<Object> fetchFromTable(APersistentDBTable table, String columnToFetch, Map<String, Object> condValues) throws SQLException {
		return fetcher.fetchFromTable(table, columnToFetch, condValues);
	}
	
	
	public Long getMaxValueAsLong(String tableName, String columnName) throws SQLException {
		return fetcher.getMaxValueAsLong(tableName, columnName);
	}
	
	
	
	/**
	 * Load all persistent objects.
	 */
	public void loadAllPersistentObjects() {
		// Only types marked visible are loaded. A failure on one table is logged and swallowed, so
		// the loop moves on to the remaining types and the method throws no SQLException.
		for (PersistentDbObjectTypeEnum type : PersistentDbObjectTypeEnum.values()) {
			if (type.isVisibleObject()) {
				try {
					if (log.isDebugEnabled()) {
						log.debug("Loading table of type " + type);
					}
					fetcher.loadTable(type);

				}
				catch (SQLException e) {
					log.error("Failed to load table of type " + type, e);
				}
			}
		}
	}
	
	
	/**
	 * Creates or updates DB tables to the last version.
	 * @throws SQLException 
	 */
	public void createOrUpdateSchema() throws SQLException {
		schemaManager.createOrUpdateSchema();
	}
	
	
	/**
	 * Drops MSMS schema from the database.
	 * @throws SQLException 
	 */
	public void dropSchema() throws SQLException {
		schemaManager.dropSchema();
	}
	
	
	public void createTableIndexes(APersistentDBTable table) throws SQLException {
		for (DBTableIndex index : table.getIndexes()) {
			createIndexIfNotExists(table.getTableName(), index);
		}
	}
	
	
	/**
	 * Issues the create without checking first and accepts an already-exists error, so a second
	 * call for the same index does not throw. The exception seen here is whatever executeUpdate
	 * lets out after its retries.
	 */
	protected void createIndexIfNotExists(String tableName, DBTableIndex index) throws SQLException {
		String sql = getQueriesBuilder().createIndex(tableName, index.getIndexName(), index.getColumns());
		try {
			executeUpdate(sql);
		}
		catch (SQLException e) {
			if (!getErrorsHandler().isIndexAlreadyExists(e)) {
				//Index is not already exists, throwing exception
				throw e;
			}
		}
	}
	
	/**
	 * Runs one statement on a pooled connection and commits it.
	 */
	protected void executeUpdate(String sql) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + sql);
		}
		PersistentDBHelper.instance().logSQL(sql);
		// With the default count of 3, attempts 1 and 2 call the handler with isLastAttempt false
		// and attempt 3 with true. A failure escapes only if the handler throws. If the handler
		// returns even on the last attempt, the method returns normally.
		for (int i = 1; i <= APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES; i++) {
			PersistentDBConnection con = null;
			Statement stmt = null;
			try {
				con = dbConnectionsPool.getConnection();
				
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
				con.commit();
				// The finally block still runs on break, so a success also closes the statement
				// and returns the connection.
				break;
			}
			catch (SQLException e) {
				log.error("Failed to execute SQL " + sql + " attempt=" + i, e);
				boolean isLastAttempt = (i == APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES);
				// con is still null if getConnection itself failed, so the handler and
				// releaseConnection can receive null.
				getErrorsHandler().handleSQLExecutionException(e, con, isLastAttempt);
			}
			finally {
				PersistentDBHelper.instance().closeStatement(stmt);
				// Each attempt returns its connection, and the next attempt borrows one again.
				dbConnectionsPool.releaseConnection(con);
			}
		}
	}
	
	public abstract void backupDatabase(PersistentDBBackupParams params) throws SQLException;
	
	
}
