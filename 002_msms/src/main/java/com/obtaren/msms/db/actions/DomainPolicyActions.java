/*
 * Applies domain policy records to the system state. A record's "name" picks host_management or
 * access, ignoring case, and its "value" must exactly name a DomainHostManagementPolicy or
 * DomainAccessPolicy constant, which is then set on the system. Added and changed records both go
 * through performAction, and its boolean result is returned. Missing, unknown or invalid entries
 * are only logged at debug level and give false. After a successful change, the system is
 * reinitialized if the current user is a global admin on that machine and the authentication
 * center is disabled.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.state.DomainAccessPolicy;
import com.obtaren.core.state.DomainHostManagementPolicy;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.Map;

import org.apache.log4j.Logger;

public class DomainPolicyActions extends SimpleObjectActions {
	private static Logger log = Logger.getLogger(DomainPolicyActions.class);
	public DomainPolicyActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}

	@Override
	public boolean newElementAdded(Map<String, String> objectValues,
			SystemState system, String rowName, String key, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, String objectId,
			ISearchEngine searchEngine, long time) throws DbException {
		String policyName = objectValues.get("name");
		String policyValue = objectValues.get("value");
		// No superclass call is made, so an added policy is only applied to the system state.
		return performAction( policyName, policyValue, system );
	}

	@Override
	public boolean objectChanged(ChangeObject change, SystemState system,
			String rowName, String key, long changeIndex,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) throws DbException {
		String policyName = change.getData().get( "name" );
		String policyValue = change.getData().get( "value" );
		boolean status = performAction( policyName, policyValue, system );
		if ( status ) {
        	// The user is read from the records handler's context, not from the change record.
        	UserContext userContext = recordsHandler.getUserContext();
    		String machineId = system.getMachineId();
        	UserOnSystemPrivileges user = userPrivilegesManager.getUserPrivileges(userContext, machineId);
        	if ( user != null ) {
        		if ( ( user.isGlobalAdmin() ) && ( !AuthenticationCenter.instance().isEnabled() ) ) {
					system.reInit();
				}
        	}
        	else {
        		// A missing privileges entry is only logged; the applied policy still counts and
        		// true is returned.
        		log.error("UserOnSystemPrivileges is null for User name: " +
        				userContext.getUserName() + " and Machine id: " + machineId);
        	}
		}
		return status;
	}

	private boolean performAction( String policyName, String policyValue, SystemState system ) throws DbException {
		// Stays false unless a known policy name with a valid value was applied.
		boolean status = false;
		if ( ( policyName != null ) && ( policyName.length() > 0 ) &&
			 ( policyValue != null ) && ( policyValue.length() > 0 ) ) {
			try {
				if ( policyName.equalsIgnoreCase( "host_management" ) ) {
					// valueOf needs the exact constant name, so a name of "ACCESS" matches while a
					// value in other casing throws IllegalArgumentException, caught below.
					system.setDomainHostManagementPolicy( 
							DomainHostManagementPolicy.valueOf( policyValue ) );
					status = true;
				}
				else if ( policyName.equalsIgnoreCase( "access" ) ) {
					system.setDomainAccessPolicy( 
							DomainAccessPolicy.valueOf( policyValue ) );
					status = true;
				}
				else {
					log.debug("Unknown domain policy name: " + policyName);
				}
			}
			catch ( IllegalArgumentException e ) {
				log.debug("Unknown domain policy value: " + policyValue);
			}
		}
		else {
			log.debug( "Domain Policy Name and/or Value is missing [ Policy name= " + policyName +
					"; Policy value=" + policyValue + " ]" );
		}
		
		return status;
	}
}
