package com.obtaren.msms.cscg_and_cssg.database;

import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCG_CGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSG_SGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSGs;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentObjectAction;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.persistent_database.transactions.DBTransactionBatch;
import com.obtaren.msms.persistent_database.transactions.PersistentDBInsert;
import com.obtaren.msms.persistent_database.transactions.PersistentDBUpdate;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility class for updating CSCG and CSSG related tables in persistent database.
 */
public class CscgAndCssgDBUpdater
{
    private static final Logger log = Logger.getLogger(CscgAndCssgDBUpdater.class);

    /**
     * Static, so ID allocation is serialized across every instance of this class in the JVM, not
     * per instance. Each group kind has its own lock, so CSCG and CSSG creation do not block each
     * other. The locks are package-private, so other classes in this package can hold them too.
     */
    static final Object lockCreateCrossSystemCG = new Object();
    static final Object lockCreateCrossSystemSnapGroup = new Object();

    private APersistentDBUtils dbUtils = null;

    public CscgAndCssgDBUpdater(APersistentDatabase database)
    {
        this.dbUtils = database.getDBUtils();
    }

    /**
     * Create a new Cross System Consistency Group in persistent database.
     * 
     * @param name
     *            The name of the new CS_CG
     * @param CGsBySystem
     *            List of CG IDs to add to the new CS_CG, mapped by their system's persistent ID
     * @return ID of the created CS_CG
     * @throws SQLException
     */
    public long createCrossSystemCG(String name, Map<String, List<String>> CGsBySystem) throws SQLException
    {
        if (log.isDebugEnabled())
            log.debug("Creating CSCG name=" + name);

        long cscgID;
        // Reading the max ID and inserting the new row must happen under the same lock. Otherwise
        // two callers could read the same max and both pick max + 1. For example, a max of 7 gives
        // 8. The lock covers this JVM only.
        synchronized (lockCreateCrossSystemCG)
        {
            // Get the max ID from the table
            Long maxCscgID = dbUtils.getMaxValueAsLong(DBTableCSCGs.TABLE_NAME, DBTableCSCGs.ID);
            // set the new ID to be the max ID found in the table + 1 if the table is not empty or 1 if it is
            cscgID = maxCscgID == null ? 1 : maxCscgID + 1;
            if (log.isDebugEnabled())
                log.debug("New Cross System CG ID is " + cscgID + " name=" + name);
            DBTransactionBatch transaction = new DBTransactionBatch();
            Map<String, Object> cscgColumnsValues = new HashMap<>();
            cscgColumnsValues.put(DBTableCSCGs.ID, cscgID);
            cscgColumnsValues.put(DBTableCSCGs.NAME, name);
            PersistentDBInsert insertCSCGAction = new PersistentDBInsert(DBTableCSCGs.instance(), cscgColumnsValues);
            // The CSCG row goes into the batch before its CG rows, because CSCG_CG.cscg_id is a
            // foreign key to CSCG.id.
            transaction.addDBAction(insertCSCGAction);
            // A null or empty map creates a CSCG with no member CGs.
            if (CGsBySystem != null && !CGsBySystem.isEmpty())
            {
                PersistentDBInsert insertCGsAction = createAddCGsAction(cscgID, CGsBySystem);
                transaction.addDBAction(insertCGsAction);
            }
            dbUtils.executeTransactionBatch(transaction);
        }
        // Listeners are notified only after the batch has run, so if it throws SQLException they
        // never hear of the ID. Notification happens outside the lock, so listeners do not delay
        // other creations.
        Map<String, String> cscgColumnsStringValues = new HashMap<>();
        cscgColumnsStringValues.put(DBTableCSCGs.ID, Long.toString(cscgID));
        cscgColumnsStringValues.put(DBTableCSCGs.NAME, name);
        PersistentObjectAction.instance().objectAdded(PersistentDbObjectTypeEnum.CS_CONS_GROUP, Long.toString(cscgID),
                cscgColumnsStringValues);
        if (log.isDebugEnabled())
            log.debug("Creating CSCG name=" + name + " id=" + cscgID + " done");
        return cscgID;
    }

    /**
     * Create a new CSSG based on the passed CSSG items. Note that the CSSG will be put ONLY in the database. that is, the CSSG object itself is not created here.
     * 
     * @param name
     *            Name of the CSSG
     * @param cscgID
     *            ID of the parent CSCG to which the CSSG belongs
     * @param snapGroupsMap
     *            Map. Key is system, value is another map. Proposed contents of this internal map: key is cg id, value is sg name.
     * @return the id of the created CSSG
     * @throws SQLException
     */
    public long createCrossSystemSnapGroup(String name, long cscgID, Map<String, Map<String, String>> snapGroupsMap) throws SQLException
    {
        if (log.isDebugEnabled())
            log.debug("Creating CSSG name=" + name + ",cscgID=" + cscgID);
        // A null map is treated as empty, which gives a CSSG row with no SG rows.
        if (snapGroupsMap == null)
            snapGroupsMap = new HashMap<>();
        long cssgID;
        synchronized (lockCreateCrossSystemSnapGroup)
        {
            // Get the max ID from the table
            Long maxCssgID = dbUtils.getMaxValueAsLong(DBTableCSSGs.TABLE_NAME, DBTableCSSGs.ID);
            // set the new ID to be the max ID found in the table + 1 if the table is not empty or 1 if it is
            cssgID = maxCssgID == null ? 1 : maxCssgID + 1;

            if (log.isDebugEnabled())
                log.debug("New Cross System Snapshot Group ID is " + cssgID);
            DBTransactionBatch transaction = new DBTransactionBatch();

            Map<String, Object> cssgColumnsValues = new HashMap<>();
            cssgColumnsValues.put(DBTableCSSGs.ID, cssgID);
            cssgColumnsValues.put(DBTableCSSGs.NAME, name);
            cssgColumnsValues.put(DBTableCSSGs.CSCG_ID, cscgID);
            PersistentDBInsert insertCSSGAction = new PersistentDBInsert(DBTableCSSGs.instance(), cssgColumnsValues);
            transaction.addDBAction(insertCSSGAction);
            // A single insert carries one bind row per SG. The rows are filled in by the loop
            // below, after the insert is already in the batch.
            PersistentDBInsert insertSGAction = new PersistentDBInsert(DBTableCSSG_SGs.instance());
            transaction.addDBAction(insertSGAction);
            // Each inner map must be non-null. Each (cg_id, system) pair must already exist in
            // CSCG_CG. Each SG name may appear only once per system across all CSSGs, because of
            // the keys of CSSG_SG.
            for (String system : snapGroupsMap.keySet())
            {
                Map<String, String> sgNameByCGID = snapGroupsMap.get(system);
                for (String cgID : sgNameByCGID.keySet())
                {
                    String sgName = sgNameByCGID.get(cgID);
                    if (log.isDebugEnabled())
                        log.debug("Add  CG to New Cross System Snap Group ID " + cssgID + "SG name: " + sgName + " CG ID:  " + cgID + ", System:  " + system);
                    Map<String, Object> sgColumnsValues = new HashMap<>();
                    // The SG name, not a numeric ID, is what goes into the sg_id column.
                    sgColumnsValues.put(DBTableCSSG_SGs.SG_ID, sgName);
                    sgColumnsValues.put(DBTableCSSG_SGs.CG_ID, cgID);
                    sgColumnsValues.put(DBTableCSSG_SGs.SYSTEM, system);
                    sgColumnsValues.put(DBTableCSSG_SGs.CSSG_ID, cssgID);
                    insertSGAction.addBindVariablesAssignment(sgColumnsValues);
                }
            }
            dbUtils.executeTransactionBatch(transaction);
        }
        Map<String, String> cssgColumnsStringValues = new HashMap<>();
        cssgColumnsStringValues.put(DBTableCSSGs.ID, Long.toString(cssgID));
        cssgColumnsStringValues.put(DBTableCSSGs.NAME, name);
        cssgColumnsStringValues.put(DBTableCSSGs.CSCG_ID, Long.toString(cscgID));
        PersistentObjectAction.instance().objectAdded(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, Long.toString(cssgID), cssgColumnsStringValues);
        if (log.isDebugEnabled())
            log.debug("Creating CSSG name=" + name + ",cssgID=" + cssgID + ",cscgID=" + cscgID);
        return cssgID;
    }

    /**
     * Rename an existing CSCG
     * 
     * @param cscgID
     *            ID of the CSCG to rename
     * @param newName
     *            The new name of the CSCG
     * @throws SQLException
     */
    public void renameCrossSystemCG(long cscgID, String newName) throws SQLException
    {
        if (log.isDebugEnabled())
            log.debug("Renaming CSCG " + cscgID + " to " + newName);
        // Unlike the CSSG rename, the ID is not looked up before updating and notifying.
        Map<String, Object> updatedColumns = new HashMap<>();
        updatedColumns.put(DBTableCSCGs.NAME, newName);
        Map<String, Object> conditionColumns = new HashMap<>();
        conditionColumns.put(DBTableCSCGs.ID, cscgID);
        PersistentDBUpdate updateAction = new PersistentDBUpdate(DBTableCSCGs.instance(), updatedColumns, conditionColumns);
        dbUtils.executeDBAction(updateAction);
        Map<String, String> changedObject = new HashMap<>();
        changedObject.put(DBTableCSCGs.ID, Long.toString(cscgID));
        changedObject.put(DBTableCSCGs.NAME, newName);
        PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_CONS_GROUP, Long.toString(cscgID), changedObject);
        if (log.isDebugEnabled())
            log.debug("Renaming CSCG " + cscgID + " to " + newName + " done");
    }

    /**
     * Rename an existing CSSG
     * 
     * @param cssgID
     *            ID of the CSSG to rename
     * @param newName
     *            New desired name of the CSSG
     * @throws SQLException
     */
    public void renameCrossSystemSnapGroup(long cssgID, String newName) throws SQLException
    {
        if (log.isDebugEnabled())
            log.debug("Renaming CSSG " + cssgID + " to " + newName);
        Map<String, Object> conditionColumns = new HashMap<>();
        conditionColumns.put(DBTableCSSGs.ID, cssgID);
        // The parent CSCG ID is read first because the change notification must carry it. CSSG.id
        // is the primary key, so the set holds at most one value.
        Set<Object> cscgIDAsSet = dbUtils.fetchFromTable(DBTableCSSGs.instance(), DBTableCSSGs.CSCG_ID, conditionColumns);
        // A missing CSSG is logged and skipped, with no update, no notification, and no exception
        // to the caller.
        if (cscgIDAsSet.isEmpty())
        {
            log.error("Cannot rename Cross System Snapshot Group " + cssgID + ". It does not exist.");
            return;
        }
        Object cscgID = cscgIDAsSet.iterator().next();
        Map<String, Object> updatedColumns = new HashMap<>();
        updatedColumns.put(DBTableCSCGs.NAME, newName);
        PersistentDBUpdate updateAction = new PersistentDBUpdate(DBTableCSSGs.instance(), updatedColumns, conditionColumns);
        dbUtils.executeDBAction(updateAction);
        Map<String, String> changedObject = new HashMap<>();
        changedObject.put(DBTableCSSGs.ID, Long.toString(cssgID));
        changedObject.put(DBTableCSSGs.NAME, newName);
        changedObject.put(DBTableCSSGs.CSCG_ID, cscgID.toString());
        PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, Long.toString(cssgID), changedObject);
        if (log.isDebugEnabled())
            log.debug("Renaming CSSG " + cssgID + " to " + newName + " done");
    }

    /**
     * Add CGs to a CSCG
     * 
     * @param cscgID
     *            The ID of the CSCG to add CGs to
     * @param cgIDsBySystemPersistentID
     *            List of CG IDs to add to the new CSCG, mapped by their system's persistent ID
     * @throws SQLException
     * @see #createCrossSystemCG
     */
    public void addCGsToCSCG(long cscgID, Map<String, List<String>> cgIDsBySystemPersistentID) throws SQLException
    {
        // Null or empty input does nothing: no DB action and no notification.
        if (cgIDsBySystemPersistentID == null || cgIDsBySystemPersistentID.isEmpty())
            return;
        if (log.isDebugEnabled())
            log.debug("Adding CGs to CSCG " + cscgID);
        PersistentDBInsert insertCGsAction = createAddCGsAction(cscgID, cgIDsBySystemPersistentID);
        dbUtils.executeDBAction(insertCGsAction);
        // Only the object type is passed, not the CSCG ID.
        PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
        if (log.isDebugEnabled())
            log.debug("Adding CGs to CSCG " + cscgID + " done");
    }

    /**
     * Builds, but does not execute, one insert with a bind row per (system, CG ID) pair. For
     * example, {s1:[a,b], s2:[c]} gives three rows, all with this cscgID. A null list for a system
     * throws NullPointerException. When the insert executes, a CG that is already in any CSCG on
     * the same system breaks the (cg_id, system) primary key.
     */
    private PersistentDBInsert createAddCGsAction(long cscgID, Map<String, List<String>> CGsBySystem)
    {
        PersistentDBInsert res = new PersistentDBInsert(DBTableCSCG_CGs.instance());
        for (String system : CGsBySystem.keySet())
        {
            List<String> cgIDs = CGsBySystem.get(system);
            for (String cgID : cgIDs)
            {
                if (log.isDebugEnabled())
                    log.debug("Add CG to Cross System CG ID " + cscgID + " CG ID:  " + cgID + ", System:  " + system);
                Map<String, Object> cgColumnsValues = new HashMap<>();
                cgColumnsValues.put(DBTableCSCG_CGs.CG_ID, cgID);
                cgColumnsValues.put(DBTableCSCG_CGs.SYSTEM, system);
                cgColumnsValues.put(DBTableCSCG_CGs.CSCG_ID, cscgID);
                res.addBindVariablesAssignment(cgColumnsValues);
            }
        }
        return res;
    }

}
