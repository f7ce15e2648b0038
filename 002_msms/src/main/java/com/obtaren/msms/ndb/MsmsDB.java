/*
 * Routes each call by table name to a DBTable held in an in-memory map. The map is filled once, in
 * the constructor, with one table per DbObjectTypeEnum value that has a non-empty DB name. Every
 * public method looks the table up first. If the name is unknown, it logs a warning and returns
 * false, null, 0 or nothing, so callers get the same result for "no such table" as for an empty or
 * failed operation. Privileges, filters and domain info are handed to the table, which does the
 * real work.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbHandlerType;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MsmsDB implements Serializable
{

    private static final long serialVersionUID = 2678564861841719651L;

    /**
     * Keyed by each object type's DB name and written only in init, so the set of table names is
     * fixed after construction and any other name looks up as null.
     */
    private Map<String, DBTable> tables = new HashMap<>();

    private static final Logger log = Logger.getLogger(MsmsDB.class);

    public MsmsDB()
    {
        init();
    }

    /**
     * Removes every object of one system from the named table and returns the table's own result,
     * or false when the table name is unknown.
     */
    public boolean deleteSystemFromTable(String tableName, String systemName)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return false;
        }
        return table.deleteSystem(systemName);
    }

    public boolean deleteObject(UserOnSystemPrivileges userPrivileges, String tableName, String systemName, String objectId)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return false;
        }
        return table.deleteObject(systemName, objectId);
    }

    /**
     * Returns null rather than an empty map for an unknown table, so callers must null-check
     * before iterating the nested result.
     */
    public Map<String, Map<String, Map<String, String>>> getTableObjects(Map<String, UserOnSystemPrivileges> userPrivileges, String tableName)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return null;
        }
        return table.getAllObjects(userPrivileges);
    }

    public Map<String, Map<String, String>> getObjectsOfSystem(UserOnSystemPrivileges userPrivileges, String tableName, String systemName)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return null;
        }
        return table.getSystemObjects(userPrivileges, systemName);
    }

    /**
     * An unknown table counts as zero, which callers cannot tell apart from a table with no
     * matching objects.
     */
    public int getNumberOfObjectsInSystem(UserOnSystemPrivileges userPrivileges, String tableName, String systemName, FilterAttribute filter)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return 0;
        }
        return table.getNumberOfObjectsInSystem(userPrivileges, systemName, filter);
    }


    public void addObject(String tableName, String systemName, String objectId, Map<String, String> objectData)
    {
        // Null data is dropped before the table lookup, so nothing is logged even when the table
        // name is also unknown.
        if (objectData == null)
            return;
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return;
        }
        table.addObject(systemName,objectId,objectData);
    }

    /**
     * Same as the plain addObject but passes domainInfo through, so the table can also file the
     * object under the domains it describes.
     */
    public void addObject(DomainInfo domainInfo, String tableName, String systemName, String objectId, Map<String, String> objectData)
    {
        if (objectData == null)
            return;
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return;
        }
        table.addObject(domainInfo,systemName,objectId,objectData);
    }

    public boolean updateObject(UserOnSystemPrivileges userPrivileges, String tableName, String systemName, String objectId, Map<String, String> data)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return false;
        }
        return table.updateObject(userPrivileges, systemName, objectId,data);
    }

    public IDBObject getObjectById(UserOnSystemPrivileges userPrivileges, String tableName, String systemName, String objectId)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return null;
        }
        // Fetches the stored object itself rather than its attribute map, still subject to the
        // caller's privileges inside the table.
        return table.getRawObjectById(userPrivileges, systemName, objectId);
    }

    public Map<String, IDBObject> getObjectsOfSystemRaw(UserOnSystemPrivileges userPrivileges, String tableName, String systemName)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return null;
        }
        return table.getObjectsOfSystemRaw(userPrivileges, systemName);
    }

    /**
     * Only empties the table. The entry stays in the map, so later adds and reads under the same
     * name keep working.
     */
    public void deleteTable(String tableName)
    {
        DBTable table = getTable(tableName);
        if (table == null) {
            log.warn("The table is not defined. name:" + tableName);
            return;
        }
        table.clear();
    }

    private DBTable getTable(String table)
    {
        return tables.get(table);
    }

    /**
     * Types whose DB name is null or empty get no table. If two types share a DB name, put keeps
     * only the later one's table.
     */
    private void init()
    {
        for (DbObjectTypeEnum t : DbObjectTypeEnum.values())
        {
            String dbName = t.getDBName();
            if (dbName == null || dbName.isEmpty())
                continue;
            log.info("Define a table name:" + dbName);
            DbHandlerType handlerType = t.getHandlerType();
            tables.put(dbName, new DBTable(t,handlerType));
        }
    }
}
