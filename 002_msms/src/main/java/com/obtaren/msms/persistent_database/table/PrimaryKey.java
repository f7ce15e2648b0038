/*
 * Holds the ordered column names of a primary key made of one or several columns.
 */
package com.obtaren.msms.persistent_database.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrimaryKey {
	private List<String> keyColumns = null;
	public PrimaryKey(List<String> keyColumns) {
		this.keyColumns = new ArrayList<String>(keyColumns);
	}
	public PrimaryKey(String keyColumn) {
		// Arrays.asList gives a fixed-size list; the copy made by the main constructor stores a
		// resizable ArrayList instead.
		this(Arrays.asList(keyColumn));
	}
	
	public List<String> getKeyColumns() {
		return keyColumns;
	}

	@Override
	public String toString() {
		return "PrimaryKey [keyColumns=" + keyColumns + "]";
	}
}
