/*
 * Holds what one user may do on one system: a super-user flag, a parsed user category, a
 * global-admin flag and the set of domains the user is assigned to. Equality and hash use only the
 * system state and user context, so flag and domain changes leave an instance's identity
 * unchanged. The system's domain access and host management policies are read live from the
 * SystemState on each call.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.state.DomainAccessPolicy;
import com.obtaren.core.state.DomainHostManagementPolicy;
import com.obtaren.core.state.SystemState;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserOnSystemPrivileges implements Serializable{

	private static final long serialVersionUID = 1L;
	private boolean isSuperUser;
	private UserCategory userCategory;
	private boolean isGlobalAdmin;
	private SystemState systemState;
	private UserContext userContext;

	public UserCategory getUserCategory() {
		return userCategory;
	}

	 public synchronized boolean isSuperUser() {
			return isSuperUser;
	}

	 public synchronized boolean isGlobalAdmin() {
			return isGlobalAdmin;
	}

	/**
	 * Without a system, as with the no-argument constructor, the policy counts as OPEN.
	 */
	protected DomainAccessPolicy getDomainAccessPolicy(){
		if(systemState != null){
			return systemState.getDomainAccessPolicy();
		}
		return DomainAccessPolicy.OPEN;
	}

	 /**
	  * True only for a global admin whose system policy is OPEN.
	  */
	 public synchronized boolean isGlobalAdminSeesDomains() {
		return this.isGlobalAdmin && DomainAccessPolicy.OPEN.equals(getDomainAccessPolicy());
	}

	 /**
	  * Refuses only when the host management policy is BASIC and the user is not a global admin;
	  * no system or any other policy allows updates.
	  */
	 public boolean canUpdateHostsAndClusters(){
		DomainHostManagementPolicy policy = systemState == null ? null : systemState.getDomainHostManagementPolicy();
		if(policy == DomainHostManagementPolicy.BASIC && !isGlobalAdmin) return false;
		return true;
	}

	public UserContext getUserContext(){
		return userContext;
	}

	 private Set<String> domains = new HashSet<String>();

	 /**
	  * The returned view is read-only but follows later setDomains calls, since
	  * Collections.unmodifiableSet wraps the live set.
	  */
	 public synchronized Set<String> getDomains() {
			return Collections.unmodifiableSet(this.domains);
	}

	/**
	 * Unrestricted privileges: super user, anonymous context, no system and an UNDEFINED category.
	 */
	public UserOnSystemPrivileges() {
		this.isSuperUser = true;
		this.userContext = UserContext.getContext();
		this.userCategory = UserCategory.UNDEFINED;
	}

	public UserOnSystemPrivileges(UserContext userContext,
			SystemState systemState,
			String userCategory){
		this.userContext = userContext;
		if(systemState == null) throw new NullPointerException("systemState cannot be null!");
		this.systemState = systemState;
		// Unrecognized category names become UNDEFINED through fromString.
		this.userCategory = UserCategory.fromString(userCategory);

	}

	 public void setIsGlobalAdmin(boolean isGlobalAdmin) {
		this.isGlobalAdmin = isGlobalAdmin;
	}

	 public void setIsSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	 /**
	  * Replaces the whole set under the same lock as getDomains.
	  */
	 public synchronized void setDomains(Collection<String> domains) {
			this.domains.clear();
			this.domains.addAll(domains);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((systemState == null) ? 0 : systemState.hashCode());
		result = prime * result + ((userContext == null) ? 0 : userContext.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserOnSystemPrivileges other = (UserOnSystemPrivileges) obj;
		if (systemState == null) {
			if (other.systemState != null)
				return false;
		} else if (!systemState.equals(other.systemState))
			return false;
		if (userContext == null) {
			if (other.userContext != null)
				return false;
		} else if (!userContext.equals(other.userContext))
			return false;
		return true;
	}

	/**
	 * Removes the domain from this object's single domain set.
	 */
	public void removeDomain(String systemName, String domain) {
		domains.remove(domain);
	}

	@Override
	public String toString() {
		return String.format("[UserPrivilege - System=%s, User=%s, SuperUser=%s, GlobalAdmin=%s, DomainAccessPolicy=%s]",
				systemState == null ? null : systemState.getMachineName(),userContext,isSuperUser,isGlobalAdmin,getDomainAccessPolicy());
	}

}
