/*
 * Adds alert upkeep to the simple object actions. Each handler first runs the superclass handling.
 * Removals then delete the object's alerts, while additions and other changes update them from the
 * object's values through AlertsUtils. The alert kind comes from getObjectType, which is hardware
 * unless a subclass overrides it. All three handlers return true whatever the superclass returned.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.alerts.AlertsUtils;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

/**
 * The reoccurring actions on alerting objects are centered here.
 */
public class AlertingObjectActions extends SimpleObjectActions {

	
	public AlertingObjectActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine searchEngine, long time) throws DbException {
		super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler, searchEngine, time);
		String machineName = system.getMachineId();
		
		// A change of type ELEMENT_REMOVED takes the deletion path, so its data clears the alerts
		// instead of updating them.
		if (DBUtils.ChangeObjectTypeEnum.getChangeType(change.getChangeType()) == DBUtils.ChangeObjectTypeEnum.ELEMENT_REMOVED){
			AlertsUtils.deleteAlertsForObject(system.getMachineId(), change.getData(), recordsHandler, isHardware());
		}
		else {
			handleAlerts(machineName,change.getData(), recordsHandler);
		}
		return true;
	}

	
	private boolean isHardware(){
	// True only when getObjectType returns HARDWARE_ALRET, so a subclass overriding getObjectType
	// also changes how deletions are done.
	return ObjectAlertType.HARDWARE_ALRET==getObjectType();
	}
	/**
	 * Updates the alerts of the given object.
	 * @param machineName
	 * @param changeEntriesMap
	 * @param recordsHandler
	 * @throws DbException 
	 */
	public void handleAlerts(String machineName,  Map<String, String> changeEntriesMap, DBUtils.IRecordsHandler recordsHandler) throws DbException {
		// The object's alert type is passed along so the update can tell which kind of alert it is
		// handling.
		AlertsUtils.updateAlertsForObject( machineName, changeEntriesMap, recordsHandler,getObjectType());
	}
	
	protected ObjectAlertType getObjectType() {
		return ObjectAlertType.HARDWARE_ALRET;
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String rowKey,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {
		super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, searchEngine, time);
		AlertsUtils.deleteAlertsForObject(system.getMachineId(),
				change.getData(), recordsHandler, isHardware());
		return true;
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {
		super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, searchEngine, time);
		//handle alerts if exist
		String machineName = system.getMachineId();
		handleAlerts(machineName, objectValues, recordsHandler);
		return true;
	}

}
