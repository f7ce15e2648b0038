/*
 * Declares three constants: DIGIT, INTEGER and STRING.
 */
package com.obtaren.msms.persistent_database.infra;

public enum DataTypesEnum {
	DIGIT,
	INTEGER,
	STRING
}
