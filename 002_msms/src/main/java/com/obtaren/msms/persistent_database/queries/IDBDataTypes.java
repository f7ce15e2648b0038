package com.obtaren.msms.persistent_database.queries;

/*
 * Interface describing database-specific data type names.
 */
public interface IDBDataTypes {
	
	/**
	 * Each method returns this database's type name for one DBDataTypeEnum value.
	 */
	String smalIntType();
	String integerType();
	String longType();
	String realType();
	String stringType();
	String dateType();
	
}
