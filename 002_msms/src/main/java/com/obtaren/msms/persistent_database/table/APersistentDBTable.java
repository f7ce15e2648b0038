/*
 * Describes one table's schema for subclasses: its name, ordered columns, a name-to-column lookup,
 * an optional primary key, and lists of foreign keys and indexes. Subclasses pass the columns to
 * the constructor, then register keys and indexes through the protected methods. The column, key
 * and index lists are returned as copies, so adding to or removing from a returned list leaves the
 * table unchanged.
 */
package com.obtaren.msms.persistent_database.table;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class APersistentDBTable {
	private String tableName = null;
	private List<PersistentDBColumn> columns = new ArrayList<PersistentDBColumn>();
	private Map<String, PersistentDBColumn> columnsByName = new HashMap<String, PersistentDBColumn>();
	
	/**
	 * Stays null until a subclass calls setPrimaryKey.
	 */
	private PrimaryKey primaryKey = null;
	private List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
	private List<DBTableIndex> indexes = new ArrayList<DBTableIndex>();
	
	protected APersistentDBTable(String tableName, List<PersistentDBColumn> columns) {
		this.tableName = tableName;
		// The given list is stored as is, replacing the initial empty list; later changes to it
		// show in getColumns but not in the name lookup, which is built once below.
		this.columns = columns;
		
		// When two columns share a name, the lookup keeps only the last one while the list keeps
		// both.
		for (PersistentDBColumn column : columns) {
			String columnName = column.getName();
			columnsByName.put(columnName, column);
		}
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public abstract String getIDColumn();
	public abstract String getSystemColumn();

	public List<PersistentDBColumn> getColumns() {
		List<PersistentDBColumn> res = new ArrayList<PersistentDBColumn>(columns);
		return res;
	}
	
	/**
	 * Returns the map's live key view in hash order, not column order; removing a name from it
	 * removes that entry from the lookup.
	 */
	public Set<String> getColumnNamesSet() {
		return columnsByName.keySet();
	}
	
	public List<String> getColumnNames() {
		List<String> res = new ArrayList<String>();
		for (PersistentDBColumn column : getColumns()) {
			res.add(column.getName());
		}
		return res;
	}
	
	public DBDataTypeEnum getColumnType(String columnName) {
		PersistentDBColumn column = columnsByName.get(columnName);
		if (column == null) {
			return null;
		}
		return column.getType();
	}
	
	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}
	
	public List<ForeignKey> getForeignKeys() {
		List<ForeignKey> res = new ArrayList<ForeignKey>(foreignKeys);
		return res;
	}
	
	public List<DBTableIndex> getIndexes() {
		List<DBTableIndex> res = new ArrayList<DBTableIndex>(indexes);
		return res;
	}

	protected void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	protected void addForeignKey(ForeignKey foreignKey) {
		foreignKeys.add(foreignKey);
	}

	protected void addIndex(DBTableIndex index) {
		indexes.add(index);
	}

	@Override
	public String toString() {
		return "Table:[tableName=" + tableName + "]";
	}

}
