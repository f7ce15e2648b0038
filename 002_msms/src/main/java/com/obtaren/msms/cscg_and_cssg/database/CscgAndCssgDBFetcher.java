/*
 * Reads cross-system CG and SG membership rows from the persistent database through the dbUtils
 * taken from the database at construction. The methods that take arguments turn the raw column
 * values into string sets or into maps keyed by system or by CSCG ID. They log an SQLException and
 * then rethrow it. getCrossSystemCGsSystems also checks each CG against the monitored systems, and
 * logs errors rather than throwing them.
 */
package com.obtaren.msms.cscg_and_cssg.database;

import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCG_CGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSG_SGs;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CscgAndCssgDBFetcher {

	private static final Logger log = Logger.getLogger(CscgAndCssgDBFetcher.class);
	
	private APersistentDBUtils dbUtils = null;
	
	public CscgAndCssgDBFetcher(APersistentDatabase database) {
		dbUtils = database.getDBUtils();
	}
	
	/**
	 * Groups the CSCG's CG rows by system. For example, rows (cg "1", sysA), (cg "2", sysA) and
	 * (cg "3", sysB) give {sysA=[1,2], sysB=[3]}. A CSCG with no rows gives an empty map.
	 */
	public Map<String, Set<String>> getCGsOfCSCG(long cscgID)
	throws SQLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Fetching from database CGs of Cross System CG " + cscgID);
		}
		
		Map<String, Object> fetchCondColumns = new HashMap<String, Object>();
		fetchCondColumns.put("cscg_id", cscgID);
		
		try {
			List<Map<String, Object>> resultRows = dbUtils.fetchFromTable(DBTableCSCG_CGs.instance(), Arrays.asList("cg_id", "system"), fetchCondColumns);
			Map<String, Set<String>> res = new HashMap<String, Set<String>>();
			for(Map<String, Object> row: resultRows) {
				String cgID = (String) row.get("cg_id");
				String system = (String) row.get("system");
				Set<String> systemCGs = res.get(system);
				if(systemCGs == null) {
					systemCGs = new HashSet<String>();
					res.put(system, systemCGs);
				}
				systemCGs.add(cgID);
			}
			return res;
		} catch(SQLException e) {
			log.error("Failed to fetch from database CGs of Cross System CG " + cscgID);
			throw e;
		}
	}
	
	public Set<String> getCGsOnSystem(String system)
	throws SQLException {
		
		log.info("Fetching from database CSs on system " + system);
		Map<String, Object> fetchCond = new HashMap<String, Object>();
		fetchCond.put("system", system);
		try {
			// Returns the distinct cg_id values for the system across all CSCGs, cast to String.
			Set<Object> cgIDs = dbUtils.fetchFromTable(DBTableCSCG_CGs.instance(), "cg_id", fetchCond);
			Set<String> res = new HashSet<String>();
			for(Object cgID: cgIDs) {
				res.add((String) cgID);
			}
			return res;
		} catch(SQLException e) {
			log.error("Failed to fetch from database CGs on system " + system);
			throw e;
		}
	}
	
	public Set<String> getSnaposhotGroupsOnSystem(String system)
	throws SQLException {
		
		log.info("Fetching from database Snapshot Groups on system " + system);
		Map<String, Object> fetchCond = new HashMap<String, Object>();
		fetchCond.put("system", system);
		try {
			Set<Object> sgIDs = dbUtils.fetchFromTable(DBTableCSSG_SGs.instance(), "sg_id", fetchCond);
			Set<String> res = new HashSet<String>();
			for(Object sgID: sgIDs) {
				res.add((String) sgID);
			}
			return res;
		} catch(SQLException e) {
			log.error("Failed to fetch from database Snapshot Groups on system " + system);
			throw e;
		}
	}
	
	/**
	 * Maps each CSCG ID to the systems on which its CGs still exist in the MSMS database. A CSCG
	 * gets an entry even if none of its CGs is confirmed, in which case its set stays empty.
	 */
	public Map<String, Set<String>> getCrossSystemCGsSystems(MsmsMonitor msmsMonitor, UserContext userContext) {
		
		Map<String, Set<String>> res = new HashMap<String, Set<String>>();
		try {
			List<IDBObject> CGs = dbUtils.fetchTableAsIDBObjects(DBTableCSCG_CGs.instance());
			
			for(IDBObject cg: CGs) {
				String crossSystemCGID = cg.getFieldValue("cscg_id");
				Set<String> crossSystemCGSystems = res.get(crossSystemCGID);
				if(crossSystemCGSystems == null) {
					crossSystemCGSystems = new HashSet<String>();
					res.put(crossSystemCGID, crossSystemCGSystems);
				}
				
				String systemPersistentID = cg.getFieldValue("system");
				String systemID = msmsMonitor.getSystemIdByPersistentId(systemPersistentID);
				// A persistent system ID that the monitor cannot resolve is recorded with a fixed
				// marker string, so callers can see that the CSCG has a member on an unknown
				// system.
				if(systemID == null) {
					crossSystemCGSystems.add("~SYSTEM_UNKNOWN~");
				} else {
					String cgID = cg.getFieldValue("cg_id");
					try {
						IDBObject cgInMsmsDB = msmsMonitor.readRawObjects(userContext, systemID, DbObjectTypeEnum.CONSISTENCY_GROUP, cgID);
						// A CG counts for its system only if readRawObjects finds it. A
						// DbException for one CG is logged and skipped, so the rest of the rows
						// are still processed.
						if(cgInMsmsDB != null) {
							crossSystemCGSystems.add(systemID);
						}
					} catch (DbException e) {
						log.error("Failed to get CG from MSMS database: cgID=" + cgID + ", systemiD=" + systemID);
					}
				}
			}
		} catch (SQLException e) {
			// On an SQLException, whatever entries were built so far are returned, which may be an
			// empty map.
			log.error("Failed to fetch from database table: " + DBTableCSCG_CGs.instance().getTableName());
		}
		return res;
	}
}
