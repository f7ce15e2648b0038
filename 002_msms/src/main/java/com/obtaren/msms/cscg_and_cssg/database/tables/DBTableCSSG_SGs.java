/*
 * Describes the CSSG_SG table, which records for each cross-system snapshot group the snapshot
 * group name taken per system and the consistency group it belongs to. CscgAndCssgDBUpdater adds
 * one row per system and CG ID in one batch insert, storing the SG name in the sg_id column. Its
 * foreign keys point to both CSSG and CSCG_CG, so each row depends on rows already present in
 * those two tables.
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
 * In-memory representation of the CSSG_SG table in persistent DB
 */
public class DBTableCSSG_SGs extends APersistentDBTable
{
    public static final String TABLE_NAME = "CSSG_SG";
    public static final String SG_ID = "sg_id";
    public static final String CG_ID = "cg_id";
    public static final String SYSTEM = "system";
    public static final String CSSG_ID = "cssg_id";
    public static final String INDEX_SYSTEM = "INDEX_CSSG_SG_SYSTEM";

    public static DBTableCSSG_SGs instance() {
        return instance;
    }
    
    private static final List<PersistentDBColumn> COLUMNS = Arrays.asList(
            new PersistentDBColumn[] {
                    new PersistentDBColumn(SG_ID, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(CG_ID, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(SYSTEM, DBDataTypeEnum.STRING, false, false),
                    new PersistentDBColumn(CSSG_ID, DBDataTypeEnum.LONG, false, false)
                });

    
    public static DBTableCSSG_SGs instance = new DBTableCSSG_SGs();

    private DBTableCSSG_SGs()
    {
        super(TABLE_NAME,
              COLUMNS);
        // Keyed on SG name plus system, so the same SG name may repeat across systems but not
        // within one system.
        PrimaryKey primaryKey = new PrimaryKey(Arrays.asList(new String[]{SG_ID, SYSTEM}));
        this.setPrimaryKey(primaryKey);
        ForeignKey foreignKeyCSSG = new ForeignKey(DBTableCSSGs.TABLE_NAME, Arrays.asList(new String[]{CSSG_ID}), Arrays.asList(new String[]{DBTableCSSGs.ID}));
        this.addForeignKey(foreignKeyCSSG);
        // This pair points at CSCG_CG's own composite key, so a row may only name a CG that is
        // already linked to some CSCG under the same system.
        ForeignKey foreignKeyCG = new ForeignKey(DBTableCSCG_CGs.TABLE_NAME, Arrays.asList(new String[]{CG_ID, SYSTEM}), Arrays.asList(new String[]{DBTableCSCG_CGs.CG_ID, DBTableCSCG_CGs.SYSTEM}));
        this.addForeignKey(foreignKeyCG);
        DBTableIndex systemIndex = new DBTableIndex(INDEX_SYSTEM,Arrays.asList(new String[]{SYSTEM}));
        this.addIndex(systemIndex);
    }
    
    @Override
    public String getIDColumn()
    {
        // Null since no single column identifies a row.
        return null;
    }
    
    @Override
    public String getSystemColumn()
    {
        return SYSTEM;
    }    
    
}
