/*
 * Contract for a database object held as string fields: its id, per-field lookup, an emptiness
 * check, map and response views, and a hook that adds fields from the user's system privileges.
 */
package com.obtaren.msms.db;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.IMappedFields;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.Map;

public interface IDBObject extends IMappedFields { 

	public abstract boolean isEmpty();

	public abstract String getObjectId();

	public abstract String getFieldValue(String fieldName);

	public abstract Map<String, IMsmsParameterValue> getAsRespons();

	public abstract Map<String, String> getAsMap();

	public abstract void addAdditionalFields(UserOnSystemPrivileges userDomains);

}
