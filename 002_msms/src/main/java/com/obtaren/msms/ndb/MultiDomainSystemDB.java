/*
 * Replaces the inherited count with one built on getAllObjects. The same domain-based visibility
 * applies to the count as to listing, and an optional filter is then checked against each visible
 * object's attribute map.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.Map;

public class MultiDomainSystemDB extends SingleDomainSystemDB {

	public MultiDomainSystemDB(DbObjectTypeEnum objectType, String systemName) {
		super(objectType, systemName);
	}
	
	@Override
	public int getNumberOfObjects(UserOnSystemPrivileges userPrivileges, FilterAttribute filter)
	{
			// count the objects visible to the user that pass the filter
			Map<String,Map<String,String>> objects = getAllObjects(userPrivileges);
			int total = 0;
			for (Map<String,String> object: objects.values())
			{
		         // With no filter, every visible object is counted. Otherwise only those for which
		         // isPassFilter returns true are counted.
		         if (filter != null) 
		         {
		        	 if (filter == null) continue;
		        	 if (!filter.isPassFilter(object)) continue;
		         }
		         total++;
			}
			return total;
	}

	
	
	
}
