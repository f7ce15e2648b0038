/*
 * Defines the HASH_MAP table as two string columns, a key and a value, where the key column is
 * both the ID column and the primary key. One shared instance is built when the class loads and is
 * reached through instance().
 */
package com.obtaren.msms.persistent_database.utils;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

public class DBTableHashMap extends APersistentDBTable {

	public final static String TABLE_NAME = "HASH_MAP";
	public final static String KEY = "hash_key";
	public final static String VALUE = "hash_value";

	@Override
	public String getIDColumn() {
		return KEY;
	}

	@Override
	public String getSystemColumn() {
		return null;
	}
	
	public static DBTableHashMap instance() { return instance; }
	

	private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
			new PersistentDBColumn(KEY, DBDataTypeEnum.STRING, false, true),
			new PersistentDBColumn(VALUE, DBDataTypeEnum.STRING, false, false)
			);	

	/**
	 * This must stay below COLUMNS. Static fields initialise in textual order, so if it moved
	 * above, the constructor would pass a null column list to super.
	 */
	public static DBTableHashMap instance = new DBTableHashMap();
	
	
	private DBTableHashMap() {

		super(TABLE_NAME, COLUMNS);
		PrimaryKey primaryKey = new PrimaryKey(KEY);
		setPrimaryKey(primaryKey);
	}


}
