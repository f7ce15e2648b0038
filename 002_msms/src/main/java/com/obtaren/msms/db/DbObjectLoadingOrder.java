/*
 * Two loading-order levels a database object may declare: FIRST or DEFAULT.
 */
package com.obtaren.msms.db;

public enum DbObjectLoadingOrder {
	FIRST,
	DEFAULT;
}
