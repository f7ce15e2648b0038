package com.obtaren.msms.cscg_and_cssg;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.cscg_and_cssg.database.CscgAndCssgDBDeleter;
import com.obtaren.msms.cscg_and_cssg.database.CscgAndCssgDBFetcher;
import com.obtaren.msms.cscg_and_cssg.database.CscgAndCssgDBUpdater;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.dbOperations.CscgAndCssgOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationExecuter;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This keeps the cross system CG and snapshot group tables in line with the monitored systems.
 * Monitored system IDs are translated to persistent IDs before each database call.
 */
public class CscgAndCssgManager implements DbOperationExecuter{
	
	private static final Logger log = Logger.getLogger(CscgAndCssgManager.class);
	private MsmsMonitor msmsMonitor = null;
	private APersistentDatabase database = null;
	private UserContext userContext = UserContext.getContext(null);
	private CscgAndCssgDBUpdater updater = null;
	private CscgAndCssgDBDeleter deleter = null;
	private CscgAndCssgDBFetcher fetcher = null;
	
	// if you use system ID as the persistent ID - set to true
	private static boolean useSystemIDAsPersistentID = MSMSConf.getConf().getPropertyAsBoolean("use_system_id_as_persistent_id", false);
	
	// the current policy is to skip non monitored systems, but if you do want the persistent ID in this case as well, set to true.
	private static boolean doNotSkipNonMonitoredSystems = MSMSConf.getConf().getPropertyAsBoolean("cscg_do_not_skip_non_monitored_system", false);
	
	/**
	 * This is null until init is called. Calling init again replaces the instance.
	 */
	private static CscgAndCssgManager instance = null;
	
	public static CscgAndCssgManager instance() {
		return instance;
	}
	
	public static void init(MsmsMonitor msmsMonitor) {
		instance = new CscgAndCssgManager(msmsMonitor);
	}
	
	private CscgAndCssgManager(MsmsMonitor msmsMonitor) {
		this.msmsMonitor = msmsMonitor;
		database =  msmsMonitor.getPersistentDatabase();		
		updater  =  new CscgAndCssgDBUpdater(database);
		deleter = new CscgAndCssgDBDeleter(database);
		fetcher = new CscgAndCssgDBFetcher(database);
	}
	
	
	// verify that cgs and sg in the DB that have a system object ID match existing cgs and snapgroups on the system
	public void deleteNonExistingSystemObjectFromDB(String systemID) {
		if (skipSystem(systemID)) return;
		
		String systemPersistentID = systemIDToPersistentID(systemID);
		if (systemPersistentID == null) return;
		
		log.info("Removing from database non-existing CGs and Snapshot Groups from  system " + systemID);
		try {	
			if (log.isDebugEnabled())  log.debug("Getting CGs and Snap Groups from real database.");
			Set<String> cgIDsInDatabase = fetcher.getCGsOnSystem(systemPersistentID);
			Set<String> snapGroupIDsInDatabase = fetcher.getSnaposhotGroupsOnSystem(systemPersistentID);

			if (log.isDebugEnabled())  log.debug("Getting CGs and Snap Groups from MSMS database.");
			Set<String> msmsCGsIDs = getMsmsCGsIDsOnSystem(systemID);
			Set<String> msmsSnapGroupIDs = getMsmsSnapGroupsIDsOnSystem(systemID);
			
			// The set differences leave only the IDs stored for this system that no longer exist
			// on it. For example, a stored {a,b,c} against a live {b,c,d} leaves {a} for deletion.
			// removeAll changes the sets returned by the fetcher in place.
			snapGroupIDsInDatabase.removeAll(msmsSnapGroupIDs);
			cgIDsInDatabase.removeAll(msmsCGsIDs);
			
			if (log.isDebugEnabled()) {
				log.debug("Snapshot Groups which were removed from system: " + snapGroupIDsInDatabase);
				log.debug("CGs which were removed from system: " + cgIDsInDatabase);
			}
			
			deleter.deleteCGsAndSGsFromSystem(cgIDsInDatabase,snapGroupIDsInDatabase, systemPersistentID);
			// This must run after the per-system delete so that snapshot groups emptied by that
			// delete are removed in the same pass.
			deleter.deleteEmptyCrossSystemSnapGroups();
			log.info("Non-existing CGs and Snapshot Groups were removed from Cross System CG related tables.");
		} catch (SQLException | DbException e) {
			log.error("Failed to removed non-existing CGs and Snapshot Groups from Cross System CG related tables.", e);
		}	
	}
	
	/**
	 *
	 * Adds to database cross system consistency group.
	 * 
	 * @param name cross system consistency group name
	 * @param cgIDsBySystem map of the MSMS ID of the CGs on the systems by the system ID
	 * @throws SQLException 
	 * @returns database ID
	 */
	public long createCrossSystemCG(String name, Map<String,List<String>> cgIDsBySystem) throws SQLException {
		// A null map is treated as empty. The logged count is the number of input systems, before
		// unsupported or unknown systems are filtered out.
		if(cgIDsBySystem == null) cgIDsBySystem = new HashMap<String, List<String>>();
		log.info("Adding to database Cross System CG: name=" + name + " with " + cgIDsBySystem.size() + " CGs");

		Map<String,List<String>> cgIDsBySystemPersistentID = cgBySystemIDToCGsByPersistentID(cgIDsBySystem);
		
		try {
			return updater.createCrossSystemCG(name, cgIDsBySystemPersistentID);
		} catch (SQLException e) {
			log.error("Failed to add to database Cross System CG: name=" + name + " with " + cgIDsBySystem.size() + " CGs", e);
			throw e;
		}	
	}
	
	/**
	 *
	 * Adds to database cross system snapshot group.
	 * 
	 * @param name cross system snapshot group name
	 * @param cscgID database ID of the CSCG
	 * @param snapGroupsMap map of the MSMS ID of the Snapshot Groups on the system by MSMS CG ID by the system ID
	 * @throws SQLException 
	 * @returns database ID
	 */
	public long createCrossSystemSnapGroup(String name, long cscgID, Map<String, Map<String, String>> snapGroupsMap) throws SQLException {
		if(snapGroupsMap == null) snapGroupsMap = new HashMap<>();
		log.info("Adding to database Cross System Snapshot Group: name=" + name + " cscgID=" + cscgID + " with " + snapGroupsMap.size() + " CGs snapshot groups.");
		
		Map<String, Map<String, String>> snapGroupsMapBySystemPersistentID = new HashMap<>();
		// This uses the same filtering as cgBySystemIDToCGsByPersistentID, but the values here are
		// snapshot-group maps keyed by CG ID.
		for (String systemID: snapGroupsMap.keySet()) {
			if (skipSystem(systemID)) {
				log.error("CSCGs are not supported on system " + systemID);
				continue;
			}	
			
			String systemPersistentID = systemIDToPersistentID(systemID);
			if (systemPersistentID != null) {
				Map<String, String> sgNamesByCGID = snapGroupsMap.get(systemID);
				snapGroupsMapBySystemPersistentID.put(systemPersistentID, sgNamesByCGID);
			}
			
		}
		
		try {
			return updater.createCrossSystemSnapGroup(name, cscgID, snapGroupsMapBySystemPersistentID);
		} catch (SQLException e) {
			log.error("Failed to add to database Cross System Snapshot Group: name=" + name + " cscgID=" + cscgID + " with " + snapGroupsMap.size() + " CGs snapshot groups", e);
			throw e;
		}
	}
	
   public void addCGtoCSCG(long cscgID, String cgID, String systemID) throws SQLException {
	   Map<String,List<String>> cgOnSystemAsMap = cgOnSystemAsMap(cgID, systemID);
	   addCGsToCSCG(cscgID, cgOnSystemAsMap);
   } 
	
   public void addCGsToCSCG(long cscgID, Map<String,List<String>> cgIDsBySystemID) throws SQLException {
	   Map<String,List<String>> cgIDsBySystemPersistentID = cgBySystemIDToCGsByPersistentID(cgIDsBySystemID);
	   
	   try {
			log.info("Adding to database CGs to CSCG=" + cscgID);
			updater.addCGsToCSCG(cscgID, cgIDsBySystemPersistentID);
		} catch (SQLException e) {
			log.error("Failed to add to database CGs to CSCG " + cscgID, e);
			throw e;
		}
   }
   
	/**
	 *
	 * Remove cross system consistency group from database
	 * 
	 * @param cscgID database ID of the CSCG to remove
	 * @throws SQLException 
	 */	
	public void deleteCrossSystemCG(long cscgID) throws SQLException {
		log.info("Removing from database Cross System CG: id=" + cscgID);
		try {
			deleter.deleteCrossSystemCG(cscgID);
		} catch (SQLException e) {
			log.error("Failed to remove from database Cross System CG: id=" + cscgID, e);
			throw e;
		}
	}
	
	/**
	 *
	 * Remove cross system snapshot group from database
	 * 
	 * @param cssgID database ID of the CSSG to remove
	 * @throws SQLException 
	 */	
	public void deleteCrossSystemSnapGroup(long cssgID) throws SQLException {
		log.info("Removing from database Cross System Snapshot Group: id=" + cssgID);
		try {
			deleter.deleteCrossSystemSnapGroup(cssgID);
		} catch (SQLException e) {
			log.error("Failed to remove from database Cross System Snapshot Group: id=" + cssgID, e);
			throw e;
		}
	}
	
	
	 /**
	   *
	   * Removes from database cross system consistency group related table information about the system.
	   * 
	   * @param systemPersistentID persistent ID of the system to remove
	   * @throws SQLException 
	   */
	  public void deleteSystem(String systemPersistentID) throws SQLException {
		log.info("Removing from database System: " + systemPersistentID);
		
		try {
			deleter.deleteSystem(systemPersistentID);
		} catch (SQLException e) {
			log.error("Failed to remove from database System: " + systemPersistentID, e);
			throw e;
		}
	  }
	   
	  public void deleteCG(String cgID, String systemID, boolean isPersistentId) throws SQLException {
		  Map<String,List<String>> cgOnSystemAsMap = cgOnSystemAsMap(cgID, systemID); 
		  // A persistent ID goes straight to the deleter with no support check or translation. A
		  // monitored system ID is filtered and translated first.
		  if (isPersistentId) {
			  deleteCGs(null, cgOnSystemAsMap, false);
		  }else {
			  deleteCGs(cgOnSystemAsMap, null, false);
		  }
		  
	  }
	  
	  /**
	  *
	  * Removes from database Cross System Consistency Group information about specified  Consistency Groups
	  * 
	  * @param cgIDsByMonitoredSystemID map of cgIds by monitored system ID
	  * @param cgIDsByPersistentSystemID map of cgIds by system persistent ID
	  * @param deleteEmptyCrossSystemSnapGroups whether to also remove empty Cross System Snapshot Groups
	  * @throws SQLException 
	  */	
	public void deleteCGs(Map<String,List<String>> cgIDsByMonitoredSystemID, Map<String,List<String>> cgIDsByPersistentSystemID, boolean deleteEmptyCrossSystemSnapGroups) throws SQLException {
		log.info("Removing from database CGs");
		Map<String,List<String>> cgIDsBySystemPersistentID = null;
		if(cgIDsByMonitoredSystemID != null) {
			cgIDsBySystemPersistentID = cgBySystemIDToCGsByPersistentID(cgIDsByMonitoredSystemID);
		}
		
		try {
			// Both maps are always passed to the deleter, and either one may be null.
			deleter.deleteCGs(cgIDsBySystemPersistentID);
			deleter.deleteCGs(cgIDsByPersistentSystemID);
			// Empty cross system snapshot groups are only removed when the caller asks for it, for
			// example on REMOVE_CG_FROM_XCG.
			if (deleteEmptyCrossSystemSnapGroups)
				deleter.deleteEmptyCrossSystemSnapGroups();
		} catch (SQLException e) {
			log.error("Failed to remove from database CGs", e);
			throw e;
		}
	 }
	
	/**
	*
	* Removes from database Cross System Snapshot Groups information about specified system Snapshot Groups
	* 
	* @param sgIDs list of snapshot group IDs
	* @throws SQLException 
	* 
	*/	
	public void deleteSnapGroupsFromSystem(Collection<String> sgIDs, String systemID) throws SQLException {
		// This returns without error for unsupported, unknown or unresolvable systems, so nothing
		// is deleted for them.
		if (skipSystem(systemID)) return;
		
		String systemPersistentID = systemIDToPersistentID(systemID);
		if (systemPersistentID == null) return;
		
		try {
			deleter.deleteSnapGroupsFromSystem(sgIDs, systemPersistentID);
			deleter.deleteEmptyCrossSystemSnapGroups();
		}catch(SQLException e) {
			log.error("Failed to delete from database Snapshot Groups of system " + systemID);
			throw e;
		}
	}
	  
	/**
	*
	* Rename in database cross system consistency group
	* 
	* @param cscgID database ID of the CSCG to rename
	* @param newName
	* @throws SQLException 
	*/	
	public void renameCrossSystemCG(long cscgID, String newName) throws SQLException {
		log.info("Rename in database Cross System CG: cscgID=" + cscgID + " to " + newName);
		try {
			updater.renameCrossSystemCG(cscgID, newName);
		} catch (SQLException e) {
			log.error("Failed to rename in database Cross System CG: cscgID=" + cscgID + " to " + newName, e);
			throw e;
		}
	}
	
	/**
	 * 
	 * Rename in database cross system snapshot group
	 * 
	 * @param cssgID database ID of the CSSG to rename
	 * @param newName
	 * @throws SQLException
	 */
	public void renameCrossSystemSnapGroup(long cssgID, String newName) throws SQLException {
		log.info("Rename in database Cross System Snapshot Group: cssgID=" + cssgID + " to " + newName);
		try {
			updater.renameCrossSystemSnapGroup(cssgID, newName);
		} catch (SQLException e) {
			log.error("Failed to rename in database Cross System Snapshot Group: cssgID=" + cssgID + " to " + newName, e);
			throw e;
		}
	}
	 
	public Set<String> getMsmsCGsIDsOnSystem(String systemID) throws DbException {
		return getObjectIDsOnSystem(systemID, DbObjectTypeEnum.CONSISTENCY_GROUP, "id");
	}
	
	public Set<String> getMsmsSnapGroupsIDsOnSystem(String systemID) throws DbException{
		// Snapshot group IDs are read from the snap_group_descriptor field, not from id.
		return getObjectIDsOnSystem(systemID, DbObjectTypeEnum.SNAPSHOT_GROUP, "snap_group_descriptor");
	}
	
	public Set<String> getCrossSystemSGsSnapGroupsIDsOnSystem(String systemID) throws SQLException{
		// There is no support check here, unlike the delete paths. An unresolvable system yields
		// an empty set rather than null.
		String systemPersistentID = systemIDToPersistentID(systemID);
		if (systemPersistentID == null) return new HashSet<>();
		return fetcher.getSnaposhotGroupsOnSystem(systemPersistentID);
	}
	
	public Map<String,Set<String>> getCrossSystemCGsSystems(MsmsMonitor msmsMonitor, UserContext userContext){
		return fetcher.getCrossSystemCGsSystems( msmsMonitor, userContext);
	}
	
	public boolean isCSCGSupported(String systemID) {
		boolean res = false;
	
		SystemState systemState = msmsMonitor.getSystem(systemID);
		
		if (systemState != null) {
			// The version check is inclusive: version 11.4 itself is supported. An unknown system
			// is reported as unsupported.
			res = systemState.getSystemVersionEnum().isHigherOrEquals(VersionRange.VersionEnum.Version_11_4);
		}
		
		return res;
	}
	
	/**
	 *
	 * Return a list of object ID on a system
	 * 
	 * @param systemID perform the operation on this systemID
	 * @return a Set of object ID on the system
	 * @throws DbException 
	 * 
	 */
	private Set<String> getObjectIDsOnSystem(String systemID, DbObjectTypeEnum type, String idAttribute) throws DbException {
		Set<String> res = new HashSet<>();
		Collection<IDBObject> objects = msmsMonitor.readRawObjects(userContext, systemID, type);
		// A null result from the monitor yields an empty set. Null or empty IDs are left out.
		if(objects != null) {
			for(IDBObject object: objects) {
				String id = object.getFieldValue(idAttribute);
				if(id != null && !id.isEmpty()) res.add(id);
			}
		}
		return res;
	}
	
	/**
	 * Systems that are skipped or have no persistent ID are dropped, so the result can hold fewer
	 * entries than the input. If two system IDs map to the same persistent ID, the later entry
	 * replaces the earlier one.
	 */
	private Map<String,List<String>> cgBySystemIDToCGsByPersistentID(Map<String,List<String>> cgIDsBySystem){
		Map<String,List<String>> res = new HashMap<String,List<String>>();
		for (String systemID: cgIDsBySystem.keySet()) {
			if (skipSystem(systemID)) {
				log.error("CSCGs are not supported on system " + systemID);
				continue;
			}	
			
			String systemPersistentID = systemIDToPersistentID(systemID);
			if (systemPersistentID != null) {
				List<String> cgIDs = cgIDsBySystem.get(systemID);
				res.put(systemPersistentID, cgIDs);
			}
		}
		
		return res;
	}
	
	private Map<String,List<String>> cgOnSystemAsMap(String cgID, String systemID) {
	   Map<String,List<String>> res = new HashMap<>();
	   // Arrays.asList returns a fixed-size list, so the deleter and updater must not add to or
	   // remove from it.
	   List<String> cgIDAsList = Arrays.asList(cgID);
	   res.put(systemID, cgIDAsList);
	   return res; 
	} 
	
	private String systemIDToPersistentID(String systemID) {
		String systemPersistentID = systemID;
		// With use_system_id_as_persistent_id on, a non-SDS system's own ID is its persistent ID
		// and no lookup is made. SDS systems always go through getSystemPersistentId. A null
		// result means the system was not found; callers treat that as "skip this system".
		if (!useSystemIDAsPersistentID || msmsMonitor.isSDS(systemID)) {
			systemPersistentID = msmsMonitor.getSystemPersistentId(systemID);
			if (systemPersistentID == null) {
				log.error("System " + systemID + " not found.");
			}
		}
		return systemPersistentID;
	}
	
	/**
	 * A system the monitor doesn't know is skipped unless cscg_do_not_skip_non_monitored_system is
	 * set. A known system is skipped when its version is below 11.4. With the flag set, an unknown
	 * system passes here but may still resolve to a null persistent ID.
	 */
	private boolean skipSystem(String systemID) {
		SystemState systemState = msmsMonitor.getSystem(systemID);
		
		// in case system ID can't be found in MSMS
		if (systemState == null) {
			if (!doNotSkipNonMonitoredSystems) {
				log.error("System " + systemID + " not found.");
				return true;
			}		
			return false;
		}
		
		boolean cscsSupported = isCSCGSupported(systemID);
		return !cscsSupported;
	}
	
	/**
	 * The two flags are static and read once when the class loads. This re-reads them so that
	 * configuration changes take effect.
	 */
	public static void reloadMSMSConfForTests() {
		useSystemIDAsPersistentID = MSMSConf.getConf().getPropertyAsBoolean("use_system_id_as_persistent_id", false);
		doNotSkipNonMonitoredSystems = MSMSConf.getConf().getPropertyAsBoolean("cscg_do_not_skip_non_monitored_system", false);
	}

	@Override
	public MishmashMapResponse performDbOperation(DbOperation<?> operation) {
		MishmashMapResponse response = null;

		try {
			// An operation of another type throws ClassCastException, which is not caught here.
			CscgAndCssgOperation xcgOperation = (CscgAndCssgOperation) operation;
			DbOperationsTypes.CscgOperationType operationType = xcgOperation.getOperationType();
			switch (operationType) {

			case CREATE_XCG:
				// Work goes through the singleton, not this object.
				long cscgId = instance().createCrossSystemCG(xcgOperation.getCscgName(), xcgOperation.getCgIdBySystemId());
				response = new MishmashMapResponse();
				response.put("id", new MsmsStringValue(Long.toString(cscgId)));
				break;
			case ADD_CG_TO_XCG:
				instance().addCGsToCSCG(xcgOperation.getCscgId(), xcgOperation.getCgIdBySystemId());
				response = new MishmashMapResponse();
				response.put("id", new MsmsStringValue(Long.toString(xcgOperation.getCscgId())));
				break;
			case DELETE_XCG:
				instance().deleteCrossSystemCG(xcgOperation.getCscgId());
				break;
			case REMOVE_CG_FROM_XCG:
				instance().deleteCGs(xcgOperation.getCgIdBySystemId(), xcgOperation.getCgIdByPersistentSystemId(), true);
				break;
			case RENAME_XCG:
				instance().renameCrossSystemCG(xcgOperation.getCscgId(), xcgOperation.getCscgName());
				response = new MishmashMapResponse();
				response.put("id", new MsmsStringValue(Long.toString(xcgOperation.getCscgId())));
				break;
			case CREATE_XCG_SNAP_GROUP:
				long cssgId = instance().createCrossSystemSnapGroup(xcgOperation.getCssgName(), xcgOperation.getCscgId(),
						xcgOperation.getSystemIdToCgIdToSnapGroupId());
				response = new MishmashMapResponse();
				response.put("id", new MsmsStringValue(Long.toString(cssgId)));
				break;
			case DELETE_XCG_SNAP_GROUP:
				instance().deleteCrossSystemSnapGroup(xcgOperation.getCssgId());
				break;
			case RENAME_XCG_SNAP_GROUP:
				instance().renameCrossSystemSnapGroup(xcgOperation.getCssgId(), xcgOperation.getCssgName());
				break;
			default:
				break;
			}

		} catch (SQLException e) {
			log.error("Failed to create/update DB schema", e);
			response = new MishmashMapResponse();
			response.addStatusContent("GENERAL_ERROR", 1, e.getMessage());
		}
		
		return response;
	}
}
