/*
 * Groups the systems that share one set of LDAP servers under an id built from those servers.
 * Equality and hashing use the id alone, so the set of systems does not affect map lookups.
 */
package com.obtaren.msms.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Authenticator {
	
	/**
	 * Returns the live set, so changes made by callers affect this authenticator.
	 */
	public Collection<String> getSystemsUsingThisAuthenticator() {
		return systemsUsingThisAuthenticator;
	}

	private String id;
	
    private Set<String> systemsUsingThisAuthenticator = new HashSet<String>();
	
	Authenticator(List<String> servers) {
		id = buildId(servers);
	}
	
	Authenticator(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		if (other.getClass() != getClass())
			return false;
		return ((Authenticator)other).id.equals(id); 
	}
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * With more than one entry, sorts the caller's list in place so the same servers in any order
	 * give the same id; for example, ["b~389~dc","a~636~dc"] gives "a~636~dc:b~389~dc", and a
	 * single entry is returned unchanged.
	 */
	public static String buildId(List<String> servers) {
		if (servers.size() == 1) 
			return servers.get(0);
	
		Collections.sort(servers);
		
		StringBuilder sb = new StringBuilder();		
		for (String server : servers) {
			if (sb.length() > 0)
				sb.append(":");
			sb.append(server);
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public void addSystemUsingThisAuthenticator(String systemId) {
		systemsUsingThisAuthenticator.add(systemId);
	}
	
	public void addSystemUsingThisAuthenticator(Set<String> systems) {
		systemsUsingThisAuthenticator.addAll(systems);
	}
	
	public void removeSystemUsingThisAuthenticator(
			String systemId) {
		systemsUsingThisAuthenticator.remove(systemId);
		
	}

	public boolean isSystemUsingThisAuthenticator(String systemUsedForAuth) {
		return systemsUsingThisAuthenticator.contains(systemUsedForAuth);
	}

	@Override
	public Authenticator clone() {
		Authenticator ret = new Authenticator(this.id);
		ret.addSystemUsingThisAuthenticator(this.systemsUsingThisAuthenticator);
		return ret;
	}

}
