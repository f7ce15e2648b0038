/*
 * Describes the CSCG_CG link table, which ties each consistency group, identified by its CG ID
 * together with its system, to the CSCG that owns it. A single shared instance hands the columns,
 * a composite key, a foreign key to CSCG and a system index to APersistentDBTable.
 * CscgAndCssgDBUpdater fills it with one row per system and CG ID.
 */
package com.obtaren.msms.cscg_and_cssg.database.tables;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.table.DBTableIndex;
import com.obtaren.msms.persistent_database.table.ForeignKey;
import com.obtaren.msms.persistent_database.table.PersistentDBColumn;
import com.obtaren.msms.persistent_database.table.PrimaryKey;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory representation of the CSCG_CG table in persistent DB
 */
public class DBTableCSCG_CGs extends APersistentDBTable
{
    public static final String TABLE_NAME = "CSCG_CG";
    public static final String CG_ID = "cg_id";
    public static final String SYSTEM = "system";
    public static final String CSCG_ID = "cscg_id";
    public static final String INDEX_SYSTEM = "INDEX_CSCG_CG_SYSTEM";

    public static DBTableCSCG_CGs instance() {
        return instance;
    }
    
    /**
     * Declared above the instance field on purpose: static fields initialise in source order, so
     * moving this list below it would pass null to the superclass constructor.
     */
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(CG_ID, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(SYSTEM, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(CSCG_ID, DBDataTypeEnum.LONG, false, false)
                });

    
    public static DBTableCSCG_CGs instance = new DBTableCSCG_CGs();

    private DBTableCSCG_CGs()
    {
        super(TABLE_NAME,
              COLUMNS);
        // Keyed on CG ID plus system, so a CG of one system fits in only one row and so in one
        // CSCG, while the same CG ID under two systems makes two rows.
        PrimaryKey primaryKey = new PrimaryKey(Arrays.asList(new String[]{CG_ID, SYSTEM}));
        this.setPrimaryKey(primaryKey);
        ForeignKey foreignKeyCSCG = new ForeignKey(DBTableCSCGs.TABLE_NAME, Arrays.asList(new String[]{CSCG_ID}), Arrays.asList(new String[]{DBTableCSCGs.ID}));
        this.addForeignKey(foreignKeyCSCG);
        DBTableIndex systemIndex = new DBTableIndex(INDEX_SYSTEM,Arrays.asList(new String[]{SYSTEM}));
        this.addIndex(systemIndex);
    }
    
    @Override
    public String getIDColumn()
    {
        // Null because no single column identifies a row here; identity is the composite key.
        return null;
    }
    
    @Override
    public String getSystemColumn()
    {
        return SYSTEM;
    }    
    
}
