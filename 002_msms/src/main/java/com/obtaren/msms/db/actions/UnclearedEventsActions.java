/*
 * Keeps the system's uncleared-events change index current. Each add, change and removal first
 * writes its change index into SystemState and then delegates to MultiDomainObjectsActions for
 * storage. Because the index is written before delegating, it stays updated even if the delegated
 * handling throws.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class UnclearedEventsActions extends MultiDomainObjectsActions {

	public UnclearedEventsActions(DbObjectTypeEnum dbObjectType) {
		super(dbObjectType);
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
		String rowName, String rowKey, long changeIndex,
		DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time)
			throws DbException {
		updateAlertingEventsChangeIndex(system, rowKey, changeIndex);
		return super.objectChanged(change, system, rowName, rowKey, changeIndex,
				recordsHandler, searchEngine, time);
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system,
			String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler,
			String objectId, ISearchEngine searchEngine, long time)
			throws DbException {

		// Removal handlers receive no change index parameter, so it is read from the change object
		// itself.
		long changeIndex = change.getChangeIndex();

		updateAlertingEventsChangeIndex(system, rowKey, changeIndex);
		return super.objectRemoved(change, system, rowName, rowKey,
				recordsHandler, objectId, searchEngine, time);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues,
			SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectID,
			ISearchEngine searchEngine, long time) throws DbException {
		updateAlertingEventsChangeIndex(system, rowKey, changeIndex);
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex,
				recordsHandler, objectID, searchEngine, time);
	}

	/**
	 * Static so other code can update the index directly. It stores the index as a decimal string,
	 * so a changeIndex of 42 becomes "42"; the rowKey argument does not affect the value.
	 */
	public static void updateAlertingEventsChangeIndex(SystemState system, String rowKey,
			long changeIndex) throws DbException {

		system.setUnclearEventsChangeIndex("" + changeIndex);
	}
}
