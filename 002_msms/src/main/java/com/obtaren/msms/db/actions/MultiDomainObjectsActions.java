/*
 * Narrows domain mapping so that a mapping is added only for an ELEMENT_ADDED change whose object
 * has no mapping yet, and a domain change alone no longer triggers one.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DbObjectTypeEnum;

public class MultiDomainObjectsActions extends MultiTenancyTopLevelActions {

	public MultiDomainObjectsActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	protected boolean addDomainMappingRequired(ChangeObject change, SystemState system) {
		return change.getChangeType().equals("ELEMENT_ADDED") && ! objectsDomainManager.isMappingExists(system.getMachineId(), objectType, change.getObjectID());
	}
}
