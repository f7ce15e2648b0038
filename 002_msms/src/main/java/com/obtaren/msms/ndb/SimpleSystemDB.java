/*
 * Stores a single system's objects with no domain handling. The second constructor lets the caller
 * supply the object modifier, so several stores can share one.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbObjectTypeEnum;

public class SimpleSystemDB extends BaseSystemDB {

	public SimpleSystemDB(DbObjectTypeEnum objectType, String systemName) {
		super(objectType, systemName);		
	}
	
	public SimpleSystemDB(DbObjectTypeEnum objectType, String systemName, IDBObjectModifier dbObjectModifier)
	{
		super(objectType, systemName);
		this.dbObjectModifier = dbObjectModifier;
	}
}
