/*
 * Handles domain association changes for objects of any type. The object type is taken from the
 * change's "context" field, and the association is recorded in objectsDomainManager. The stored
 * object is then sent through the normal change handling with its full data. For users, privileges
 * are refreshed when the authentication center is enabled; otherwise the system is reinitialized.
 * Removals delete the domain mapping and then run the normal removal.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.multitenancy.DomainUtils;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DomainAssociationActions extends SimpleObjectActions {

	public DomainAssociationActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {
		// objectType is a shared field; objectRemoved reads the same field, so it uses the type
		// set by the most recent change handled here.
		objectType = DBUtils.getDbTypeByContext(change.getData().get("context"));
		objectsDomainManager.addDomainMapping(system, objectType, change.getObjectID(), change.getData());
		Map<String, String> objectData = recordsHandler.getElement(system.getMachineId(), objectType.getDBName(), system.getMachineId(), change.getObjectID());
		// If the object is not stored, only the domain mapping is recorded and the method still
		// returns true.
		if (objectData != null) {
			// ChangeObject will now be used as before to update a specific property
			Map<String, String> origData = change.getData();
			// The change's data is replaced by the full stored object, with the context carried
			// over, so the superclass sees a complete record. origData keeps the association
			// fields for the privilege update.
			change.setData(objectData);
			change.addData("context", origData.get("context"));
			super.objectChanged(change, system, rowName, rowKey, changeIndex, recordsHandler, searchEngine, time);
			
			if (objectType == DbObjectTypeEnum.USER ) {
				if (AuthenticationCenter.instance().isEnabled()) {
					updateUserPrivilegesManager(objectData, origData, system);
				}
				else {
						system.reInit();		
					
				}
			}
			
		}
		return true;
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system,
			String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine searchEngine, long time) throws DbException { 
		objectsDomainManager.deleteDomainMapping(system.getMachineId(), objectType, change.getObjectID());
		return super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, searchEngine, time);
	}

	private void updateUserPrivilegesManager(Map<String, String> objectData, 
			Map<String, String> origData, SystemState system) {

		UserContext userContext = UserContext.getContext(objectData.get("name"));
		String userCategory = objectData.get("category");
		// The global-domain check and the domain list are both read from the association data, not
		// from the stored user record.
		boolean isGlobalDomainAdmin = DomainUtils.isObjectInGlobalDomain(origData);
		Collection<String> domainUids = new ConcurrentLinkedDeque<String>();
		for ( String key : origData.keySet() ) {
			// Every field whose name starts with "domain" counts as a domain uid, so "domain" and
			// "domains" would both be collected.
			if ( key.startsWith( "domain" ) ) {
				String domainUid = origData.get(key);
				domainUids.add(domainUid);
			}
		}
		
		userPrivilegesManager.setUserPrivileges(userContext, system, userCategory, isGlobalDomainAdmin, domainUids);
	}

}
