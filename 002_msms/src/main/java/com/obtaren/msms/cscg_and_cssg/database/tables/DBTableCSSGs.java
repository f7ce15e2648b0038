/*
 * Describes the CSSG table, one row per cross-system snapshot group with its ID, name and owning
 * CSCG, through a single shared instance. CscgAndCssgDBUpdater gives new rows the current maximum
 * ID plus one and writes the per-system members into CSSG_SG in the same transaction. A rename
 * reads cscg_id from here first and returns without updating when no row has the given ID.
 */
package com.obtaren.msms.cscg_and_cssg.database.tables;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.ForeignKey;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory representation of the CSSG table in persistent DB
 */
public class DBTableCSSGs extends APersistentDBTable
{
    public static final String TABLE_NAME = "CSSG";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CSCG_ID = "cscg_id";

    public static DBTableCSSGs instance() {
        return instance;
    }
    
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(ID, DBDataTypeEnum.LONG, false, true),
                    new PersistentDBColumn(NAME, DBDataTypeEnum.STRING, false, true),
                    new PersistentDBColumn(CSCG_ID, DBDataTypeEnum.LONG, false, false)
                });

    
    /**
     * Declared after COLUMNS so the list exists when the constructor reads it.
     */
    public static DBTableCSSGs instance = new DBTableCSSGs();

    private DBTableCSSGs()
    {
        super(TABLE_NAME,
              COLUMNS);
        PrimaryKey primaryKey = new PrimaryKey(ID);
        this.setPrimaryKey(primaryKey);
        // Each snapshot group must refer to an existing CSCG row; the link is by CSCG ID alone,
        // not by system.
        ForeignKey foreignKeyCSCG = new ForeignKey(DBTableCSCGs.TABLE_NAME,
                Arrays.asList(new String[]{CSCG_ID}),
                Arrays.asList(new String[]{DBTableCSCGs.ID}));
        this.addForeignKey(foreignKeyCSCG);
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
