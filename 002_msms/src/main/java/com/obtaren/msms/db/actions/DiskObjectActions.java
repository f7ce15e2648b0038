/*
 * Extends the alerting object actions for disks: every addition, change or removal first marks the
 * system as needing its disk capacity recalculated, then hands over to the alerting handling. As a
 * result, both capacity figures and alerts follow disk changes. The flag is set before the
 * superclass call, so it stays set even if that call throws DbException.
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
 * This is special actions due to the capacity config changes it does.
 */
public class DiskObjectActions extends AlertingObjectActions {

	public DiskObjectActions(DbObjectTypeEnum dbObjectType) {
		super(dbObjectType);
	}

	@Override
	public boolean objectChanged(ChangeObject change,
			SystemState system, String rowName, String key,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine searchEngine, long time) throws DbException {
		system.setDiskCapacityRecalculationNeeded(true);
		return super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler, searchEngine, time);
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system,
			String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler, 
			String elementId, ISearchEngine searchEngine, long time) throws DbException {
		// Removing a disk changes capacity just as adding one does, so the same flag is raised
		// here.
		system.setDiskCapacityRecalculationNeeded(true);
		return super.objectRemoved(change, system, rowName, rowKey,
				recordsHandler, elementId, searchEngine, time);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system,
			String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine, long time)
			throws DbException {
		system.setDiskCapacityRecalculationNeeded(true);
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, searchEngine, time);
	}
	

}
