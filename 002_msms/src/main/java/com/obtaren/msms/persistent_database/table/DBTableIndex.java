/*
 * Holds an index name and its column names, copying the list given at construction; getColumns
 * returns that stored copy itself, so changes made through it alter the index.
 */
package com.obtaren.msms.persistent_database.table;

import java.util.ArrayList;
import java.util.List;

public class DBTableIndex {
	private String indexName = null;
	private List<String> columns = null;
	
	public DBTableIndex(String indexName, List<String> columns) {
		this.indexName = indexName;
		this.columns = new ArrayList<String>(columns);
	}
	
	public String getIndexName() {
		return indexName;
	}
	
	public List<String> getColumns() {
		return columns;
	}

	@Override
	public String toString() {
		return "DBTableIndex [indexName=" + indexName + ", columns=" + columns + "]";
	}
	
	
}
