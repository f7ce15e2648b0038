/*
 * Default modifier that hands the work to the object's own addAdditionalFields, so each IDBObject
 * decides which per-user fields it adds.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

public class DBObjectModifier implements IDBObjectModifier {

	@Override
	public void addAdditionalFields(UserOnSystemPrivileges userPrivileges, IDBObject object) {
		object.addAdditionalFields(userPrivileges);
	}

}
