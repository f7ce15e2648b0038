/*
 * Builds the Derby CREATE TABLE statement for a table description, for use by the base tables
 * creator with the shared pool and errors handler. getSQL lists the columns, then an optional
 * primary key clause, then any foreign key clauses, all inside one pair of parentheses.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.msms.persistent_database.infra.APersistentDBErrorsHandler;
import com.obtaren.msms.persistent_database.infra.APersistentTablesCreator;
import com.obtaren.msms.persistent_database.infra.IPersistentDBConnectionsPool;
import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.IDBDataTypes;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.ForeignKey;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.List;

/**
 * Derby specific creator
 */
public class DerbyTablesCreator extends APersistentTablesCreator {

	public DerbyTablesCreator(IPersistentDBConnectionsPool dbConnectionsPool, APersistentDBErrorsHandler errorsHandler) {
		super(dbConnectionsPool, errorsHandler);
		
	}

	@Override
	protected String getSQL(APersistentDBTable table) {
		StringBuilder res = new StringBuilder();
		String tableName = table.getTableName();
		PrimaryKey primaryKey = table.getPrimaryKey();
		// A missing primary key is treated like an empty column list, so no key clause is added.
		List<String> primaryKeyColumns = primaryKey != null ? primaryKey.getKeyColumns() : null;
		List<ForeignKey> foreignKeys = table.getForeignKeys();
		List<PersistentDBColumn> columns = table.getColumns();
		res.append(AQueriesGenerator.CREATE).append(" ").append(AQueriesGenerator.TABLE).append(" ").append(tableName)
				.append(" (");
		// add columns
		for (int i = 0; i < columns.size(); i++) {
			PersistentDBColumn col = columns.get(i);
			String colAsStr = createTableColumnToStr(table, col);
			res.append(colAsStr);
			if (i < columns.size() - 1) {
				res.append(", ");
			}
		}
		
		// add primary key
		if(primaryKeyColumns != null && !primaryKeyColumns.isEmpty()) {
			res.append(", ");
			res.append(AQueriesGenerator.PRIMARY_KEY).append(" (");
			String primaryKeyAsString = PersistentDBHelper.instance().collectionToString(primaryKeyColumns, ",");
			res.append(primaryKeyAsString);
			res.append(")");
		}

		// add foreign keys
		if(foreignKeys != null && !foreignKeys.isEmpty()) {
			res.append(", ");
			String foreignKeySQLPart = getForeignKeySQLPart(table);
			res.append(foreignKeySQLPart);
		}

		res.append(")");
		
		return res.toString();
	}

	/**
	 * Emits one clause per foreign key in list order, for example foreign key (owner_id)
	 * REFERENCES users (id), separated by commas; the columns on each side keep their list order
	 * so they pair up by position.
	 */
	private String getForeignKeySQLPart(APersistentDBTable table) {
		List<ForeignKey> foreignKeys = table.getForeignKeys();
		StringBuilder res = new StringBuilder();
		for(int i = 0; i < foreignKeys.size(); ++i) {
			ForeignKey foreignKey = foreignKeys.get(i);
			String thisTableColumns = PersistentDBHelper.instance().collectionToString(foreignKey.getThisTableColumns(), ",");
			String otherTableColumns = PersistentDBHelper.instance().collectionToString(foreignKey.getOtherTableColumns(), ",");
			res.append("foreign key");
			res.append(" (").append(thisTableColumns).append(") ");
			res.append("REFERENCES").append(" ").append(foreignKey.getOtherTableName());
			res.append(" (").append(otherTableColumns).append(")");
			if(i < foreignKeys.size() - 1) {
				res.append(", ");
			}
		}
		return res.toString();
	}

	@Override
	protected AQueriesGenerator getQueriesGenerator() {
		return DerbyDBQueriesGenerator.instance();
	}

	@Override
	protected IDBDataTypes getDBDataTypes() {
		return DerbyDBDataTypes.instance();
	}

}
