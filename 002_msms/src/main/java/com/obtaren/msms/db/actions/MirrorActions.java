/*
 * Keeps mirror bookkeeping in step with mirror objects. Each add, change and remove goes to
 * MirrorManager and to the base storing logic. Adds and changes also go to
 * ThreeWayMirroringManager, but removals reach only MirrorManager.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.MirrorManager;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class MirrorActions extends SimpleObjectActions {

	public MirrorActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String rowKey, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
		// In a change, MirrorManager runs first, then the three-way manager, then the superclass;
		// if either manager throws, the superclass never stores the change.
		MirrorManager.handleMirrorChange(system, change.isDomainChange(), change.getData(), recordsHandler, engine, time);
		ThreeWayMirroringManager.mirrorChanged(system, change.isDomainChange(), change.getData(), recordsHandler, engine, time);
		return super.objectChanged(change, system, rowName, rowKey, changeIndex, recordsHandler, engine, time);
	}
	
	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine engine, long time) throws DbException{
		MirrorManager.handleMirrorRemove(system, change.getData(), recordsHandler, engine, time);
		return super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, engine, time);
	}
	
	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {
		MirrorManager.handleMirrorAdd(system, objectValues, recordsHandler, engine, time);
		boolean res = super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, engine, time);
		// Unlike the change path, the three-way manager runs after the superclass has stored the
		// new element, with the domain-change flag fixed to false, and it is skipped if the
		// superclass throws.
		ThreeWayMirroringManager.mirrorChanged(system, false, objectValues, recordsHandler, engine, time);
		return res;
	}
}
