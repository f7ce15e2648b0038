/*
 * Adds three-way mirroring notifications around the standard store-and-index handling for its
 * object type. On add, ThreeWayMirroringManager is called after the base class stores the values.
 * On change or removal, it is called before the base class runs. New modules trigger no work.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class XMirrowActions extends SimpleObjectActions {

	public XMirrowActions(DbObjectTypeEnum dbObjectType) {
		super(dbObjectType);
	}

	@Override
	public boolean newElementAdded(Map<String, String> xmirror, SystemState system, String rowName,
			String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine searchEngine, long time) throws DbException {

		boolean ret = super.newElementAdded(xmirror, system, rowName, key, changeIndex,
				recordsHandler, objectId, searchEngine, time);

		// Runs after the base add and receives the same map the base stored and indexed; the base
		// result is returned unchanged.
		ThreeWayMirroringManager.handleXMirrorAdd(system, xmirror, recordsHandler, searchEngine, time);

		return ret;
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time)
			throws DbException {

		// Runs before the base change, so it sees the incoming data even if the base then reroutes
		// a domain change into removal.
		ThreeWayMirroringManager.handleXMirrorChanged(system, change.isDomainChange(),
				change.getData(), recordsHandler, searchEngine, time, change.getObjectID());

		return super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler,
				searchEngine, time);
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName,
			String key, DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {

		// Notified before the base class deletes the record and queues the search REMOVE.
		ThreeWayMirroringManager.handleXMirrorRemoved(system, change.getData(), recordsHandler, searchEngine, time);

		return super.objectRemoved(change, system, rowName, key, recordsHandler, objectId,
				searchEngine, time);

	}

	/**
	 * Left empty, so new modules produce no action for this object type.
	 */
	@Override
	public void handleNewModule(String module, String machineId, DBUtils.IRecordsHandler recordHandler) {
	};
}
