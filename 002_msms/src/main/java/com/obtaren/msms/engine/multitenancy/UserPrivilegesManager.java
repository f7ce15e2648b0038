/*
 * Keeps every user's privileges per system in a map from user name to machine id to
 * UserOnSystemPrivileges. setUserPrivileges creates or refreshes an entry, the getters read it,
 * and removeSystem, removeUser and updateMachineId prune or rekey it. Anonymous and super-user
 * contexts are never looked up: they get fresh unrestricted privileges instead.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.state.SystemState;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserPrivilegesManager implements IUserPrivilegesManager {

	private ConcurrentHashMap<String, ConcurrentHashMap<String,UserOnSystemPrivileges>> userPrivileges = new ConcurrentHashMap<String, ConcurrentHashMap<String,UserOnSystemPrivileges>>();

	@Override
	public void setUserPrivileges(UserContext userContext, SystemState systemState, String userCategory, boolean isGlobalDomainAdmin, Collection<String> domains){
		ConcurrentHashMap<String,UserOnSystemPrivileges> allUserPrivileges = userPrivileges.get(userContext.getUserName());
		if(allUserPrivileges == null){
			allUserPrivileges = new ConcurrentHashMap<String, UserOnSystemPrivileges>();
			ConcurrentHashMap<String,UserOnSystemPrivileges> oldAllUserPrivileges =
			userPrivileges.putIfAbsent(userContext.getUserName(), allUserPrivileges);

			if(oldAllUserPrivileges != null) {
				allUserPrivileges = oldAllUserPrivileges;
			}
		}
		// The category is parsed only when the entry is first created; later calls keep the stored
		// category but overwrite the admin flag and domains.
		UserOnSystemPrivileges privileges = allUserPrivileges.get(systemState.getMachineId());
		if(privileges == null){
			privileges = new UserOnSystemPrivileges(userContext,systemState, userCategory);
			UserOnSystemPrivileges oldPrivileges =
					allUserPrivileges.putIfAbsent(systemState.getMachineId(), privileges);
			if(oldPrivileges != null) {
				privileges = oldPrivileges;
			}
		}
		privileges.setIsGlobalAdmin(isGlobalDomainAdmin);
		privileges.setDomains(domains);
		// Matches only the exact lowercase xiv_development string; the super-user flag is set here
		// but never cleared, so it survives later calls.
		if("xiv_development".equals(userCategory) || UserContext.isRobotUser(userContext)) {
			privileges.setIsSuperUser(true);
		}
	}

	@Override
	public UserOnSystemPrivileges getUserPrivileges(UserContext userContext, String systemId) {
		// The no-argument UserOnSystemPrivileges is unrestricted, so these contexts skip the
		// stored data; an unknown user or system yields null.
		if(userContext.getUserName() == null || userContext.isSuperUser()) {
			return new UserOnSystemPrivileges();
		}
		ConcurrentHashMap<String,UserOnSystemPrivileges> allUserPrivileges = userPrivileges.get(userContext.getUserName());
		if(allUserPrivileges == null) return null;
		return allUserPrivileges.get(systemId);
	}

	@Override
	public Map<String,UserOnSystemPrivileges> getUserPrivileges(UserContext userContext) {
		if(userContext.getUserName() == null || userContext.isSuperUser()) {
			return new ConcurrentHashMap<String, UserOnSystemPrivileges>();
		}
		Map<String,UserOnSystemPrivileges> privileges = userPrivileges.get(userContext.getUserName());
		if(privileges == null) {
			privileges = new ConcurrentHashMap<String, UserOnSystemPrivileges>();
		}
		// Read-only view of the live per-system map, or an empty map for a user with none.
		return Collections.unmodifiableMap(privileges);
	}

	@Override
	public void removeSystem(String systemId){
		// Drops the system from every user, leaving users with no systems left in place.
		for(ConcurrentHashMap<String,UserOnSystemPrivileges> privilegesMap: userPrivileges.values()) {
			privilegesMap.remove(systemId);
		}
	}

	@Override
	public boolean removeUser(UserContext userContext){
		return userPrivileges.remove(userContext.getUserName()) != null;
	}

	@Override
	public boolean updateMachineId(UserContext userContext, String newMachineId, String oldMachineId){
		// True for anonymous and super-user contexts, since none of their privileges are stored.
		// Otherwise false when the user or old id is unknown; the same privileges object is moved
		// and keeps its old SystemState.
		if(userContext.getUserName() == null || userContext.isSuperUser()) {
			return true;
		}
		Map<String,UserOnSystemPrivileges> privileges = this.userPrivileges.get(userContext.getUserName());
		if(privileges == null){
			return false;
		}
		UserOnSystemPrivileges userPrivileges = privileges.remove(oldMachineId);
		if(userPrivileges == null){
			return false;
		}
		privileges.put(newMachineId, userPrivileges);

		return true;
	}
}
