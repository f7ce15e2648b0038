/*
 * Fetches USER_GROUP objects through the base fetcher, with isSkipObject turned off, and records
 * the object id of each group that the base handling accepts. The set grows across calls and
 * getFilteredUserGroups returns it live, so callers read it after fetching.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UserGroupsFetcher extends AbstractObjectFetcher
{

    private Set<String> filteredUserGroups = new HashSet<>();

    public UserGroupsFetcher()
    {
        super(CONSOLIDATED_OBJECT_TYPE.USER_GROUP, DbObjectTypeEnum.USER_GROUP);
    }

    public Set<String> getFilteredUserGroups()
    {
        return filteredUserGroups;
    }
    
    @Override
    protected boolean isSkipObject(IDBObject idbObject, String systemId)
    {
        return false;
    }

    @Override
    protected boolean handleIDBObject(String systemId, IDBObject idbObject, IObjectFilter filter, IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects)
    {
        // The id is added only when super returns true, so rejected groups stay out of the set.
        boolean result = super.handleIDBObject(systemId, idbObject, filter, afterModifyFilter, modifier, returnedObjects);
        if (result)
        {
            filteredUserGroups.add(idbObject.getObjectId());
        }

        return result;
    }
}
