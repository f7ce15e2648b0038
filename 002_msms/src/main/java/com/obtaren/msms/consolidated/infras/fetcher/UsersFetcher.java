/*
 * Fetches USER objects through the base fetcher without skipping any, and records each accepted
 * user's group. The key is built from the system id and group_id by DBUtils.getColumnName, and the
 * value is the user's group field. The map accumulates across calls and is returned live.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UsersFetcher extends AbstractObjectFetcher
{

    private Map<String, String> userGroupsFromUsers = new HashMap<>();

    public UsersFetcher()
    {
        super(CONSOLIDATED_OBJECT_TYPE.USER, DbObjectTypeEnum.USER);
    }

    public Map<String, String> getUserGroupsFromUsers()
    {
        return userGroupsFromUsers;
    }

    @Override
    protected boolean isSkipObject(IDBObject idbObject, String systemId)
    {
        return false;
    }

    @Override
    protected boolean handleIDBObject(String systemId, IDBObject idbObject, IObjectFilter filter, IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects)
    {
        // Only accepted users contribute, and a user with no group_id adds nothing. Users in the
        // same group write the same key, so the group value of the last one handled is kept.
        boolean result = super.handleIDBObject(systemId, idbObject, filter, afterModifyFilter, modifier, returnedObjects);
        if (result)
        {
            String parentId = idbObject.getFieldValue("group_id");
            // "-1" marks a user without a group
            if (parentId != null && !"-1".equals(parentId))
            {
                String parentCompoundId = DBUtils.getColumnName(systemId, parentId);
                userGroupsFromUsers.put(parentCompoundId, idbObject.getFieldValue("group"));
            }
        }

        return result;
    }
}
