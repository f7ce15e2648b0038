/*
 * Shared helpers for the persistent-database layer, reached through instance(). They map
 * DBDataTypeEnum to JDBC bind and read calls and to SQL type names, and quote string literals.
 * They also close JDBC resources while swallowing close errors, split and join collections, and
 * read db_version from version.properties and cache it. setPrepStmtBindVars and setBindVar fill
 * placeholders in the table's column order, the order the fetcher uses for its AND conditions.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.conf.Configuration;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.queries.IDBDataTypes;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.transactions.BindVariablesAssignment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PersistentDBHelper {
	private static final Logger log = Logger.getLogger(PersistentDBHelper.class);
	/**
	 * Created at class load, so instance() never returns null.
	 */
	private static PersistentDBHelper instance = new PersistentDBHelper();
	/**
	 * Cached after the first read that finds a value; while reading fails or finds none it stays
	 * null and every call reads the file again.
	 */
	private static String db_version = null;

	public static PersistentDBHelper instance() {
		return instance;
	}

	/**
	 * Binds condition values in the table's column order, starting at placeholder startInd, and
	 * each key takes a placeholder, a null value binding SQL NULL. For example, columns [a, b, c],
	 * condValues {c=5, a="x"} and startInd 1 bind a at 1 and c at 2. Keys that are not table
	 * columns are ignored.
	 */
	public void setPrepStmtBindVars(PreparedStatement prepStmt, APersistentDBTable table, Map<String, Object> condValues, int startInd) throws SQLException {
		if (condValues == null)
			return;
		int currVarInd = startInd;
		for (String column : table.getColumnNames()) {
			Object columnValue = condValues.get(column);
			if (condValues.containsKey(column)) {
				DBDataTypeEnum columnType = table.getColumnType(column);
				setBindVar(currVarInd, columnValue, columnType, prepStmt);
				currVarInd++;
			}
		}
	}

	/**
	 * Returns false and logs the extra keys when varsAssignment names a column the table lacks; a
	 * null map is accepted. For example, columns {a, b} with keys {a, x} log [x] and return false.
	 */
	public boolean validateVarsAssignment(APersistentDBTable table, Map<String, Object> varsAssignment) {
		Set<String> tableColumnNames = table.getColumnNamesSet();
		if(varsAssignment != null && !tableColumnNames.containsAll(varsAssignment.keySet())) {
			Set<String> missingColumns = new HashSet<>(varsAssignment.keySet());
			missingColumns.removeAll(tableColumnNames);
			log.error("Cannot add variable assignment. Table " + table + " does not have columns: " + missingColumns);
			return false;
		}
		return true;
	}

	/**
	 * Starts at placeholder 1, for statements whose only placeholders are the condition values.
	 */
	public void setPrepStmtBindVars(PreparedStatement prepStmt, APersistentDBTable table, Map<String, Object> condValues) throws SQLException {
		setPrepStmtBindVars(prepStmt, table, condValues, 1);
	}

	/**
	 * Joins the elements' string forms with the separator between them and none after the last.
	 * For example, [1, 2, 3] with ", " gives "1, 2, 3", and an empty collection gives "". A
	 * collection that is not a List is copied in iteration order.
	 */
	public <T> String collectionToString(Collection<T> collection, String separator) {
		List<T> list = null;
		if (collection instanceof List) {
			list = (List) collection;
		} else {
			list = new ArrayList<>(collection);
		}
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			res.append(list.get(i));
			if (i < (list.size() - 1))
				res.append(separator);
		}
		return res.toString();
	}

	/**
	 * Splits into consecutive chunks of at most maxInOne elements, in iteration order. For
	 * example, five elements with maxInOne 2 give [[a, b], [c, d], [e]]. Empty input gives an
	 * empty list and null gives null, while a maxInOne of zero throws ArithmeticException from the
	 * modulo.
	 */
	public <T> List<List<T>> splitCollection(Collection<T> collection, int maxInOne) {
		if (collection == null)
			return null;
		List<List<T>> res = new ArrayList<>();
		int i = 0;
		List<T> currentList = null;
		for (T val : collection) {
			// A new chunk starts whenever the count of elements already placed is a multiple of
			// maxInOne, including zero for the first element.
			if ((i % maxInOne) == 0) {
				currentList = new ArrayList<>();
				res.add(currentList);
			}
			i++;
			currentList.add(val);
		}
		return res;
	}

	/**
	 * Close errors are swallowed, so a call from a finally block cannot replace the exception that
	 * ended the attempt.
	 */
	public void closePrepoaredStatement(PreparedStatement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public void closeResultSet(ResultSet resSet) {
		if (resSet != null) {
			try {
				resSet.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Wraps STRING values in single quotes for SQL text and returns other types unchanged. A null
	 * STRING becomes the quoted text 'null', because concatenation renders null as "null".
	 */
	public String processValueByType(DBDataTypeEnum type, String val) {
		if (isStringType(type)) {
			// embedded quotes are doubled so the value stays a single SQL literal
			return "'" + (val == null ? null : val.replace("'", "''")) + "'";
		} else {
			return val;
		}
	}

	/**
	 * Asks the database-specific IDBDataTypes for each enum value's SQL type name; a value with no
	 * case returns null.
	 */
	public String dataTypeToString(DBDataTypeEnum type, IDBDataTypes dbDataTypes) {
		switch (type) {
		case SMALL_INT:
			return dbDataTypes.smalIntType();
		case INTEGER:
			return dbDataTypes.integerType();
		case LONG:
			return dbDataTypes.longType();
		case REAL:
			return dbDataTypes.realType();
		case STRING:
			return dbDataTypes.stringType();
		case DATE:
			return dbDataTypes.dateType();
		}
		return null;
	}

	/**
	 * The value must be the boxed type for the column: Integer for SMALL_INT and INTEGER, Long for
	 * LONG, Float for REAL. Any other type throws ClassCastException. DATE also accepts a
	 * java.util.Date. Null binds SQL NULL.
	 */
	public void setBindVar(int index, Object value, DBDataTypeEnum type, PreparedStatement stmt) throws SQLException {
		if (value == null) {
			// The SQL type for NULL comes from the statement's parameter metadata, not from the
			// enum, so it is what the driver reports for that position.
			stmt.setNull(index, stmt.getParameterMetaData().getParameterType(index));
			return;
		}
		switch (type) {
		case SMALL_INT:
			stmt.setInt(index, (Integer) value);
			break;
		case INTEGER:
			stmt.setInt(index, (Integer) value);
			break;
		case LONG:
			stmt.setLong(index, (Long) value);
			break;
		case REAL:
			stmt.setFloat(index, (Float) value);
			break;
		case STRING:
			stmt.setString(index, (String) value);
			break;
		case DATE:
			stmt.setDate(index, asSqlDate(value));
			break;
		}
	}

	/**
	 * Reads a column by name with the getter for its type, boxing primitives. JDBC returns 0 for
	 * SQL NULL in numeric getters, so only STRING and DATE columns can yield null here.
	 */
	public Object getColumnValueFromResult(String columnName, DBDataTypeEnum type, ResultSet resSet) throws SQLException {
		switch (type) {
		case SMALL_INT:
			return resSet.getInt(columnName);
		case INTEGER:
			return resSet.getInt(columnName);
		case LONG:
			return resSet.getLong(columnName);
		case REAL:
			return resSet.getFloat(columnName);
		case STRING:
			return resSet.getString(columnName);
		case DATE:
			return resSet.getDate(columnName);
		}
		return null;
	}

	/**
	 * The body is empty, so the SQL passed in by the fetcher has no effect.
	 */
	public void logSQL(String sql) {
	}

	private boolean isStringType(DBDataTypeEnum type) {
		return DBDataTypeEnum.STRING.equals(type);
	}

	public String getDbVersion() { // getting db_version only once
		if (db_version != null)
			return db_version;
		// With no server home, the file is read as a classpath resource from the root; otherwise
		// it is read from bin under the home directory.
		String msmsHome = MSMSConf.getMsmsServerHome();
		String filePath = "";
		Properties version = new Properties();
		try {
			if (msmsHome == null) {
				filePath = "/bin/version.properties";
				version.load(Configuration.class.getResourceAsStream(filePath));
			} else {
				filePath = msmsHome + "/" + "bin" + "/" + "version.properties";
				version.load(new FileInputStream(filePath));
			}
		} catch (FileNotFoundException e) {
			log.error("version.properties isn't found in " + filePath + ".");
			return null;
		} catch (IOException e) {
			log.error("version.properties cannot be read.");
			return null;
		}
		db_version = version.getProperty("db_version");
		return db_version;
	}

	/**
	 * Produces [k1=v1,k2=v2,] in the map's iteration order, with a comma after every entry. Null
	 * gives null and an empty map gives "[]".
	 */
	public String mapToString(Map<String, Object> map) {
		if (map == null)
			return null;
		StringBuilder res = new StringBuilder("[");
		for (String key : map.keySet()) {
			Object value = map.get(key);
			res.append(key).append("=").append(value).append(",");
		}
		res.append("]");
		return res.toString();
	}

	/**
	 * Each map part is appended only when non-null, so a missing value or condition map leaves out
	 * its part.
	 */
	public String sqlAndBindVarsAssignmentToString(String sql, BindVariablesAssignment bindVars) {
		StringBuilder sb = new StringBuilder();
		sb.append("SQL: " + sql);
		String valuesVars = instance().mapToString(bindVars.getValuesVariables());
		String condVars = instance().mapToString(bindVars.getConditionVariables());
		if (valuesVars != null) {
			sb.append(" ").append(valuesVars);
		}
		if (condVars != null) {
			sb.append(" ").append(condVars);
		}
		return sb.toString();
	}

	/**
	 * A java.util.Date is converted by its millisecond time, while null and java.sql.Date pass
	 * through unchanged; any other type throws ClassCastException.
	 */
	private Date asSqlDate(Object date){
		if(date == null || date instanceof Date){
			return (Date) date;
		}
		return new Date(((java.util.Date)date).getTime());
	}
}
