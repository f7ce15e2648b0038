/*
 * Stores IP interface objects as the base actions do, except that when the system config enables
 * the alternative name, the "address" value is replaced by the configured alternative system name
 * before the add or change goes to the superclass.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class IPInterfaceObjectActions extends SimpleObjectActions {

	public IPInterfaceObjectActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {
		// Writes into the caller's map, so the caller also sees the replaced address after this
		// returns.
		if(system.getSysConfig().isUseAlternativeName()){
			objectValues.put("address", system.getSysConfig().getAlternativeNameForSystem());
		}
		
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, engine, time);
	}
	
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
		if(system.getSysConfig().isUseAlternativeName()){
			// Changes the map returned by getData() in place, then passes the same change object
			// on.
			Map<String, String> objectValues = change.getData();
			objectValues.put("address", system.getSysConfig().getAlternativeNameForSystem());
		}
		return super.objectChanged(change, system, rowName, key, changeIndex, recordsHandler, engine, time);
	}
}
