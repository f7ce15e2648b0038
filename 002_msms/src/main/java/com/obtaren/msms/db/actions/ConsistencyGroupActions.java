/*
 * When a consistency group is removed, it is also deleted from the persistent store kept by
 * CscgAndCssgManager, and then the normal removal runs. Changes and additions go straight to the
 * superclass. If the manager instance is null the delete is skipped. A SQLException from the
 * delete is logged and does not stop the normal removal.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsistencyGroupActions extends SimpleObjectActions {

	final static Logger log = Logger.getLogger(ConsistencyGroupActions.class);
	
public ConsistencyGroupActions(DbObjectTypeEnum objectType) {
	super(objectType);
}


@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {
		return super.objectChanged(change, system, rowName, rowKey, changeIndex, recordsHandler, searchEngine, time);

	}


	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String rowKey,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {
		
		CscgAndCssgManager cscgAndSscgManager = CscgAndCssgManager.instance();
		// The guard avoids building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("CG (id: " + objectId + ", system: " + system.getMachineId() + ") removed. " + "Going to remove it from persistent database.");
		}
		
		if (cscgAndSscgManager != null) {
			// Declared outside the try so the error log can still report the id.
			String cgID = null;
			try {
				// The group id comes from the "id" field of the change data, not from the objectId
				// argument.
				cgID = change.getData().get("id");
				
				cscgAndSscgManager.deleteCG(cgID, system.getMachineId(), false);
			}
			catch (SQLException e) {
				log.error("Failed to remove CG (id: " + cgID + ", system: " + system.getMachineId() + ") from persistent database.", e);
			}
		}
		
		// Runs whether the persistent delete succeeded, failed or was skipped, and its result is
		// what this method returns.
		return super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, searchEngine, time);
	}


	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey,
			long changeIndex, DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine,
			long time) throws DbException {
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, searchEngine, time);

	}

}
