/*
 * Describes a foreign key from columns of this table to columns of a named other table. Both
 * column lists are copied at construction, so later changes to the caller's lists do not reach it,
 * while the getters return the stored lists themselves rather than copies.
 */
package com.obtaren.msms.persistent_database.table;

import java.util.ArrayList;
import java.util.List;

public class ForeignKey {
	private String otherTableName = null;
	private List<String> thisTableColumns = null;
	private List<String> otherTableColumns = null;
	public ForeignKey(String otherTableName, List<String> thisTableColumns, List<String> otherTableColumns) {
		this.thisTableColumns =  new ArrayList<String>(thisTableColumns);
		this.otherTableColumns = new ArrayList<String>(otherTableColumns);
		this.otherTableName = otherTableName;
	}
	
	public List<String> getThisTableColumns() {
		return thisTableColumns;
	}
	
	public List<String> getOtherTableColumns() {
		return otherTableColumns;
	}
	
	public String getOtherTableName() {
		return otherTableName;
	}

	@Override
	public String toString() {
		return "ForeignKey [thisTableColumns=" + thisTableColumns + ", otherTableColumns=" + otherTableColumns
				+ ", otherTableName=" + otherTableName + "]";
	}
	
}
