/*
 * Persists change notifications for one object type and mirrors each into the search engine. Every
 * handler writes through the records handler and queues a search-engine change tagged with the
 * handler's user context. Adds and changes write the record first and queue ADD or CHANGE
 * afterwards. Removals queue REMOVE before deleting the record. A domain change whose object can
 * no longer be read is rerouted into the removal path. Subclasses override these handlers to add
 * side effects and then delegate here.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchEngineChangesQueue;
import com.obtaren.msms.engine.multitenancy.IObjectsDomainManager;
import com.obtaren.msms.engine.multitenancy.IUserPrivilegesManager;

import java.util.Map;

public class SimpleObjectActions extends AObjectActions {

	/**
	 * Pairs each alert kind with the database object type it concerns; the hardware kind has none.
	 */
	public enum ObjectAlertType {
		HARDWARE_ALRET(null), VOLUME_ALERT(DbObjectTypeEnum.VOLUME);

		private DbObjectTypeEnum object;

		ObjectAlertType(DbObjectTypeEnum object) {
			this.object = object;
		};

		/**
		 * Returns the paired type's enum name, or null when no type is paired, as for the hardware
		 * kind.
		 */
		public String getObjectName() {
			return object == null ? null : object.name();
		}
	};

	/**
	 * Set only through setIsProcessingChangesGet and exposed to subclasses through
	 * isDuringChangesGet.
	 */
	private boolean isDuringChangesGet = false;

	protected IObjectsDomainManager objectsDomainManager;

	protected IUserPrivilegesManager userPrivilegesManager;

	protected boolean isDuringChangesGet() {
		return isDuringChangesGet;
	}

	public void setIsProcessingChangesGet(boolean isProcessingChangesGet) {
		this.isDuringChangesGet = isProcessingChangesGet;
	}

	public SimpleObjectActions(DbObjectTypeEnum objectType) {
		this.objectType = objectType;
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {

		// Copies the object id into the change data under "id", so the stored element and the
		// search entries built from that data both carry it.
		change.addData("id", change.getObjectID());
		recordsHandler.changeElement(change, system.getMachineId(), objectType,
				objectType.getDBName(), rowName, rowKey, time);

		// Add new changes:
		searchEngine.addChange(recordsHandler.getChangeEntries(change),
				system.getMachineId(), objectType.getDBName(),
				change.getObjectID(), SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.CHANGE,
				recordsHandler.getUserContext());

		// After the change is stored, a domain change whose object cannot be read back is handled
		// as a removal, and that result is returned instead of true.
		if (change.isDomainChange() && objectNeedsToBeRemoved(system.getMachineId(), change.getObjectID(), recordsHandler)) {
			return objectRemoved(change, system, rowName, rowKey, recordsHandler, change.getObjectID(), searchEngine, time);
		}

		return true;
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system,
			String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler,
			String objectId, ISearchEngine searchEngine, long time)
			throws DbException {

		// Stamps "id" here too, because removals can arrive directly without passing through
		// objectChanged.
		change.addData("id", change.getObjectID());
		// Add object removed:
		searchEngine.addChange(recordsHandler.getChangeEntries(change),
				system.getMachineId(), objectType.getDBName(), objectId, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.REMOVE,
				recordsHandler.getUserContext());

		// The search REMOVE is queued before the record is deleted; the returned value is always
		// true.
		recordsHandler.removeElement(change, system.getMachineId(),
				objectType.getDBName(), rowName, rowKey, objectId, time);
		return true;
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues,
			SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine searchEngine, long time) throws DbException {

		recordsHandler.addElement(objectValues, objectType,
				objectType.getDBName(), rowName, rowKey, time);

		// Add new changes:
		searchEngine.addChange(objectValues, system.getMachineId(),
				objectType.getDBName(), objectId, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.ADD,
				recordsHandler.getUserContext());

		return true;
	}

	public void setObjectsDomainManager(IObjectsDomainManager objectsDomainManager) {
		this.objectsDomainManager = objectsDomainManager;
	}

	public void setUserPrivilegesManager(IUserPrivilegesManager userPrivilegesManager) {
		this.userPrivilegesManager = userPrivilegesManager;
	}

	/**
	 * Always answers false while authentication is enabled. Otherwise a null lookup result means
	 * removal, and a DbException is also treated as removal, so a failed read drops the object.
	 */
	private boolean objectNeedsToBeRemoved(String systemId, String objectId, DBUtils.IRecordsHandler recordsHandler) {
		if (AuthenticationCenter.instance().isEnabled()) {
			return false;
		}
		try {
			Map<String, String> object = recordsHandler.getElement(systemId, objectType.getDBName(), systemId, objectId);
			return object == null;
		} catch (DbException e) {
			return true;
		}
	}
}
