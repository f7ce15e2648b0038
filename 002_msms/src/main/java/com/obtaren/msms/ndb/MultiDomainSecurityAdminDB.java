/*
 * Widens the inherited visibility rule so that users whose category is SECURITYADMIN also see
 * every object, on top of those the parent lets through. Everything else is inherited unchanged.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserCategory;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

public class MultiDomainSecurityAdminDB extends MultiDomainSystemDB{
	
	public MultiDomainSecurityAdminDB(DbObjectTypeEnum objectType, String systemName)
	{
		super(objectType, systemName);
	}
	
	
	@Override
	protected boolean userCanSeeAllObjects(UserOnSystemPrivileges userPrivileges)
	{
		return super.userCanSeeAllObjects(userPrivileges) || UserCategory.SECURITYADMIN.equals(userPrivileges.getUserCategory());
	}
	
	
	
}
