/*
 * Stores timezone objects with a processing-time stamp and ignores later changes to them.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class TimezoneActions extends SimpleObjectActions {

	public TimezoneActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String key, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {
		// Returns false without touching the records or the search engine, so changes to an
		// existing timezone object are not stored.
		return false;
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues,
			SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine searchEngine, long time) throws DbException {

		// Puts the current epoch milliseconds as a decimal string into the caller's map, taken at
		// processing time rather than from the time argument. The search ADD built from the same
		// map therefore carries it too.
		objectValues.put("utc_Time_Of_TimeGet", System.currentTimeMillis()+"");

		return super.newElementAdded(objectValues, system, rowName, rowKey,
				changeIndex, recordsHandler, objectId, searchEngine, time);
	}

}
