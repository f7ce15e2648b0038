/*
 * Builds SQL statements as plain strings; it never runs them. The select overloads all funnel into
 * selectFromTables, which joins the column and table lists, and the conditioned form then appends
 * a WHERE clause taken from AQueryCondition.toSQL(). Insert and update with literal values look up
 * each column's DBDataTypeEnum on the table and format the value through
 * PersistentDBHelper.processValueByType. The bind-variable variants emit "?" placeholders instead,
 * which the caller binds in column order. The only state is the keyword constants and a logger,
 * and subclasses supply the database-specific type names through getDBDataTypes.
 */
package com.obtaren.msms.persistent_database.queries;

import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnEqualsToBindVarCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnEqualsToNumberCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnEqualsToStringCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnInNumericValuesSetCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnInStringValuesSetCond;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Concrete generators extend this to supply getDBDataTypes; every statement builder here is
 * dialect-neutral and relies only on the keyword constants below.
 */
public abstract class AQueriesGenerator {
	
	public static final String SELECT = "select";
	public static final String FROM = "from";
	public static final String WHERE = "where";
	public static final String ALL = "*";
	public static final String COUNT_ALL = "count(*)";
	
	public static final String INSERT = "insert";
	public static final String INTO = "into";
	public static final String VALUES = "values";
	
	public static final String UPDATE = "update";
	public static final String SET = "set";
	
	public static final String DELETE = "delete";
	
	
	public static String CREATE = "create";
	public static final String DROP = "drop";
	public static final String TRUNCATE = "truncate";
	public static String TABLE = "table";
	public static String NOT_NULL = "not null";
	public static String UNIQUE = "unique";
	public static String GENERATED = "generated always as identity (start with 1, increment by 1)";
	public static final String ALTER = "alter";
	public static final String ADD = "add";
	public static String PRIMARY_KEY = "primary key";
	public static final String FOREIGN_KEY = "foreign key";
	
	public static final String MAX = "max";
	
	public static final String ORDER_BY = "order by";
	public static final String ASCENDING = "asc";
	public static final String DESCENDING = "desc";
	
	public static String INDEX = "index";
	public static String ON = "on";
	
	private static final Logger log = Logger.getLogger(AQueriesGenerator.class);
	
	/**
	 * Gives the dialect's type names for DDL; no builder in this class calls it.
	 */
	public abstract IDBDataTypes getDBDataTypes();
	
	/**
	 * Wraps "*" as the single column, yielding "select * from T".
	 */
	public String selectAllFromTable(String tableName) {
		List<String> allAsList = Arrays.asList(new String[] {ALL});
		
		return selectFromTable(allAsList, tableName);
	}
	
	public String selectAllFromTable(String tableName, AQueryCondition condition) {
		List<String> allAsList = Arrays.asList(new String[] {ALL});
		
		return selectFromTable(allAsList, tableName, condition);
	}
	
	/**
	 * The predicate "1 < 1" is never true, so the statement names the table's columns but returns
	 * no rows. Example: table T gives "select * from T where 1 < 1".
	 */
	public String selectZeroRowsFromTable(String tableName) {
		String selectFromPart = selectAllFromTable(tableName);
		
		StringBuilder res = new StringBuilder();
		res.append(selectFromPart);
		res.append(" ").append(WHERE).append(" ").append("1 < 1");
		
		return res.toString();
	}
	
	public String selectFromTable(List<String> columnNames, String tableName) {
		List<String> tableAsList = Arrays.asList(new String[] {tableName});
		
		return selectFromTables(columnNames, tableAsList);
	}
	
	/**
	 * Every select overload ends here. The column and table lists become comma-joined text, so
	 * several table names form an implicit cross join unless the caller's condition links them.
	 */
	public String selectFromTables(List<String> columnNames, List<String> tableNames) {
		StringBuilder res = new StringBuilder();
		
		String fieldsAsStr = PersistentDBHelper.instance().collectionToString(columnNames, ",");
		String tablesAsStr = PersistentDBHelper.instance().collectionToString(tableNames, ",");
		
		res.append(SELECT).append(" ");
		res.append(fieldsAsStr).append(" ");
		res.append(FROM).append(" ").append(tablesAsStr);
		
		return res.toString();
	}
	
	public String selectFromTable(List<String> columnNames, String tableName, AQueryCondition condition) {
		List<String> tableAsList = Arrays.asList(new String[] {tableName});
		
		return selectFromTables(columnNames, tableAsList, condition);
	}
	
	/**
	 * Example: columns [a,b] with isDesc true produce "order by a desc,b desc". The one direction
	 * flag applies to every ordering column. A null or empty list adds no ORDER BY and returns the
	 * plain select.
	 */
	public String selectFromTable(List<String> columnNames, String tableName, 
			AQueryCondition condition, List<String> orderByColumns, boolean isDesc) 
	{
		String selectPart = selectFromTable(columnNames, tableName, condition);
		
		if (orderByColumns != null && orderByColumns.isEmpty() == false) {
			StringBuilder res = new StringBuilder(selectPart);
			res.append(" ").append(ORDER_BY).append(" ");
			
			for (int i = 0; i < orderByColumns.size(); ++i) {
				res.append(orderByColumns.get(i)).append(" ").append(isDesc ? DESCENDING : ASCENDING);
				if (i < orderByColumns.size() - 1) {
					res.append(",");
				}
			}
			
			return res.toString();
		} else {
			return selectPart;
		}
	}
	
	public String selectAllFromTable(String tableName, AQueryCondition condition, List<String> orderByColumns, boolean isDesc)
	{
		return selectFromTable(Arrays.asList(new String[] {ALL}), tableName, condition, orderByColumns, isDesc);
	}
	
	public String selectFromTableWhereColEquals(List<String> fieldNames, String tableName, String column, Number num) {
		AQueryCondition condition = new ColumnEqualsToNumberCond(column, num);
		
		return selectFromTable(fieldNames, tableName, condition);
	}
	
	public String selectFromTableWhereColEquals(List<String> fieldNames, String tableName, String column, String value) {
		AQueryCondition condition = new ColumnEqualsToStringCond(column, value);
		
		return selectFromTable(fieldNames, tableName, condition);
	}
	
	/**
	 * The condition renders a placeholder, so the caller must bind one value when executing the
	 * statement.
	 */
	public String selectFromTableWhereColEqualsToBindVar(List<String> fieldNames, String tableName, String column) {
		AQueryCondition condition = new ColumnEqualsToBindVarCond(column);
		
		return selectFromTable(fieldNames, tableName, condition);
	}
	
	/**
	 * A null condition is allowed and simply yields the statement with no WHERE clause.
	 */
	public String selectFromTables(List<String> fieldNames, List<String> tableNames, AQueryCondition condition) {
		String selectFromPart = selectFromTables(fieldNames, tableNames);
		
		if (condition == null) {
			return selectFromPart;
		}
		
		String conditionPart = condition.toSQL();
		
		StringBuilder res = new StringBuilder();
		res.append(selectFromPart);
		res.append(" ").append(WHERE).append(" ");
		res.append(conditionPart);
		
		return res.toString();
	}
	
	/**
	 * Uses count(*) as the only column. Example: table T with a null condition gives "select
	 * count(*) from T".
	 */
	public String count(String tableName, AQueryCondition condition) {
		List<String> countAllAsList = Arrays.asList(new String[] {COUNT_ALL});
		
		return selectFromTable(countAllAsList, tableName, condition);
	}
	
	/**
	 * Example: table T and column c produce "select max(c) from T".
	 */
	public String maxColumnValue(String tableName, String columnName) {
		
		String maxColumn = MAX + "(" + columnName + ")";
		
		List<String> maxColumnAsList = Arrays.asList(new String[] {maxColumn});
		
		return selectFromTable(maxColumnAsList, tableName);
	}
	
	public String maxColumnValue(String tableName, String columnName, AQueryCondition condition) {
		String maxColumn = MAX + "(" + columnName + ")";
		
		List<String> maxColumnAsList = Arrays.asList(new String[] {maxColumn});
		
		return selectFromTable(maxColumnAsList, tableName, condition);
	}
	
	/**
	 * Columns and values are paired by list index, and a size mismatch returns null. Each column
	 * must exist in the table's type map, otherwise the method logs an error and returns null.
	 * Each raw value is converted by column type before it is inserted into the text.
	 */
	public String insertIntoTable(List<String> columns, List<String> values, APersistentDBTable table) {
		if (columns.size() != values.size()) {
			return null;
		}
		
		StringBuilder columnsBuilder = new StringBuilder("(");
		StringBuilder valuesBuilder = new StringBuilder("(");
		
		for (int i = 0; i < columns.size(); ++i) {
			String columnName = columns.get(i);
			
			// The column's type both checks membership and picks how processValueByType formats
			// the value.
			DBDataTypeEnum columnType = table.getColumnType(columnName);
			
			if (columnType == null) {
				log.error("Table " + table + " does not contain column " + columnName);
				return null;
			}
			
			String val = values.get(i);
			
			columnsBuilder.append(columnName).append(",");
			
			String processedVal = PersistentDBHelper.instance().processValueByType(columnType, val);
			
			valuesBuilder.append(processedVal).append(",");
		}
		
		// Every entry was followed by a comma, so the last character is cut and replaced by ")".
		// Example: "(id,name," becomes "(id,name)".
		String columnsAsStr = columnsBuilder.toString();
		columnsAsStr = columnsAsStr.substring(0, columnsAsStr.length() - 1) + ")";
		
		String valuesAsStr = valuesBuilder.toString();
		valuesAsStr = valuesAsStr.substring(0, valuesAsStr.length() - 1) + ")";
		
		StringBuilder res = new StringBuilder(INSERT);
		res.append(" ").append(INTO).append(" ").append(table.getTableName()).append(" ");
		res.append(columnsAsStr).append(" ").append(VALUES).append(" ").append(valuesAsStr);
		
		return res.toString();
	}
	
	/**
	 * Emits one "?" per column. The loop writes size-1 "?," pairs and then a final "?", so three
	 * columns give "(?,?,?)". Column names are not checked against the table here.
	 */
	public String insertIntoTableUsingBindVars(List<String> columns, APersistentDBTable table) {
		
		String columnsAsStr = PersistentDBHelper.instance().collectionToString(columns, ",");
		
		StringBuilder valuesStrBuilder = new StringBuilder();
		
		for (int i = 0; i < columns.size() - 1; ++i) {
			valuesStrBuilder.append("?").append(",");
		}
		valuesStrBuilder.append("?");
		
		String valuesAsStr = valuesStrBuilder.toString();
		
		StringBuilder res = new StringBuilder(INSERT);
		res.append(" ").append(INTO).append(" ").append(table.getTableName()).append(" (");
		res.append(columnsAsStr).append(") ").append(VALUES).append(" (").append(valuesAsStr).append(")");
		
		return res.toString();
	}
	
	public String deleteFromTable(APersistentDBTable table, AQueryCondition condition) {
		return deleteFromTable(table.getTableName(), condition);
	}
	
	/**
	 * The condition is dereferenced without a null check, so it must be non-null. Every delete
	 * built here therefore carries a WHERE clause.
	 */
	public String deleteFromTable(String tableName, AQueryCondition condition) {
		String condStr = condition.toSQL();
		
		StringBuilder res = new StringBuilder();
		res.append(DELETE).append(" ").append(FROM).append(" ").append(tableName).append(" ");
		res.append(WHERE).append(" ").append(condStr);
		
		return res.toString();
	}
	
	public String deleteFromTableWhereColEquals(String tableName, String column, Number num) {
		AQueryCondition condition = new ColumnEqualsToNumberCond(column, num);
		
		return deleteFromTable(tableName, condition);
	}
	
	public String deleteFromTableWhereColEqualsString(String tableName, String column, String value) {
		AQueryCondition condition = new ColumnEqualsToStringCond(column, value);
		
		return deleteFromTable(tableName, condition);
	}
	
	public String deleteFromTableWhereColEqualsBindVar(String tableName, String column) {
		AQueryCondition condition = new ColumnEqualsToBindVarCond(column);
		
		return deleteFromTable(tableName, condition);
	}
	
	/**
	 * Uses ColumnInNumericValuesSetCond, so the WHERE clause tests the column against the given
	 * numbers as a set.
	 */
	public String deleteFromTableWhereColInNumericSet(String tableName, String column, Collection<? extends Number> values) {
		AQueryCondition condition = new ColumnInNumericValuesSetCond(column, values);
		
		return deleteFromTable(tableName, condition);
	}
	
	public String deleteFromTableWhereColInStringSet(String tableName, String column, Collection<String> values) {
		AQueryCondition condition = new ColumnInStringValuesSetCond(column, values);
		
		return deleteFromTable(tableName, condition);
	}
	
	/**
	 * The order of the SET pairs follows the map's key iteration order. A column missing from the
	 * table logs an error and returns null with no partial statement. A null condition produces an
	 * UPDATE without WHERE, which affects every row.
	 */
	public String updateTable(Map<String, String> columnsToValuesMap, APersistentDBTable table, AQueryCondition condition) {
		StringBuilder res = new StringBuilder();
		res.append(UPDATE).append(" ").append(table.getTableName());
		res.append(" ").append(SET).append(" ");
		
		Set<String> columnNames = columnsToValuesMap.keySet();
		int numOfColumns = columnNames.size();
		int currentColumn = 0;
		
		for (String columnName : columnNames) {
			// The counter is incremented before the check, so a comma goes after every pair except
			// the last. With 2 columns, the comma follows pair 1 only.
			++currentColumn;
			DBDataTypeEnum columnType = table.getColumnType(columnName);
			
			if (columnType == null) {
				log.error("Cannot update table " + table + ". It does not contain column " + columnName + ".");
				return null;
			}
			
			String value = columnsToValuesMap.get(columnName);
			
			String processedValue = PersistentDBHelper.instance().processValueByType(columnType, value); 
			
			res.append(columnName).append(" = ").append(processedValue);
			
			if (currentColumn < numOfColumns) {
				res.append(", ");
			}
		}
		
		if (condition != null) {
			String conditionAsStr = condition.toSQL();
			
			res.append(" ").append(WHERE).append(" ").append(conditionAsStr);
		}
		
		return res.toString();
	}
	
	/**
	 * Placeholders appear in list order, so values must be bound in that order, followed by any
	 * placeholders the condition renders. Unlike updateTable, these columns are not checked
	 * against the table.
	 */
	public String updateTableUsingBindVars(List<String> columns, APersistentDBTable table, AQueryCondition condition) {
		StringBuilder res = new StringBuilder();
		res.append(UPDATE).append(" ").append(table.getTableName());
		res.append(" ").append(SET).append(" ");
		
		for (int i = 0; i < columns.size(); ++i) {
			String columnName = columns.get(i);
			
			res.append(columnName).append(" = ?");
			
			if (i < columns.size() - 1) {
				res.append(", ");
			}
		}
		
		if (condition != null) {
			String conditionAsStr = condition.toSQL();
			
			res.append(" ").append(WHERE).append(" ").append(conditionAsStr);
		}
		
		return res.toString();
	}
	
	
	/**
	 * A single-entry HashMap reuses the map-based update, including its column check and value
	 * formatting.
	 */
	public String updateTable(String column, String value, APersistentDBTable table, AQueryCondition condition) {
		Map<String, String> columnsToValuesMap = new HashMap<String, String>();
		columnsToValuesMap.put(column, value);
		
		return updateTable(columnsToValuesMap, table, condition);
	}
	
	/**
	 * String concatenation turns the number into text, for example 5 becomes "5".
	 * processValueByType then formats it by the column's type.
	 */
	public String updateTable(String column, Number value, APersistentDBTable table, AQueryCondition condition) {
		return updateTable(column, value + "", table, condition);
	}
	
	/**
	 * Example: table T with columns [a,b] produces "alter table T add primary key  (a,b)", with a
	 * double space before the parenthesis.
	 */
	public String addPrimaryKey(String tableName, List<String> columns) {
		String columnsAsStr = PersistentDBHelper.instance().collectionToString(columns, ",");
		
		StringBuilder res = new StringBuilder();
		res.append(ALTER).append(" ").append(TABLE).append(" ").append(tableName).append(" "); 
		res.append(ADD).append(" ").append(PRIMARY_KEY).append(" ");
		res.append(" (").append(columnsAsStr).append(")");
		
		return res.toString();
	}
	
	public String dropTable(String tableName) {
		StringBuilder res = new StringBuilder();
		res.append(DROP).append(" ").append(TABLE).append(" ").append(tableName);
		
		return res.toString();
	}

	public String truncateTable(String tableName) {
		StringBuilder res = new StringBuilder();
		res.append(TRUNCATE).append(" ").append(TABLE).append(" ").append(tableName);
		
		return res.toString();
	}
	
	/**
	 * Example: table T, index i and columns [a,b] produce "create index i on T (a,b)".
	 */
	public String createIndex(String tableName, String indexNamd, List<String> columnNames) {
		String columnsAsStr = PersistentDBHelper.instance().collectionToString(columnNames, ",");
		
		StringBuilder res = new StringBuilder();
		
		res.append(CREATE).append(" ").append(INDEX).append(" ").append(indexNamd).append(" ");
		res.append(ON).append(" ").append(tableName).append(" (");
		res.append(columnsAsStr).append(")");
		
		return res.toString();
	}
	
	/**
	 * Qualifies a column with its table, for example "T.c", for use in multi-table selects and
	 * conditions.
	 */
	public String columnInTable(String column, String tableName) {
		return tableName + "." + column;
	}
	

}
