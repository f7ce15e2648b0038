/*
 * Gates the base storing actions on a changes-get flag. While isDuringChangesGet() is true, each
 * add, change and remove returns false without calling the superclass, so this class writes
 * nothing for the object type. Otherwise every event is handled exactly as SimpleObjectActions
 * handles it.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

/**
 * Package-private, so code outside this package can only get it through ObjectActionsFactory.
 */
class RegetFullListOnChangeAction extends SimpleObjectActions {

	public RegetFullListOnChangeAction(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine engine, long time) throws DbException {
		// The check comes before any work, so in this mode the change's data is left untouched.
		if(isDuringChangesGet()){
			return false;
		}
		return super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, engine, time);
	}
	
	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {
		if(isDuringChangesGet()){
			return false;
		}
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, engine, time);
	}
	
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
		if(isDuringChangesGet()){
			return false;
		}
		return super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler, engine, time);
	}
}
