/*
 * Column value categories that tables report per column to direct value formatting.
 */
package com.obtaren.msms.persistent_database.queries;

public enum DBDataTypeEnum {
	SMALL_INT, INTEGER, LONG, REAL, STRING, DATE;
}
