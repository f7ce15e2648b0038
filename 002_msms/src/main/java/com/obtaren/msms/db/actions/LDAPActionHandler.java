/*
 * Rewrites LDAP configuration values before storing them through the base add path: each key loses
 * everything up to and including the ldap_conf hierarchy prefix, and the password entry is
 * dropped.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBFormatUtils;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LDAPActionHandler extends SimpleObjectActions {
	private static String BASE = DBFormatUtils.buildHirarchyKey("ldap_conf", "");


	public LDAPActionHandler(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {

		// Keys are copied first because the loop removes and re-puts entries, which would break
		// iteration over the live key set.
		List<String> keys = new ArrayList<String>(objectValues.size());
		keys.addAll(objectValues.keySet());
		for (String key : keys) {
			String value = objectValues.remove(key);
			int i = key.indexOf(BASE);
			if(i>-1){
				// E.g. a key of the form <anything><BASE>server becomes "server"; if two keys
				// strip to the same name, the later put wins.
				key = key.substring(i+BASE.length());  //strip the ldap_conf prefix
			}
			objectValues.put(key, value);
		}
		objectValues.remove("xiv_password");  //remove password from data map (must not be added to the db)
		
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, engine, time);
	}
}
