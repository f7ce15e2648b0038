/*
 * Passes config entries to the simple object actions, with one rewrite first. When the system's
 * config asks for an alternative name, the entry whose "name" is "system_name" has its "value" set
 * to the alternative system name. Added entries and changed entries go through the same rewrite
 * before the superclass handles them.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class ConfigObjectActions extends SimpleObjectActions {

	public ConfigObjectActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {
			if(system.getSysConfig().isUseAlternativeName()){
				Map<String, String> objectValues = change.getData();
				// Only the entry named "system_name" is rewritten; every other config entry passes
				// through unchanged, as does everything when no alternative name is in use.
				if("system_name".equals(objectValues.get("name"))){
					objectValues.put("value",system.getSysConfig().getAlternativeNameForSystem());
				}
			}
		return super.objectChanged(change, system, rowName, rowKey, changeIndex, recordsHandler, searchEngine, time);

	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {
		if(system.getSysConfig().isUseAlternativeName()){
			if("system_name".equals(objectValues.get("name"))){
				objectValues.put("value",system.getSysConfig().getAlternativeNameForSystem());
			}
		}
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, searchEngine, time);

	}
}
