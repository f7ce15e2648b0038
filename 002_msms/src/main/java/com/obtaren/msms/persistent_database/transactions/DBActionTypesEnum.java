/*
 * Kind of change an action performs, fixed when it is constructed.
 */
package com.obtaren.msms.persistent_database.transactions;

public enum DBActionTypesEnum {
	INSERT,
	UPDATE,
	DELETE
}
