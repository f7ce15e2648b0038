/*
 * Describes the LICENSES table: one row per license with a numeric ID, a type, a description,
 * start and expiration dates and a capacity, through a single shared instance. It has no system
 * column, so getSystemColumn returns null, while getIDColumn names the id column that is also the
 * single-column primary key.
 */
package com.obtaren.msms.cscg_and_cssg.database.tables;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory representation of the LICENSES table in persistent DB
 */
public class DBTableLicenses extends APersistentDBTable
{
    public static final String TABLE_NAME = "LICENSES";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String START = "start";
    public static final String EXPIRATION = "expiration";
    public static final String CAPACITY = "capacity";

    public static DBTableLicenses instance()
    {
        return instance;
    }
    
    /**
     * The id column is the only one built with the five-argument PersistentDBColumn constructor,
     * and expiration and capacity are the only columns whose third argument is true.
     */
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(ID, DBDataTypeEnum.LONG, false, true, true),
                    new PersistentDBColumn(TYPE, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(DESCRIPTION, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(START, DBDataTypeEnum.DATE, false, false),
                    new PersistentDBColumn(EXPIRATION, DBDataTypeEnum.DATE, true, false),
                    new PersistentDBColumn(CAPACITY, DBDataTypeEnum.LONG, true, false)
                });

    /**
     * Placed after COLUMNS so the list is ready when this instance is built.
     */
    public static DBTableLicenses instance = new DBTableLicenses();

    private DBTableLicenses()
    {
        super(TABLE_NAME,
              COLUMNS);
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
