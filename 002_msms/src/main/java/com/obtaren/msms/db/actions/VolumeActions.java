/*
 * Handles volume records, including snapshots and their snap groups. Asynchronous mirror snapshots
 * are skipped before anything is stored. When a SnapGroupsChangesManager instance exists, snapshot
 * adds, changes and removals are reported to it before the inherited alerting handling runs. After
 * a change has been stored, MirrorManager receives the same data, so master-volume handling sees
 * the stored state.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.cscg_and_cssg.SnapGroupsChangesManager;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.MirrorManager;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class VolumeActions extends AlertingObjectActions {


	public VolumeActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {

		// Returns true without storing or indexing anything, so asynchronous mirror snapshots
		// never reach the database or search engine.
		if (MirrorManager.isAsyncMirrorSnapshot(change.getData())) {
			return true;
		}

		if (SnapGroupsChangesManager.instance() != null && isSnapshot(change)) {

			DBUtils.ChangeObjectTypeEnum changeType = DBUtils.ChangeObjectTypeEnum
					.getChangeType(change.getChangeType());

			// A snapshot add is reported only when it names a snap group. A change is always
			// reported, and any other change type is not reported.
			if (changeType == DBUtils.ChangeObjectTypeEnum.ELEMENT_ADDED) {
				if (isHaveSnapGroup(change)) {
					SnapGroupsChangesManager.instance().snapshotAdded(
							change.getData(), system.getMachineId());
				}
			} else if (changeType == DBUtils.ChangeObjectTypeEnum.ELEMENT_CHANGED) {
				SnapGroupsChangesManager.instance().snapshotChanged(
						change.getData(), system.getMachineId());
			}
		}
		// The base result is kept and returned after mirror handling, so the mirror step cannot
		// alter what the caller receives.
		boolean ret = super.objectChanged(change, system, rowName, rowKey,
				changeIndex, recordsHandler, searchEngine, time);

		MirrorManager.handleMasterVolumeChange(system, change.isDomainChange(), change.getData(), recordsHandler, searchEngine, time);

		return ret;
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system,
			String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler,
			String objectId, ISearchEngine searchEngine, long time)
			throws DbException {

		if (SnapGroupsChangesManager.instance() != null && isSnapshot(change)) {

			SnapGroupsChangesManager.instance().snapshotRemoved(
					change.getData(), system.getMachineId());
		}

		return super.objectRemoved(change, system, rowName, rowKey,
				recordsHandler, objectId, searchEngine, time);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues,
			SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine searchEngine, long time) throws DbException {

		// Add path applies the same asynchronous-mirror-snapshot skip on the raw values map.
		if (MirrorManager.isAsyncMirrorSnapshot(objectValues)) {
			return true;
		}

		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex,
				recordsHandler, objectId, searchEngine, time);
	}

	/**
	 * Any master_id other than "0" counts as a snapshot, including a missing key, since null is
	 * not equal to "0".
	 */
	private boolean isSnapshot(ChangeObject change) {
		String masterID = change.getData().get("master_id");
		return !"0".equals(masterID);
	}

	/**
	 * Only an empty sg_name means no group; a missing key yields null and counts as having one.
	 */
	private boolean isHaveSnapGroup(ChangeObject change) {
		String snapGroup = change.getData().get("sg_name");
		return !"".equals(snapGroup);
	}

	/**
	 * Selects VOLUME_ALERT, whose paired object type is VOLUME, for the inherited alerting logic.
	 */
	@Override
	protected SimpleObjectActions.ObjectAlertType getObjectType() {
		return SimpleObjectActions.ObjectAlertType.VOLUME_ALERT;
	}
}
