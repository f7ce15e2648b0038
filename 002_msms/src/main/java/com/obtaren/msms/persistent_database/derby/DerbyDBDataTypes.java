/*
 * Maps the abstract column kinds of IDBDataTypes to the Derby SQL type names used when
 * table-creation SQL is built, and exposes them through one shared instance.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.msms.persistent_database.queries.IDBDataTypes;

/**
 * DB data types for Derby DB
 */
public class DerbyDBDataTypes implements IDBDataTypes {
	
	/**
	 * Created when the class loads, and the private constructor keeps this the only instance.
	 */
	private static DerbyDBDataTypes instance = new DerbyDBDataTypes();
	
	public static DerbyDBDataTypes instance() {
		return instance;
	}
	
	private DerbyDBDataTypes() {
		
	}

	@Override
	public String smalIntType() {
		return "smallint";
	}

	@Override
	public String integerType() {
		return "integer";
	}

	@Override
	public String longType() {
		return "bigint";
	}
	
	@Override
	public String realType() {
		return "numeric(2,3)";
	}

	@Override
	public String stringType() {
		return "varchar(256)";
	}

	@Override
	public String dateType() {
		return "date";
	}

}
