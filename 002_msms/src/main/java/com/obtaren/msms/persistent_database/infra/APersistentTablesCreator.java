/*
 * Creates one table from SQL a subclass builds in getSQL, running it on a pooled connection with
 * retries and committing on success. createTableColumnToStr helps subclasses build that SQL. It
 * turns one column into its definition fragment, using the type names from the subclass's
 * getDBDataTypes.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.queries.IDBDataTypes;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class APersistentTablesCreator {

	private static final Logger log = Logger.getLogger(APersistentTablesCreator.class);
	
	protected IPersistentDBConnectionsPool dbConnectionsPool = null;
	protected APersistentDBErrorsHandler errorsHandler = null;
	
	
	public APersistentTablesCreator(IPersistentDBConnectionsPool dbConnectionsPool, APersistentDBErrorsHandler errorsHandler) {
		this.dbConnectionsPool = dbConnectionsPool;
		this.errorsHandler = errorsHandler;
	}
	
	
	public void createTable(APersistentDBTable table) throws SQLException {
		String sql = getSQL(table);
		log.info("SQL: " + sql);
		PersistentDBHelper.instance().logSQL(sql);
		
		// The loop bound is NU8MBER_OF_FETCH_RETRIES, while the last-attempt test uses
		// NU8MBER_OF_UPDATE_RETRIES. With both at the default of 3, attempt 3 is reported as last.
		// A failure escapes only when the handler throws.
		for (int i = 1; i <= APersistentDBErrorsHandler.NU8MBER_OF_FETCH_RETRIES; i++) {
			PersistentDBConnection con = null;
			Statement stmt = null;
			try {
				con = dbConnectionsPool.getConnection();
				
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
				con.commit();
				break;
			}
			catch (SQLException e) {
				log.error("Failed to execute SQL: " + sql + " attempt=" + i, e);
				boolean isLastAttempt = (i == APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES);
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			}
			finally {
				PersistentDBHelper.instance().closeStatement(stmt);
				// Also runs after break, so every attempt closes its statement and returns its
				// connection.
				dbConnectionsPool.releaseConnection(con);
			}
		}
	}
	
	
	protected abstract AQueriesGenerator getQueriesGenerator();
	
	protected abstract String getSQL(APersistentDBTable table);
	

	/**
	 * Appends the name, the type, then NOT_NULL, UNIQUE and GENERATED in that fixed order, each
	 * after one space. Example: a nullable unique column email in a table keyed on id yields
	 * email, its type name, then UNIQUE.
	 */
	protected String createTableColumnToStr(APersistentDBTable table, PersistentDBColumn column) {
		StringBuilder res = new StringBuilder();
		DBDataTypeEnum dataType = column.getType();
		String dataTypeAsStr = PersistentDBHelper.instance().dataTypeToString(dataType, getDBDataTypes());
		res.append(column.getName()).append(" ");
		res.append(dataTypeAsStr);
		if (!column.isNullable()) {
			res.append(" ").append(AQueriesGenerator.NOT_NULL);
		}
		if (column.isUnique()) {
			boolean addUniqueConstraint = true;
			PrimaryKey primaryKey = table.getPrimaryKey();
			if (primaryKey != null) {
				//No separate unique constraint for a column that alone forms the primary key
				List<String> primaryKeyColumns = primaryKey.getKeyColumns();
				// A key of two or more columns keeps UNIQUE, so column id under key (id, name)
				// still gets it. The name match ignores case, so column Id matches key id.
				if (primaryKeyColumns != null && primaryKeyColumns.size() == 1) {
					String primaryKeyColumn = primaryKeyColumns.get(0);
					if (column.getName().equalsIgnoreCase(primaryKeyColumn)) {
						addUniqueConstraint = false;
					}
				}
			}
			if (addUniqueConstraint) {
				res.append(" ").append(AQueriesGenerator.UNIQUE);
			}
		}
		if (column.isGenerated()) {
			res.append(" ").append(AQueriesGenerator.GENERATED);
		}
		return res.toString();
	}
	
	protected abstract IDBDataTypes getDBDataTypes();
	
}
