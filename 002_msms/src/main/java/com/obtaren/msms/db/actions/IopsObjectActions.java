/*
 * Handles IOPS objects, where only change events write data. newElementAdded and objectRemoved
 * just report that they are not implemented and return true. objectChanged stores the change's
 * entries under a row built from the machine id and a node id taken from the object type.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

import org.apache.log4j.Logger;

public class IopsObjectActions extends SimpleObjectActions{
	final static Logger log = Logger.getLogger(IopsObjectActions.class);
	public IopsObjectActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String key,
			long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {
		System.err.println("newElementAdded of IopsObjectActions is not implemented");
		log.error("newElementAdded of IopsObjectActions is not implemented");
		return true;
	}
	
	
	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String key, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
			
			Map<String, String> changeEntries = recordsHandler.getChangeEntries(change);
			if(change.getObjectType().endsWith("iops")){
				// Takes the second dot-separated part of the object type, e.g. "node.7.iops" gives
				// nodeId "7".
				String nodeId = change.getObjectType().split("\\.")[1];
				// Replaces the incoming rowName, so the row is "<machineId><separator><nodeId>"
				// whatever the caller passed.
				rowName = system.getMachineId() + recordsHandler.getRowKeySeparator() + nodeId;   	
			    recordsHandler.addElement(changeEntries, objectType, objectType.getDBName(), rowName, key , time);
			}
		// Returns true whether or not the type ended in "iops" and anything was written.
		return true;
	}
	
	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String key, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine engine, long time) throws DbException {
		System.err.println("objectRemoved of IopsObjectActions is not implemented");
		log.error("objectRemoved of IopsObjectActions is not implemented");
		return true;
	}
	
}
