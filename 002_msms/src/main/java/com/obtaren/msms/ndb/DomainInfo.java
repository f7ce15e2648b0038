/*
 * Records which domains an object belongs to: a concurrent collection of domain uids,
 * global-domain and shared flags, and a machine id. An optional resolver, set through a setter,
 * turns this info into domain names for a given user.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DomainInfo {
    
    /**
     * Concurrent so uids can be added while readers iterate; duplicates are kept.
     */
    private Collection<String> uids = new ConcurrentLinkedDeque<String>();
    private boolean isInGlobalDomain=false;
    private boolean isShared = false;
    private IDomainNameResolver domainNameResolver;
	private String machineId;
    
    /**
     * Leaves machineId null.
     */
    public DomainInfo() {
    }

    public void setDomainNameResolver(IDomainNameResolver domainNameResolver) {
        this.domainNameResolver = domainNameResolver;
    }
    
    public boolean IsInGlobalDomain() {
    	return isInGlobalDomain;
    }
    
    public void setIsInGlobalDomain(boolean isInGlobalDomain) {
    	this.isInGlobalDomain = isInGlobalDomain;
    }

    public Collection<String> getDomainUids() {
        // Read-only view over the live collection, so uids added later show through it.
        return Collections.unmodifiableCollection(uids);
    }    

    public DomainInfo(String machineId) {
		super();
		this.machineId = machineId;
	}

	public void addDomainUid(String uid){
       this.uids.add(uid);
    }

    public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}

	/**
     * Will return null if unable to ask for domain names
     */
    public String getDomains(UserOnSystemPrivileges userPrivileges) throws DbException {
        // Without a resolver this returns null; with one, it passes the privileges, the machine id
        // and this info to the resolver.
        if ( domainNameResolver != null ) {
            return domainNameResolver.resolveDomainNames(userPrivileges, machineId, this);
        } 
        
        return null;
    }
}
