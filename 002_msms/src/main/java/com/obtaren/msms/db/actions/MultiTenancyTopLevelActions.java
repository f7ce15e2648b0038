/*
 * Adds domain-mapping upkeep around the base storing actions, always before the superclass call. A
 * change adds a mapping when addDomainMappingRequired allows it, an add creates one when no domain
 * info is found, and a removal deletes it. Adds and changes first run a version check that may set
 * the system's UPN-and-domains flag.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.Map;

public class MultiTenancyTopLevelActions extends SimpleObjectActions {

	public MultiTenancyTopLevelActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	/**
	 * Subclasses override this to narrow the rule; here any ELEMENT_ADDED change or any domain
	 * change qualifies.
	 */
	protected boolean addDomainMappingRequired(ChangeObject change, SystemState system){
		return change.getChangeType().equals("ELEMENT_ADDED") || change.isDomainChange();
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system, String rowName, String rowKey, long changeIndex, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine engine, long time) throws DbException {
		validateUI264966(system);
		if(addDomainMappingRequired(change, system)){
			objectsDomainManager.addDomainMapping(system, objectType, change.getObjectID(),  change.getData());
		}
		return super.objectChanged(change, system, rowName, rowKey, changeIndex, recordsHandler, engine, time);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues, SystemState system, String rowName, String rowKey, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId, ISearchEngine engine, long time) throws DbException {
		validateUI264966(system);
		String columnId = DBUtils.getColumnName(system.getMachineId(), objectId);
		// The lookup uses a column name built from the machine id and object id, while the mapping
		// is added with the raw object id.
		if(objectsDomainManager.getObjectDomainInfo(system.getMachineId(), objectType, columnId, objectValues, recordsHandler)==null){
			objectsDomainManager.addDomainMapping(system, objectType, objectId, objectValues);
		}
		return super.newElementAdded(objectValues, system, rowName, rowKey, changeIndex, recordsHandler, objectId, engine, time);
	}

	@Override
	public boolean objectRemoved(ChangeObject change, SystemState system, String rowName, String rowKey, DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine engine, long time) throws DbException {
		objectsDomainManager.deleteDomainMapping(system.getMachineId(), objectType, change.getObjectID());
		return super.objectRemoved(change, system, rowName, rowKey, recordsHandler, objectId, engine, time);
	}
	
	/**
	 * Returns early on systems supporting 11.6. Otherwise it sets the flag only when the system
	 * supports 11.5, the type is DOMAIN and the user is UPN, and it never clears the flag.
	 */
	private void validateUI264966(SystemState system){
		if(system.isSupportingVersion(VersionRange.VersionEnum.Version_11_6)){
			return;
		}
		if(system.isSupportingVersion(VersionRange.VersionEnum.Version_11_5)
				&&DbObjectTypeEnum.DOMAIN.equals(objectType)
				&& isUpnRobotUser()){
			system.setUpnAndDomains(true);
		}
	}

	private boolean isUpnRobotUser(){
		// The null check on AuthenticationCenter short-circuits, so MsAdminAuthentication is
		// consulted only once the authentication center exists.
		return AuthenticationCenter.instance()!=null && MsAdminAuthentication.getInstance().isUpn();
	}
	
}
