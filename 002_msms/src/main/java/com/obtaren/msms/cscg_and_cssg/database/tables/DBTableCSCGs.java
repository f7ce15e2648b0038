/*
 * Describes the CSCG table, one row per cross-system consistency group holding a numeric ID and a
 * name, through a single shared instance. CscgAndCssgDBUpdater inserts rows whose ID is the
 * current maximum plus one, or 1 when the table is empty, and CSCG_CG and CSSG point at this ID
 * through foreign keys.
 */
package com.obtaren.msms.cscg_and_cssg.database.tables;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory representation of the CSCG table in persistent DB
 */
public class DBTableCSCGs extends APersistentDBTable
{
    public static final String TABLE_NAME = "CSCG";
    public static final String ID = "id";
    public static final String NAME = "name";

    public static DBTableCSCGs instance() 
    {
        return instance;
    }
    
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(ID, DBDataTypeEnum.LONG, false, true),
                    new PersistentDBColumn(NAME, DBDataTypeEnum.STRING, false, true)
                });

    /**
     * Must stay below COLUMNS so the list is already set when this constructor runs during class
     * initialisation.
     */
    public static DBTableCSCGs instance = new DBTableCSCGs();

    private DBTableCSCGs()
    {
        super(TABLE_NAME, COLUMNS);
        PrimaryKey primaryKey = new PrimaryKey(ID);
        this.setPrimaryKey(primaryKey);
    }
    
    @Override
    public String getIDColumn()
    {
        return ID;
    }
    
    @Override
    public String getSystemColumn()
    {
        return null;
    }    
}
