/*
 * Declares the callbacks that apply an object's add, change and remove events to the records
 * handler and search engine, each returning a boolean and able to throw DbException, plus a
 * new-module hook that returns nothing and declares no exception.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public interface IObjectActions {

	/**
	 * Receives the new object's values as a map, while the change and remove calls receive the
	 * ChangeObject itself.
	 */
	boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException;

	boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException;

	boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String key, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine engine, long time) throws DbException;
	/**
	 * handle a new module added on a specific object.
	 */
	void handleNewModule(String module, String machineId, DBUtils.IRecordsHandler recordsHandler);
}
