/*
 * Extends alerting actions for module hardware. After the superclass handles a change, an
 * ELEMENT_ADDED change that carries a component_id is announced to the actions of each type in
 * objectsToHandleNewModule, which holds only SERVICE.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class ModuleObjectActions extends AlertingObjectActions{
	
	private static final DbObjectTypeEnum[] objectsToHandleNewModule = new DbObjectTypeEnum[]{DbObjectTypeEnum.SERVICE};
	public ModuleObjectActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
		// The superclass runs first for every change type, and its result is returned unchanged on
		// all paths.
		boolean ret = super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler, engine, time);
		//if not add event, do nothing.
		if(DBUtils.ChangeObjectTypeEnum.getChangeType(change.getChangeType()) != DBUtils.ChangeObjectTypeEnum.ELEMENT_ADDED){
			return ret;
		}
		Map<String, String> changeEntries = recordsHandler.getChangeEntries(change);
		String component = changeEntries.get("component_id");
		if(component==null){
			return ret;
		}
		for (DbObjectTypeEnum o : objectsToHandleNewModule) {
			// Each call goes to the actions returned by getObjectActions(true) for that type,
			// passing the component id as the module.
			o.getObjectActions(true).handleNewModule(component, system.getMachineId(), recordsHandler);
		}
		return ret;
	}
}
