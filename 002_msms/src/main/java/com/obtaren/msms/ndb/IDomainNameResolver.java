/*
 * Turns an object's DomainInfo and machine id into a domain-names string for the given user
 * privileges.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

public interface IDomainNameResolver {
    public String resolveDomainNames(UserOnSystemPrivileges userPrivileges, String machineId, DomainInfo domainInfo) throws DbException;

}
