/*
 * Describes the LICENSE_USAGE_HISTORY table, which holds per-system records of a date and an
 * integer hard capacity, plus a system name column. A single shared instance supplies the table
 * name, the four columns and a composite key to APersistentDBTable. getSystemColumn reports the
 * system column and getIDColumn reports none, as no single column identifies a row.
 */
package com.obtaren.msms.cscg_and_cssg.database.tables;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory representation of the LICENSE_USAGE_HISTORY table in persistent DB
 */
public class DBTableLicenseUsageHistory extends APersistentDBTable
{
    public static final String TABLE_NAME = "LICENSE_USAGE_HISTORY";
    public static final String SYSTEM = "system";
    public static final String SYSTEM_NAME = "system_name";
    public static final String DATE = "date";
    public static final String HARD_CAPACITY = "hard_capacity";

    public static DBTableLicenseUsageHistory instance() 
    {
        return instance;
    }
    
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(SYSTEM, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(SYSTEM_NAME, DBDataTypeEnum.STRING, true, false),
                    new PersistentDBColumn(DATE, DBDataTypeEnum.DATE, false, false),
                    new PersistentDBColumn(HARD_CAPACITY, DBDataTypeEnum.INTEGER, false, false)
                });

    /**
     * Must follow COLUMNS in the source so the list is set before this constructor runs.
     */
    public static DBTableLicenseUsageHistory instance = new DBTableLicenseUsageHistory();

    private DBTableLicenseUsageHistory()
    {
        super(TABLE_NAME,
              COLUMNS);
        // Keyed on system plus date, so each system has at most one row per date value; a second
        // record for the same pair clashes with the key.
        PrimaryKey primaryKey = new PrimaryKey(Arrays.asList(new String[]{SYSTEM,DATE}));
        this.setPrimaryKey(primaryKey);
    }
    
    @Override
    public String getIDColumn()
    {
        return null;
    }
    
    @Override
    public String getSystemColumn()
    {
        return SYSTEM;
    }    
}
