/*
 * Hook that BaseSystemDB calls on each object it hands out, to add fields that depend on the user.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

public interface IDBObjectModifier {
	void addAdditionalFields(UserOnSystemPrivileges userPrivileges, IDBObject object);
}
