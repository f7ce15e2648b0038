/*
 * Deletes cross-system consistency groups (CSCGs), cross-system snapshot groups (CSSGs) and their
 * membership rows from the persistent database, working on the four tables CSCGs, CSCG_CGs, CSSGs
 * and CSSG_SGs. Each public method queues its delete actions in one DBTransactionBatch and runs it
 * through the shared dbUtils. It then tells PersistentObjectAction what changed. Whole groups are
 * reported per ID with objectRemoved, while membership-only changes are reported per object type
 * with objectChanged. Within a batch, membership rows are always queued before the group rows they
 * belong to.
 */
package com.obtaren.msms.cscg_and_cssg.database;

import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCG_CGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSG_SGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSGs;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentObjectAction;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;
import com.obtaren.msms.persistent_database.queries.conditions.AQueryCondition;
import com.obtaren.msms.persistent_database.queries.conditions.AndQueryCondition;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnEqualsToStringCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnInNumericValuesSetCond;
import com.obtaren.msms.persistent_database.queries.conditions.ColumnInStringValuesSetCond;
import com.obtaren.msms.persistent_database.transactions.DBTransactionBatch;
import com.obtaren.msms.persistent_database.transactions.PersistentDBDelete;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CscgAndCssgDBDeleter {

	/**
	 * Every method checks isDebugEnabled before logging, so the debug message strings are only
	 * built when debug output is on.
	 */
	private static final Logger log = Logger.getLogger(CscgAndCssgDBDeleter.class);
	
	/**
	 * Taken from the database once in the constructor and used by every method, both to fetch rows
	 * and to run the batches.
	 */
	private APersistentDBUtils dbUtils = null;
	
	public CscgAndCssgDBDeleter(APersistentDatabase database) {
		dbUtils = database.getDBUtils();
	}
	
	/**
	 * Removes one CSCG together with everything under it: the CSSGs that point to it, those CSSGs'
	 * SG membership rows, and its own CG membership rows.
	 */
	public void deleteCrossSystemCG(long cscgID)
	throws SQLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Removing CSCG " + cscgID);
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		Map<String, Object> fetchCSSGCond = new HashMap<String, Object>();
		fetchCSSGCond.put("cscg_id", cscgID);
		
		// The CSSG IDs are read before anything is deleted. They are needed both to build the
		// membership delete and to send removal notifications after the batch, when the rows no
		// longer exist. The cast below expects the id column to come back as Long values.
		Set<Object> cssgIDs = dbUtils.fetchFromTable(DBTableCSSGs.instance(), "id", fetchCSSGCond);
		Set<Long> cssgIDsAsLong = new HashSet<Long>();
		for(Object cssgID: cssgIDs) {
			cssgIDsAsLong.add((Long) cssgID);
		}
		
		// With no CSSGs under this CSCG, both CSSG-related deletes are left out of the batch, and
		// only the CG rows and the CSCG row itself are removed.
		if(cssgIDs.isEmpty() == false) {
			if (log.isDebugEnabled()) {
				log.debug("Removiong SCSGs of CSCG " + cscgID + ": " + cssgIDs);
			}
			AQueryCondition queryCondition = new ColumnInNumericValuesSetCond("cssg_id", cssgIDsAsLong);
			// The SG membership rows are matched by the fetched CSSG IDs, not by cscg_id, so they
			// are deleted before the CSSG rows that link them to this CSCG.
			PersistentDBDelete deleteSGsAction = new PersistentDBDelete(DBTableCSSG_SGs.instance(), queryCondition, false);
			transaction.addDBAction(deleteSGsAction);
			Map<String, Object> cssgColumnsValues = new HashMap<String, Object>();
			cssgColumnsValues.put("cscg_id", cscgID);
			PersistentDBDelete deleteCSSGsAction = new PersistentDBDelete(DBTableCSSGs.instance(), cssgColumnsValues);
			transaction.addDBAction(deleteCSSGsAction);
		}
		
		Map<String, Object> cgColumnsValues = new HashMap<String, Object>();
		cgColumnsValues.put("cscg_id", cscgID);
		PersistentDBDelete deleteCGsAction = new PersistentDBDelete(DBTableCSCG_CGs.instance(), cgColumnsValues);
		transaction.addDBAction(deleteCGsAction);
		
		Map<String, Object> cscgColumnsValues = new HashMap<String, Object>();
		cscgColumnsValues.put("id", cscgID);
		// The CSCG row is queued last, after every row that refers to it by cscg_id.
		PersistentDBDelete deleteCSCGsAction = new PersistentDBDelete(DBTableCSCGs.instance(), cscgColumnsValues);
		transaction.addDBAction(deleteCSCGsAction);
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify the changes in the DB
		PersistentObjectAction.instance().objectRemoved(PersistentDbObjectTypeEnum.CS_CONS_GROUP, Long.toString(cscgID));
		// Uses the set fetched before the batch, so each deleted CSSG gets its own objectRemoved
		// call. For example, a CSCG with CSSGs 7 and 9 produces one CS_CONS_GROUP notice and two
		// CS_SNAP_GROUP notices.
		for(Object cssgID: cssgIDs) {
			PersistentObjectAction.instance().objectRemoved(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, cssgID.toString());
		}
		if(log.isDebugEnabled()) {
			log.debug("Removing CSCG " + cscgID + " done");
		}
	}
	
	/**
	 * Removes one CSSG and its SG membership rows in a single batch, children first. The CSCG it
	 * belongs to is left untouched.
	 */
	public void deleteCrossSystemSnapGroup(long cssgID)
	throws SQLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Removing CSSG " + cssgID);
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		Map<String, Object> sgColumnsValues = new HashMap<String, Object>();
		sgColumnsValues.put("cssg_id", cssgID);
		PersistentDBDelete deleteSGAction = new PersistentDBDelete(DBTableCSSG_SGs.instance(), sgColumnsValues);
		transaction.addDBAction(deleteSGAction);
		
		Map<String, Object> cssgColumnsValues = new HashMap<String, Object>();
		cssgColumnsValues.put("id", cssgID);
		PersistentDBDelete deleteCSSGAction = new PersistentDBDelete(DBTableCSSGs.instance(), cssgColumnsValues);
		transaction.addDBAction(deleteCSSGAction);
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify the changes in the DB
		PersistentObjectAction.instance().objectRemoved(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, Long.toString(cssgID));
		if(log.isDebugEnabled()) {
			log.debug("Removing CSSG " + cssgID + " done.");
		}
	}
	
	/**
	 * Removes every SG and CG membership row recorded for the given system. The CSSG and CSCG rows
	 * themselves stay, even when this leaves them with no members.
	 */
	public void deleteSystem(String system) 
	throws SQLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Removing system " + system);
		}
		
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		Map<String, Object> sgColumnsValues = new HashMap<String, Object>();
		sgColumnsValues.put("system", system);
		PersistentDBDelete deleteSGAction = new PersistentDBDelete(DBTableCSSG_SGs.instance(), sgColumnsValues);
		transaction.addDBAction(deleteSGAction);
		
		Map<String, Object> cgColumnsValues = new HashMap<String, Object>();
		cgColumnsValues.put("system", system);
		PersistentDBDelete deleteCGsAction = new PersistentDBDelete(DBTableCSCG_CGs.instance(), cgColumnsValues);
		transaction.addDBAction(deleteCGsAction);
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify the changes in the DB
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		
		if(log.isDebugEnabled()) {
			log.debug("Removing system " + system + " done ");
		}
	}
	
	/**
	 * Takes a map from system to CG IDs. For each pair it removes the CG's SG membership rows and
	 * its CG membership row.
	 */
	public void deleteCGs(Map<String, List<String>> cgIDsBySystem)
	throws SQLException {
		
		// A null or empty map returns at once, so no empty batch is run and no change notices are
		// sent.
		if((cgIDsBySystem == null) || (cgIDsBySystem.isEmpty() == true)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Removing CGs");
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		// Created with no condition. Each addBindVariablesAssignment below adds one (cg_id,
		// system) value set to this single action, instead of queuing a separate action per CG.
		PersistentDBDelete deleteSGsAction = new PersistentDBDelete(DBTableCSSG_SGs.instance());
		transaction.addDBAction(deleteSGsAction);
		
		PersistentDBDelete deleteCGsAction = new PersistentDBDelete(DBTableCSCG_CGs.instance());
		transaction.addDBAction(deleteCGsAction);
		
		for(String system: cgIDsBySystem.keySet()) {
			
			List<String> cgIDs = cgIDsBySystem.get(system);
			// For example, {"sysA": ["1", "2"]} adds two value sets to each of the two actions,
			// one for cg_id "1" and one for cg_id "2", both with system "sysA".
			for(String cgID: cgIDs) {
				
				if (log.isDebugEnabled()) {
					log.debug("Removing SG: CG id=" + cgID + ",system=" + system);
				}
				Map<String, Object> sgColumnsValues = new HashMap<String, Object>();
				sgColumnsValues.put("cg_id", cgID);
				sgColumnsValues.put("system", system);
				deleteSGsAction.addBindVariablesAssignment(sgColumnsValues);
				
				if (log.isDebugEnabled()) {
					log.debug("Removing CG id=" + cgID + ",system=" + system);
				}
				Map<String, Object> cgColumnsValues = new HashMap<String, Object>();
				cgColumnsValues.put("cg_id", cgID);
				cgColumnsValues.put("system", system);
				deleteCGsAction.addBindVariablesAssignment(cgColumnsValues);
			}
		}
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify the changes in the DB
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		if(log.isDebugEnabled()) {
			log.debug("Removing CGs done");
		}
	}
	
	/**
	 * Same pattern as deleteCGs, but it touches only the SG membership table and matches rows on
	 * sg_id and system.
	 */
	public void deleteSnapGroups(Map<String, List<String>> sgIDsBySystem)
	throws SQLException {
		
		if((sgIDsBySystem == null) || (sgIDsBySystem.isEmpty() == true)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Removing SGs");
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		PersistentDBDelete deleteSGsAction = new PersistentDBDelete(DBTableCSSG_SGs.instance());
		transaction.addDBAction(deleteSGsAction);
		
		for(String system: sgIDsBySystem.keySet()) {
			
			List<String> sgIDs = sgIDsBySystem.get(system);
			for(String sgID: sgIDs) {
				
				if (log.isDebugEnabled()) {
					log.debug("Removing SG: sG id=" + sgID + ",system=" + system);
				}
				Map<String, Object> sgColumnsValues = new HashMap<String, Object>();
				sgColumnsValues.put("sg_id", sgID);
				sgColumnsValues.put("system", system);
				deleteSGsAction.addBindVariablesAssignment(sgColumnsValues);
				
			}
		}
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify the changes in the DB
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		if(log.isDebugEnabled()) {
			log.debug("Removing SGs done");
		}
	}
	
	/**
	 * A convenience wrapper that wraps the single pair in a one-entry map, so it shares
	 * deleteSnapGroups' batching and notification.
	 */
	public void deleteSnapGroup(String sgID, String system)
	throws SQLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Removing Snapshot Group id=" + sgID + ",system=" + system);
		}
		Map<String, List<String>> sgIDsBySystem = new HashMap<String, List<String>>();
		sgIDsBySystem.put(system, Arrays.asList(sgID));
		deleteSnapGroups(sgIDsBySystem);
	}
	
	
	/**
	 * Runs two separate batches, SGs first and then CGs. If the second batch fails, the SG
	 * deletions have already been applied.
	 */
	public void deleteCGsAndSGsFromSystem(Set<String> cgIDs, Set<String> sgIDs, String system)
	throws SQLException {
		deleteSnapGroupsFromSystem(sgIDs, system);
		deleteCGsFromSystem(cgIDs, system);
	}
	
	/**
	 * Removes the given CGs of one system from both membership tables, using IN conditions rather
	 * than bind variables.
	 */
	private void deleteCGsFromSystem(Collection<String> cgIDs, String system)
	throws SQLException {
		
		// A null or empty collection is a no-op, with no batch and no notifications.
		if((cgIDs == null) || (cgIDs.isEmpty() == true)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Removing " + cgIDs.size() + " CGs from system " + system);
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		// Delete in chunks of 20 IDs per 'IN' condition
		List<List<String>> cgIDsSplitted = PersistentDBHelper.instance().splitCollection((cgIDs), 20);
		for(List<String> cgIDsPart: cgIDsSplitted) {
			
			AndQueryCondition snapGroupsTableCond = new AndQueryCondition();
			// The SG membership table is filtered on cg_id too, so SGs belonging to these CGs on
			// this system are removed along with the CG rows.
			AQueryCondition snapGroupsTableCgCond = new ColumnInStringValuesSetCond("cg_id", cgIDsPart);
			AQueryCondition snapGroupsTableSystemCond = new ColumnEqualsToStringCond("system", system);
			snapGroupsTableCond.addCondition(snapGroupsTableCgCond);
			snapGroupsTableCond.addCondition(snapGroupsTableSystemCond);
			PersistentDBDelete deleteCGsFromSnapGroupsTableAction = new PersistentDBDelete(DBTableCSSG_SGs.instance(), snapGroupsTableCond, false);
			transaction.addDBAction(deleteCGsFromSnapGroupsTableAction);
			
			AndQueryCondition cgTableCond = new AndQueryCondition();
			AQueryCondition cgTableCgCond = new ColumnInStringValuesSetCond("cg_id", cgIDsPart);
			AQueryCondition cgTableSystemCond = new ColumnEqualsToStringCond("system", system);
			cgTableCond.addCondition(cgTableCgCond);
			cgTableCond.addCondition(cgTableSystemCond);
			PersistentDBDelete deleteCGsFromCGsTableAction = new PersistentDBDelete(DBTableCSCG_CGs.instance(), cgTableCond, false);
			transaction.addDBAction(deleteCGsFromCGsTableAction);
		}
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify data has been changed in the MSMS DB.
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
		if(log.isDebugEnabled()) {
			log.debug("Removing " + cgIDs.size() + " CGs from system " + system + " done");
		}
	}
	
	/**
	 * Public counterpart of deleteCGsFromSystem for the SG membership table alone. It uses the
	 * same null/empty early return and the same 20-ID IN chunks, with one action per chunk.
	 */
	public void deleteSnapGroupsFromSystem(Collection<String> sgIDs, String system)
	throws SQLException {
		
		if((sgIDs == null) || (sgIDs.isEmpty() == true)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Removing " + sgIDs.size() + " Snapshot Groups from system " + system);
		}
		DBTransactionBatch transaction = new DBTransactionBatch();
		
		// Delete in chunks of 20 IDs per 'IN' condition
		List<List<String>> sgIDsSplitted = PersistentDBHelper.instance().splitCollection((sgIDs), 20);
		for(List<String> sgIDsPart: sgIDsSplitted) {
			
			AndQueryCondition andCond = new AndQueryCondition();
			AQueryCondition sgCond = new ColumnInStringValuesSetCond("sg_id", sgIDsPart);
			AQueryCondition systemCond = new ColumnEqualsToStringCond("system", system);
			andCond.addCondition(sgCond);
			andCond.addCondition(systemCond);
			PersistentDBDelete deleteSGsAction = new PersistentDBDelete(DBTableCSSG_SGs.instance(), andCond, false);
			transaction.addDBAction(deleteSGsAction);
		}
		
		dbUtils.executeTransactionBatch(transaction);
		
		// Notify data has been changed in the MSMS DB.
		PersistentObjectAction.instance().objectChanged(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		if(log.isDebugEnabled()) {
			log.debug("Removing " + sgIDs.size() + " Snapshot Groups from system " + system + " done");
		}
		
	}
	
	/**
	 * Deletes every CSSG row that no SG membership row refers to. Unlike the other methods it does
	 * not throw: an SQLException is logged and the method simply returns.
	 */
	public void deleteEmptyCrossSystemSnapGroups() {
		
		if(log.isDebugEnabled()) {
			log.debug("Removing empty Cross System Snapshot Groups");
		}
		try {
			// Fetch IDs of all the created CSSGs
			Set<Object> crossSystemSnapGroupsIDs = dbUtils.fetchFromTable(DBTableCSSGs.instance(), "id", null);
			if(crossSystemSnapGroupsIDs.isEmpty() == true) {
				return;
			}
			
			// Fetch IDs of the CSSGs which are assigned to SG's membership records - the only non-empty CSSGs
			Set<Object> nonEmptyCrossSystemSnapGroupsIDs = dbUtils.fetchFromTable(DBTableCSSG_SGs.instance(), "cssg_id", null);
			
			// Find the IDs of the empty CSSGs
			Set<Long> crossSystemSnapGroupsToRemove = new HashSet<Long>();
			for(Object cssgID: crossSystemSnapGroupsIDs) {
				// contains relies on equals, so both fetches must return the same boxed type. A
				// Long 5 never matches an Integer 5.
				if(nonEmptyCrossSystemSnapGroupsIDs.contains(cssgID) == false) {
					crossSystemSnapGroupsToRemove.add((Long) cssgID);
				}
			}
			
			if(crossSystemSnapGroupsToRemove.isEmpty() == true) {
				return;
			}
			
			DBTransactionBatch transaction = new DBTransactionBatch();
			
			// The IDs to remove go into numeric IN conditions of at most 20 values, one delete
			// action per chunk.
			List<List<Long>> cssgIDsSplitted = PersistentDBHelper.instance().splitCollection(crossSystemSnapGroupsToRemove, 20);
			for(List<Long> cssgIDsPart: cssgIDsSplitted) {
				AQueryCondition cond = new ColumnInNumericValuesSetCond("id", cssgIDsPart);
				PersistentDBDelete deleteAction = new PersistentDBDelete(DBTableCSSGs.instance(), cond, false);
				transaction.addDBAction(deleteAction);
			}
			
			dbUtils.executeTransactionBatch(transaction);
			
			// Notify data has been changed in the MSMS DB.
			for(Long cssgID: crossSystemSnapGroupsToRemove) {
				PersistentObjectAction.instance().objectRemoved(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, Long.toString(cssgID));
			}
			
		} catch(SQLException e) {
			log.error("Failed to remoive empty Cross System Snapshot Groups", e);
		}
	}
}
