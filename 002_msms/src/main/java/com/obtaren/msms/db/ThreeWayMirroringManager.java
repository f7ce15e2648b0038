/*
 * Maintains one cross-system three-way mirroring record per xmirror global id (gid), built by
 * merging the xmirror reports of up to three storage systems into a flat string map. Each system
 * owns a slot whose keys look like "system_2:xmirror_role", and top-level keys such as Active,
 * Errors and sync_state are recomputed from those slots and from the systems' remote-mirror
 * records. Each public handler takes a per-gid lock, reads the current record from the
 * CROSS_SYSTEM row, merges or strips a slot, recomputes status, then stores the record through
 * SimpleObjectActions as an add, change or remove. A records handler, search engine and system
 * state captured on the first creation let removeSystemInfo run later without a caller-supplied
 * context.
 */
package com.obtaren.msms.db;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.util.Pair;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.consolidated.fields.MirrorAndThreeWayMirrorStatusImageSortAttr;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.actions.SimpleObjectActions;
import com.obtaren.msms.engine.ISearchEngine;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Every field and method is static, so all callers in the process share the captured context, the
 * set of seen systems and the lock table.
 */
public class ThreeWayMirroringManager {

	/**
	 * Compared against mirror attributes such as active and connected, and written back as the
	 * record's Active value.
	 */
	private static final String NO = "no";
	private static final String YES = "yes";
	
	/**
	 * A mirror whose xmirror_uid has this value belongs to no xmirror; is2Way treats it the same
	 * as a missing uid.
	 */
	private static final String NO_XMIRROR_FLAG = "-1";
	/**
	 * Joins a slot prefix and an attribute name, so getKey("system_1", "xmirror_role") gives
	 * "system_1:xmirror_role".
	 */
	private static final String KEY_SEPARATOR = ":";
	private static final String UNKNOWN = "Unknown";
	
	private static final String STATE_VALUE_COMPROMISED = "Compromised";
	private static final String STATE_VALUE_SYNCHRONIZING = "Synchronizing";
	private static final String STATE_VALUE_SYNCHRONIZED = "Synchronized";
	private static final String STATE_VALUE_INACTIVE = "Inactive";		
	private static final String STATE_VALUE_OPERATIONAL = "Operational";
	private static final String STATE_VALUE_RPO_OK = "RPO OK";
	private static final String STATE_VALUE_UNLINKED_STANDBY = "Unlinked Standby";

	/**
	 * getErrors filters this value out and returns it when nothing else is found;
	 * checkAndHandleRoleConflict writes it to Errors when no conflict exists.
	 */
	private static final String MIRROR_ERROR_VALUE_NO_ERROR = "No_Error";

	private static final String ATT_ERRORS = "Errors";
    /**
     * Top-level key holding the first mirror error found across the slots' systems, written by
     * calculateThreeWayStatusAttributes.
     */
    private static final String ATT_CHILDREN_ERRORS = "three_way_childred_errors";
	private static final String ATT_ACTIVE = "Active";
	private static final String ATT_SYNC_STATE = "sync_state";
	
	/**
	 * Slot attribute names. addFields copies most of them verbatim from the xmirror map, while
	 * system name, serial and id come from the reporting system's configuration.
	 */
	private static final String SYS_ATT_XMIRROR_ID = "xmirror_id";
	private static final String SYS_ATT_VOLUME_ID = "local_volume_uid";
	private static final String SYS_ATT_CREATOR = "creator";
	private static final String SYS_ATT_SYSTEM_ID = "systemId";
	private static final String SYS_ATT_VOLUME_NAME = "local_volume_name";
	private static final String SYS_ATT_STATE = "xmirror_state";
	private static final String SYS_ATT_SYSTEM_SERIAL = "system_serial";
	private static final String SYS_ATT_SYSTEM_NAME = "system_name";
	private static final String SYS_ATT_STAND_BY_DEFINED = "is_standby_mirror_defined";
	private static final String SYS_ATT_STAND_BY_STATE = "standby_mirror_state";
	private static final String SYS_ATT_NUM_OF_MIRRORS = "num_of_mirrors";
	private static final String SYS_ATT_ROLE = "xmirror_role";
	private static final String SYS_ATT_XMIRROR_NAME = "name";
	private static final String SYS_ATT_IS_STANDALONE = "is_standalone";
	private static final String SYS_ATT_MASTER_TARGET_NAME = "master_target_name";
	private static final String SYS_ATT_SMASTER_TARGET_NAME = "smaster_target_name";
	private static final String SYS_ATT_SLAVE_TARGET_NAME = "slave_target_name";

	
	private static final String ROLE_MASTER = "Master";
	private static final String ROLE_SMASTER = "SMaster";
	private static final String ROLE_SLAVE = "Slave";	
	
	
	/**
	 * Top-level key present only while a role conflict is detected, holding a value such as
	 * "Master:2".
	 */
	private static final String ROLE_CONFLICT = "ROLE_CONFLICT";
		
	/**
	 * Order matters: handleThreeWayName and getErrors scan Master first, then SMaster, then Slave,
	 * and stop at the first hit.
	 */
	public static String[] roles = new String[]{ROLE_MASTER, ROLE_SMASTER, ROLE_SLAVE};
	/**
	 * An inactive slot state makes getActiveState answer no, and a yes Active combined with an
	 * inactive sync state is reported as Compromised.
	 */
	private static List<String> inactiveStates = Arrays.asList(STATE_VALUE_INACTIVE);
	/**
	 * Translates a raw Master state into the displayed one; states not listed pass through
	 * unchanged.
	 */
	private static Map<String, String> mapOfStates = new HashMap<String, String>() {
		{
			put("Init", "Initializing");
		}
	};
	private static final Logger log = Logger.getLogger(ThreeWayMirroringManager.class);

	/**
	 * Stores, changes and removes THREE_WAY_MIRROR records for every handler in this class.
	 */
	private static SimpleObjectActions threeWayActions = new SimpleObjectActions(DbObjectTypeEnum.THREE_WAY_MIRROR);

	
	private static final String PREFIX = "system_";
	/**
	 * Slot indices. getSystemPrefix hands out the first one that no key of the record already
	 * uses.
	 */
	private static final String[] SYSTEM_KEY_PREFIX_INDICES = new String[]{"1" , "2" ,"3"};
	
	/**
	 * The three slot prefixes, so a record holds at most three systems; every slot-scanning loop
	 * here visits them in this order.
	 */
	public static final String[] SYSTEM_KEY_PREFIXES = new String[]{
		PREFIX + SYSTEM_KEY_PREFIX_INDICES[0],
		PREFIX + SYSTEM_KEY_PREFIX_INDICES[1],
		PREFIX + SYSTEM_KEY_PREFIX_INDICES[2]
	
	};
	
	private static final String PARTIAL = "Partial";
	/**
	 * Captures the slot digit from a key, so "system_3:name" gives "3".
	 */
	private static Pattern prefixPattern = Pattern.compile(PREFIX + "(\\d):");


	/**
	 * Set once by init on the first createAndStore3Way and cleared by cleanUp. removeSystemInfo
	 * reads these three fields instead of receiving them as arguments.
	 */
	private static DBUtils.IRecordsHandler recordsHandler = null;
	private static ISearchEngine searchEngine = null;
	
	private static SystemState allSystemsState = null;
	
	/**
	 * The error values checkAndHandleRoleConflict can write; isRoleConflict tests membership here.
	 */
	private static final Set<String> ROLE_CONFLICT_STATUSES = 
		      new HashSet<String>(Arrays.asList("Role_Conflict_3_Masters", "Role_Conflict_2_Masters", "Role_Conflict_2_SMasters"));
	
	/**
	 * Machine ids of systems that reported an xmirror add or change. removeSystemInfo skips any
	 * system not in this set; the ConcurrentHashMap backing means additions and lookups need no
	 * outer lock.
	 */
	private static Set<String> threeWaySystems = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	
	/**
	 * Records the system, lets MirrorManager add a dummy LRS if needed, then merges the xmirror
	 * into an existing record or creates a new one. The read and the write happen under the same
	 * gid lock, so reports for one gid are handled one at a time.
	 */
	public static void handleXMirrorAdd(SystemState system, Map<String, String> xmirror,
			DBUtils.IRecordsHandler recordsHandler,ISearchEngine searchEngine, long time) throws DbException {
			
		threeWaySystems.add(system.getMachineId());
		
		MirrorManager.addDummyLrsIfNeeded(system, null, xmirror, recordsHandler,
				searchEngine, time, true);
		
		// The global id is both the record id and the lock key. getLock parses it as hexadecimal,
		// so a non-hex value throws NumberFormatException.
		String gid = xmirror.get("xmirror_global_id");
		
		if (log.isDebugEnabled())
			log.debug("going to get lock for:" + gid);
		
		synchronized (SynchronizedLock.getLock(gid)) {		
			Map<String, String> threeWay = recordsHandler.getElement(
					"CROSS_SYSTEM",
					DbObjectTypeEnum.THREE_WAY_MIRROR.getDBName(),
					"CROSS_SYSTEM", gid);
			
			// A stored record gets this system's slot overwritten or added, then its status is
			// recomputed and stored as changed.
			if (threeWay != null) {
				update3WayByXMirror(gid, false, xmirror, threeWay, system, recordsHandler, searchEngine, time);
				if (log.isDebugEnabled())
					log.debug("3way updated by XMirror:" + threeWay + xmirror);
				return;
			}
			createAndStore3Way(system, xmirror, recordsHandler, searchEngine, time, gid);
		}
	}

	/**
	 * Follows the same flow as handleXMirrorAdd, but goes through MirrorManager.handleDummyLrs and
	 * passes isDomainChange on to the change event.
	 */
	public static void handleXMirrorChanged(SystemState system, boolean isDomainChange, 
			Map<String, String> xmirror,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time, String id) throws DbException{
		
		threeWaySystems.add(system.getMachineId());
		
		MirrorManager.handleDummyLrs(system, isDomainChange, null, xmirror, recordsHandler,
				searchEngine, time, true);
		// addFields copies the xmirror's "id" into the slot's xmirror_id, so the caller's id has
		// to be set before merging.
		xmirror.put("id", id);
		
		String gid = xmirror.get("xmirror_global_id");
		
		if (log.isDebugEnabled())
			log.debug("going to get lock for:" + gid);
		
		synchronized (SynchronizedLock.getLock(gid)) {
						
			Map<String, String> threeWay = recordsHandler.getElement(
					"CROSS_SYSTEM",
					DbObjectTypeEnum.THREE_WAY_MIRROR.getDBName(),
					"CROSS_SYSTEM", gid);

			// When no record is stored for the gid, a change creates it exactly as an add would.
			if (threeWay != null) {
				update3WayByXMirror(gid, isDomainChange, xmirror, threeWay, system,
						recordsHandler, searchEngine, time);
			} else {
				if (log.isDebugEnabled())
					log.debug("create 3way as result of new xmirror added:"
							+ gid);
				createAndStore3Way(system, xmirror, recordsHandler, searchEngine, time, gid);		
			}
		}

	}

	/**
	 * Strips the reporting system's slot. If another slot still names a system, the record is
	 * recomputed and stored as changed; otherwise it is deleted.
	 */
	public static void handleXMirrorRemoved(SystemState system, Map<String, String> xmirror, DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine searchEngine, long time)
			throws DbException {
		
		MirrorManager.removeDummyLrsIfNeeded(system, null, xmirror,
				recordsHandler, searchEngine, time, true);
		
		String gid = xmirror.get("xmirror_global_id");
		if (log.isDebugEnabled())
			log.debug("going to get lock for:" + gid);
		
		synchronized (SynchronizedLock.getLock(gid)) {
			
			Map<String, String> threeWay = recordsHandler.getElement(
					"CROSS_SYSTEM",
					DbObjectTypeEnum.THREE_WAY_MIRROR.getDBName(),
					"CROSS_SYSTEM", gid);

			// No stored record for this gid: the removal is treated as already done, for example
			// by removeSystemInfo.
			if (threeWay == null) {
				if (log.isDebugEnabled()) {
					log.debug("3Way object was already removed. " + gid);
				}
				return;
			} else {
                 removeInfoBySystem(threeWay, system.getMachineId());
                 // isThreeWayEmpty only looks at slot systemId keys, so leftover top-level keys
                 // such as Active do not keep the record alive.
                 if (!isThreeWayEmpty(threeWay))
                 {
                	 calculateThreeWayStatusAttributes(system, recordsHandler,
         					threeWay);
                     updateThreeWay(system, false, recordsHandler, searchEngine, time, gid, threeWay);
                 }
                 else
                 {
                	 remove3way(system, recordsHandler, searchEngine, time, gid, threeWay);
                 }
			}
		}
	}
	
	
	/**
	 * Deletes every key of the slot whose xmirror_id equals the given id. The record is neither
	 * recomputed nor stored here.
	 */
	public static void removeInfoByXMirror(Map<String, String> threeWay, String xmirrorId)
	{
		String prefix = getPrefixByAttributeName(SYS_ATT_XMIRROR_ID, xmirrorId, threeWay);
		if (prefix == null)
		{
			if (log.isDebugEnabled())
				log.debug("no record with xmirror:" + xmirrorId + ":" + threeWay);
			
			return;
		}
		
		removeInfoByPrefix(threeWay, prefix);
	}
	
	/**
	 * A remote mirror change only affects the status of its xmirror's three-way record. The
	 * xmirror is looked up on the same system, its gid taken, and the record recomputed and stored
	 * as changed; slot contents stay untouched.
	 */
	public static void mirrorChanged(SystemState system, boolean isDomainChange,
			Map<String, String> mirror,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time) 
		throws DbException {
		
				// Mirrors with no xmirror uid, or with "-1", belong to plain two-way mirroring and
				// are ignored.
				if (is2Way(mirror)) {
			return;
		}

		String objectId = mirror.get("xmirror_uid");
		if (objectId != null) {
			Map<String, String> xmirror = recordsHandler.getElement(
					system.getMachineId(),
					DbObjectTypeEnum.XMIRROR.getDBName(),
					system.getMachineId(), objectId);

			if (xmirror == null) {
				log.warn("XMirror stil not exists for id = " + objectId);
				return;
			}
			String gId = xmirror.get("xmirror_global_id");
			if (log.isDebugEnabled())
				log.debug("going to get lock for:" + gId);
			
			synchronized (SynchronizedLock.getLock(gId)) {
				if (gId != null) {
					Map<String, String> threeWay = recordsHandler.getElement(
							"CROSS_SYSTEM",
							DbObjectTypeEnum.THREE_WAY_MIRROR.getDBName(),
							"CROSS_SYSTEM", gId);
					
					// If nothing is stored for the gid, this call and updateThreeWay both log and
					// return on the null map.
					calculateThreeWayStatusAttributes(system, recordsHandler,
								threeWay);
		
					updateThreeWay(system, isDomainChange, recordsHandler, searchEngine, time, gId, threeWay);
				} else {
					log.error("GID not exists for xmirror:" + xmirror);
				}
			}
		} else {
			log.error("XMirror not found for :" + mirror);
		}
	}

	/**
	 * Strips a deleted system's slot from every stored three-way record, then updates or deletes
	 * each record as handleXMirrorRemoved does, using the context captured by init and time 0.
	 */
	public static void removeSystemInfo(String systemID) {
		
		if (log.isDebugEnabled())
			log.debug("System deleted: " + systemID);
		
		// Systems never seen by the xmirror handlers cannot hold a slot, so the database scan is
		// skipped for them.
		if (!threeWaySystems.contains(systemID))
		{
			if (log.isDebugEnabled())
				log.debug("System not in cache " + systemID);
			return;
		}
		
		// allSystemsState is only set by init, so nothing happens before a record has been created
		// in this process.
		if (allSystemsState == null)
			return;
		
		try {
			Map<String, Map<String, String>> threeWayMirrorings = recordsHandler
					.getElements("CROSS_SYSTEM", DbObjectTypeEnum.THREE_WAY_MIRROR
							.getDBName());

			if (threeWayMirrorings == null) {
				return;
			}

			for (Map<String, String> threeWay : threeWayMirrorings.values()) {
				// remove all attributes related to that system; drop the object when no system is left

				String systemAttributesPrefix = getSystemAttributesPrefix(threeWay, systemID);
				// Only records that hold a slot for this system are locked and rewritten.
				if (systemAttributesPrefix != null)
				{
					String gid = threeWay.get("id");					
					if (log.isDebugEnabled()) {
						log.debug("Going to remove system attributes from  3-way mirroring object (system: " + systemID + ", globalID: " + gid
								+ ").");
					}
					
					synchronized (SynchronizedLock.getLock(gid)) {
						
					    removeInfoBySystem(threeWay, systemID);
					    if (!isThreeWayEmpty(threeWay))
					    {
					    	calculateThreeWayStatusAttributes(allSystemsState, recordsHandler,
								threeWay);						
					    	updateThreeWay(allSystemsState, false, recordsHandler, searchEngine, 0L, gid, threeWay);
					    }
					    else
					    {
					    	remove3way(allSystemsState, recordsHandler, searchEngine, 0L, gid, threeWay);
					    }
					}
				}
			}

		} catch (DbException e) {
			// On a fetch failure this is only logged, and no record is changed.
			log.error("Failed to fetch "
					+ DbObjectTypeEnum.THREE_WAY_MIRROR
					+ " from db.", e);
			e.printStackTrace();
		}

	} 
	
	/**
	 * Deletes every key of the slot whose systemId matches; when the system has no slot it only
	 * logs.
	 */
	public static void removeInfoBySystem(Map<String, String> threeWay, String systemId)
	{
		String prefix = getPrefixByAttributeName(ThreeWayMirroringManager.SYS_ATT_SYSTEM_ID, systemId, threeWay);
		if (prefix == null)
		{
			if (log.isDebugEnabled())
				log.debug("no record with system:" + systemId + ":" + threeWay);
			
			return;
		}
		
		removeInfoByPrefix(threeWay, prefix);
	}
	
	/**
	 * True only when the slot names both a volume and a system and the database access returns a
	 * volume for that pair. A missing id logs an error and gives false.
	 */
	public static boolean canAccessLocalVolume(String prefix, Map<String, String> threeWay, 
			AbstractObjectFetcher.IDBAccess dbAccess) throws Exception {
		
		String volumeId = threeWay.get(getKey(prefix, SYS_ATT_VOLUME_ID));
		if (volumeId == null)
		{
			log.error("no volumeId for:" + prefix + threeWay);
			return false;
		}
		
		String systemId = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
		if (systemId == null)
		{
			log.error("no systemId for:" + prefix + threeWay);
			return false;
		}
		
		return dbAccess.getObjectFromDB(systemId, DbObjectTypeEnum.VOLUME, volumeId) != null;
	}
	
	/**
	 * The argument is a slot prefix, not a machine id: "system_2" gives "system_2:systemId".
	 */
	public static String getSystemIdKeyForSystem(String system)
    {
    	return getKey(system, SYS_ATT_SYSTEM_ID);
    }
    
    /**
     * The argument is a slot prefix: "system_1" gives "system_1:local_volume_uid".
     */
    public static String getVolumeIdKeyForSystem(String system)
    {
    	return getKey(system, SYS_ATT_VOLUME_ID);
    }
    
    /**
     * After this, removeSystemInfo does nothing until a later createAndStore3Way captures a
     * context again through init.
     */
    public static void cleanUp() {
		if (log.isDebugEnabled())
			log.debug("clean-up");
    	recordsHandler = null;		
		searchEngine = null;
		allSystemsState = null;
	}
	
	/**
	 * Returns the first slot, in slot order, whose role equals the given role, or null.
	 */
	public static String getPrefixByRole(String role, Map<String, String> threeWay)
	{
		return getPrefixByAttributeName(SYS_ATT_ROLE, role, threeWay);		
	}
	
	/**
	 * A record counts as empty when no slot has a systemId key, even if top-level keys remain.
	 */
	public static boolean isThreeWayEmpty(Map<String, String> threeWay)
	{
        if (threeWay.isEmpty())
            return true;
		
		for (String system : SYSTEM_KEY_PREFIXES)
		{
			if (threeWay.containsKey(getKey(system, SYS_ATT_SYSTEM_ID)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Strips, in place, every slot whose system is outside the monitored set or whose local volume
	 * the given access cannot read. The record is not stored.
	 */
	public static void removeNonPrivilegedXMirrorings(AbstractObjectFetcher.IDBAccess dbAccess, Map<String, String> threeWay, Set<String> allGUIMonitoredSystems) throws Exception {

		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
			String systemId = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
			if (!allGUIMonitoredSystems.contains(systemId)) {
				removeInfoByPrefix(threeWay, prefix);
			} 
			else
			{
				if (!canAccessLocalVolume(prefix, threeWay, dbAccess)) {
					removeInfoByPrefix(threeWay, prefix);
				}
			}
		}
	}

	/**
	 * True as soon as any slot's system id is in the requested set; slots without a system id are
	 * skipped.
	 */
	public static boolean containsRequestSystemId(Set<String> requestSystemIDsSet, Map<String, String> threeWay) {
		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
			String systemId = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
			if (systemId != null && requestSystemIDsSet.contains(systemId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects the distinct system ids across the slots of a stored object, skipping empty slots.
	 */
	public static Set<String> getSystems(IDBObject threeWayMirror){
		Set<String> res = new HashSet<String>();
		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
			String systemID = threeWayMirror.getFieldValue(getKey(prefix, SYS_ATT_SYSTEM_ID));
			if (systemID != null)
			{
				res.add(systemID);
			}
		}
		
		return res;
	}
	
	/**
	 * Captures the handler, the search engine and an AllSystemState wrapper the first time all
	 * three are non-null; once recordsHandler is set, later calls return at the outer check
	 * without taking the class lock.
	 */
	private static void init(DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine searchEngine, SystemState system) {
		if (ThreeWayMirroringManager.recordsHandler == null) {
			synchronized (ThreeWayMirroringManager.class) {		
				if (recordsHandler != null && searchEngine != null
						&& system != null) {
					ThreeWayMirroringManager.recordsHandler = recordsHandler;
					ThreeWayMirroringManager.searchEngine = searchEngine;
					ThreeWayMirroringManager.allSystemsState = new AllSystemState(system);
				}
			}
		}
	}

	/**
	 * Builds a record holding only the reporting system's slot, which is always system_1 because
	 * the map starts empty. It then sets id to the gid, computes status and stores the record as a
	 * new element in the CROSS_SYSTEM row.
	 */
	protected static void createAndStore3Way(SystemState system,
			Map<String, String> xmirror,
			DBUtils.IRecordsHandler recordsHandler,
			ISearchEngine searchEngine, long time, String gid)
			throws DbException {
		init(recordsHandler, searchEngine, system);

		Map<String, String> threeWay = createThreeWay(xmirror, gid, system);

		threeWay.put("id", gid);
		calculateThreeWayStatusAttributes(system, recordsHandler,
				threeWay);
		
		AllSystemState alls = new AllSystemState(system);
		// The column name is derived from the CROSS_SYSTEM row and the gid, so each gid maps to
		// one column.
		threeWayActions.newElementAdded(threeWay, alls, DBUtils.getColumnName("CROSS_SYSTEM", gid), recordsHandler.createRowKey(
				"CROSS_SYSTEM"), 0L, recordsHandler, gid, searchEngine, time);

		if (log.isDebugEnabled()) {
			log.debug("3Way object created. gid = " + gid + threeWay);
		}
	}

	/**
	 * The merge has to come first, because status is computed from the slots and the stored map is
	 * the recomputed one.
	 */
	private static void update3WayByXMirror(String gid,
			boolean isDomainChange, Map<String, String> xmirror, Map<String, String> threeWay, 
			SystemState system, DBUtils.IRecordsHandler recordsHandler,	
			ISearchEngine searchEngine, long time) throws DbException {
		 addFields(xmirror, system, threeWay);		 
		 calculateThreeWayStatusAttributes(system, recordsHandler, threeWay);		 
		 updateThreeWay(system, isDomainChange, recordsHandler, searchEngine, time, gid, threeWay);
	}
	
	
	/**
	 * Reads every remote mirror of a system and returns the given attribute for those whose
	 * xmirror_uid equals xid, skipping mirrors that lack the attribute. When no mirror belongs to
	 * the xmirror, the list is empty.
	 */
	private static ArrayList<String> getMirrorsAttributesValues(String systemId,	
			DBUtils.IRecordsHandler recordsHandler, String xid, String attribute) throws DbException
	{
		Map<String, Map<String, String>> mirrors = recordsHandler.getElements(
				systemId, DbObjectTypeEnum.REMOTE_MIRROR.getDBName());				
		if (mirrors.isEmpty() && log.isDebugEnabled())
		{
			log.debug("No mirrors found " + systemId + "->" + xid + ":" + attribute);
		}
		ArrayList<String> res = getMirrorsState(mirrors,
				"xmirror_uid", xid, attribute);
		return res;
	}
	
	private static ArrayList<String> getMirrorsConnection(String systemId,	DBUtils.IRecordsHandler recordsHandler, String xid) throws DbException {
		return getMirrorsAttributesValues(systemId, recordsHandler, xid,
				"connected");		
	}
	
	private static ArrayList<String> getMirrorsErrors(String systemId,	DBUtils.IRecordsHandler recordsHandler, String xid) throws DbException {
		return getMirrorsAttributesValues(systemId, recordsHandler, xid,
				"mirror_error");		
	}
	
	
	
	/**
	 * Fills a fresh map through addFields; the gid is not used here, and the caller sets the id
	 * key afterwards.
	 */
	private static Map<String, String> createThreeWay(Map<String, String> xmirror, String gid, SystemState system) {		
		Map<String, String> threeWay = new HashMap<String, String>();		
		addFields(xmirror, system, threeWay);
		return threeWay;
	}
	
	
	
	/**
	 * Writes the system's slot: it finds or allocates the system's prefix, overwrites each slot
	 * attribute from the xmirror and the system config, then refreshes the record name. When other
	 * systems hold all three slots no prefix is found and the record is left as it was.
	 */
	protected static void addFields(Map<String, String> xmirror,
			SystemState system, Map<String, String> threeWay) {
		
		
		String prefix = getSystemPrefix(threeWay, system);	
		if (log.isDebugEnabled())
			log.debug("prefix:" + prefix  + "---" + system.getMachineId() + threeWay);
		
		if (prefix == null)
			return;
		
		threeWay.put(getKey(prefix, SYS_ATT_XMIRROR_NAME), xmirror.get(SYS_ATT_XMIRROR_NAME));
		threeWay.put(getKey(prefix, SYS_ATT_ROLE), xmirror.get(SYS_ATT_ROLE));
		threeWay.put(getKey(prefix, SYS_ATT_SYSTEM_NAME), system.getSysConfig().getMachineName());
		
		threeWay.put(getKey(prefix, SYS_ATT_SYSTEM_SERIAL), system.getSysConfig().getMachineSerial());
		
		threeWay.put(getKey(prefix, SYS_ATT_STATE), xmirror.get(SYS_ATT_STATE));
		threeWay.put(getKey(prefix, SYS_ATT_VOLUME_NAME), xmirror.get(SYS_ATT_VOLUME_NAME));
		threeWay.put(getKey(prefix, SYS_ATT_VOLUME_ID), xmirror.get(SYS_ATT_VOLUME_ID));
		threeWay.put(getKey(prefix, SYS_ATT_CREATOR), xmirror.get(SYS_ATT_CREATOR));
		threeWay.put(getKey(prefix, SYS_ATT_SYSTEM_ID), system.getSysConfig().getMachineId());

		threeWay.put(getKey(prefix, SYS_ATT_STAND_BY_DEFINED), xmirror.get(SYS_ATT_STAND_BY_DEFINED));
		threeWay.put(getKey(prefix, SYS_ATT_STAND_BY_STATE), xmirror.get(SYS_ATT_STAND_BY_STATE));
		
		threeWay.put(getKey(prefix, SYS_ATT_XMIRROR_ID), xmirror.get("id"));

		threeWay.put(getKey(prefix, SYS_ATT_NUM_OF_MIRRORS), xmirror.get(SYS_ATT_NUM_OF_MIRRORS));
		threeWay.put(getKey(prefix, SYS_ATT_IS_STANDALONE), xmirror.get(SYS_ATT_IS_STANDALONE));
		threeWay.put(getKey(prefix, SYS_ATT_MASTER_TARGET_NAME), xmirror.get(SYS_ATT_MASTER_TARGET_NAME));
		threeWay.put(getKey(prefix, SYS_ATT_SMASTER_TARGET_NAME), xmirror.get(SYS_ATT_SMASTER_TARGET_NAME));
		threeWay.put(getKey(prefix, SYS_ATT_SLAVE_TARGET_NAME), xmirror.get(SYS_ATT_SLAVE_TARGET_NAME));
		
		handleThreeWayName(threeWay);
	}
	
	/**
	 * The name comes from the first slot with a non-null xmirror name in Master, SMaster, Slave
	 * order. With only an SMaster and a Slave it is the SMaster's; with no match it becomes the
	 * empty string.
	 */
	private static void handleThreeWayName(Map<String, String> threeWay)
	{
		String threeWayName = "";
		for (String role : roles)
		{
		    String att = getAttributeByRole(role, SYS_ATT_XMIRROR_NAME, threeWay);
		    if (att != null)
		    {
		    	threeWayName = att;
		    	break;
		    }
		}
		
		threeWay.put("name", threeWayName);		
	}
	
	
	/**
	 * Wraps the record in an ELEMENT_CHANGED change object with index 0 and lets
	 * SimpleObjectActions store it under the gid's column; a null record only logs a warning.
	 */
	protected static void updateThreeWay(SystemState system,
			boolean isDomainChange,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time, String gid, Map<String, String> threeWay) throws DbException {		
		if (threeWay == null)
		{
			log.warn("3way is null. gid = " + gid);
			return;
		}
		
		AllSystemState alls = new AllSystemState(system);
		ChangeObject threeWayChange = new ChangeObject(0L, DBUtils.ChangeObjectTypeEnum.ELEMENT_CHANGED.toString(), 
				DbObjectTypeEnum.THREE_WAY_MIRROR.getChangeContext(), gid, threeWay, isDomainChange);		
		threeWayActions.objectChanged(threeWayChange, alls, 
				DBUtils.getColumnName("CROSS_SYSTEM", threeWayChange.getObjectID()), 
				recordsHandler.createRowKey("CROSS_SYSTEM"), threeWayChange.getChangeIndex(), recordsHandler, searchEngine, time);				
		if (log.isDebugEnabled()) {
			log.debug("3Way object changed. gid = " + gid + threeWay);
		}
	}
	
	
	/**
	 * Sends an ELEMENT_REMOVED change for the gid, never marked as a domain change; a null record
	 * only logs a warning.
	 */
	protected static void remove3way(SystemState system,
			DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time, String gid,
			Map<String, String> threeWay) throws DbException {		
		 if (log.isDebugEnabled()) {
				log.debug("Removing 3Way mirroring object: gid = " + gid + threeWay);
			}
		
		if (threeWay == null)
		{
			log.warn("3way is null. gid = " + gid);
			return;
		}
		
	
		AllSystemState alls = new AllSystemState(system);		
		
		ChangeObject threeWayChange = new ChangeObject(0L, DBUtils.ChangeObjectTypeEnum.ELEMENT_REMOVED.toString(), 
				DbObjectTypeEnum.THREE_WAY_MIRROR.getChangeContext(), gid, threeWay, false);		
		threeWayActions.objectRemoved(threeWayChange, alls, 
				DBUtils.getColumnName("CROSS_SYSTEM", threeWayChange.getObjectID()), 
				recordsHandler.createRowKey("CROSS_SYSTEM"), recordsHandler, gid, searchEngine, time);
		
		if (log.isDebugEnabled()) {
			log.debug("3Way object is removed: gid = " + gid + threeWay);
		}
	}

	/**
	 * Removes every key starting with the prefix, so "system_2" drops all "system_2:..." keys;
	 * removing through the iterator is what lets the map shrink during the loop.
	 */
	private static void removeInfoByPrefix(Map<String, String> threeWay, String prefix) {

		Iterator<Map.Entry<String, String>> iter = threeWay.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			if (entry.getKey().startsWith(prefix)) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Filters the elements on keyIn equal to valueIn and collects their non-null property values,
	 * in the map's iteration order.
	 */
	private static ArrayList<String> getMirrorsState(Map<String, Map<String, String>> elements, String keyIn, String valueIn, String property) {

		ArrayList<String> results = new ArrayList<String>();
		for (Map<String, String> map : elements.values()) {
			String value = map.get(keyIn);
			if (value != null && value.equals(valueIn)) {
				String prop = map.get(property);
				if (prop != null) {
					results.add(prop);
				}
			}
		}

		return results;
	}

	/**
	 * A null or "-1" xmirror_uid marks a mirror that is part of no xmirror.
	 */
	private static boolean is2Way(Map<String, String> mirror) {
		String xid = mirror.get("xmirror_uid");	
		return  xid == null || xid.equals(NO_XMIRROR_FLAG); 
	}
	
	/**
	 * A null system id yields null at once; any other id goes to the slot search by systemId.
	 */
	private static String getSystemAttributesPrefix(Map<String, String> threeWay, String systemID) {
		if (systemID == null)
		{
			return null;
		}
		return getPrefixBySystem(systemID, threeWay);
	}

	/**
	 * Recomputes the top-level status keys from the slots: child errors and Active first, then the
	 * role-conflict check. On a conflict, sync_state keeps its previous value and only the sort
	 * value is refreshed. Otherwise sync state comes from the Master, else the SMaster's own
	 * state, else the Slave's, else Unknown.
	 */
	private static void calculateThreeWayStatusAttributes(SystemState system,
			DBUtils.IRecordsHandler recordsHandler,
			Map<String, String> threeWay) throws DbException {
		
		if (threeWay == null)
		{
			if (log.isDebugEnabled())
				log.debug("three way = null" + system);
			
			return;
		}
		
		String errors = getErrors(threeWay, recordsHandler);		
		threeWay.put  (ATT_CHILDREN_ERRORS, errors);
				
		String active = getThreeWayActiveState(threeWay, recordsHandler);
		threeWay.put(ATT_ACTIVE, active);
		
		boolean isSplitBrain = checkAndHandleRoleConflict(threeWay);
		if (isSplitBrain) {
			setValueForSortByStatus(threeWay);
			return;
		}
				
		String syncState = UNKNOWN;
		String prefix = getPrefixByRole(ROLE_MASTER, threeWay);
		if (prefix != null) {
			syncState = getSyncState(ROLE_MASTER, threeWay, recordsHandler);
		} else {
			prefix = getPrefixByRole(ROLE_SMASTER, threeWay);
			if (prefix != null) {
				syncState = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_STATE));
			} else {
				prefix = getPrefixByAttributeName(SYS_ATT_ROLE, ROLE_SLAVE, threeWay);
				if (prefix != null) {
					syncState = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_STATE));
				}
			}
		}
		
		// With no Master slot, getThreeWayActiveState keeps yes, so an SMaster reporting Inactive
		// gives sync_state Compromised. An inactive Master cannot reach this, because its Active
		// is already no.
		if (YES.equals(active) && inactiveStates.contains(syncState)) {
			syncState = STATE_VALUE_COMPROMISED;
		}
		
		threeWay.put(ATT_SYNC_STATE, syncState);
		// Runs after every status key is set, since the sort value is derived from the whole
		// record.
		setValueForSortByStatus(threeWay);
		
		if (log.isDebugEnabled())
			log.debug("set attributes(active,connected,errors,sync_state for :" + threeWay);
		
	}

	/**
	 * The sort value is computed by the shared sort attribute from the record and stored under its
	 * own key.
	 */
	private static void setValueForSortByStatus(Map<String, String> threeWayMirror) {
		String sortValue = MirrorAndThreeWayMirrorStatusImageSortAttr.instance().getSortValueFor3WayMirroring(threeWayMirror);
		threeWayMirror.put("msms_mirroring_status_sort_value", sortValue);
	}
	
	/**
	 * Counts roles across slots: two or three Masters, or exactly two SMasters, is a conflict.
	 * Roles Master, Master, Slave give ROLE_CONFLICT "Master:2" and Errors
	 * "Role_Conflict_2_Masters"; Master, SMaster, Slave clear ROLE_CONFLICT and set Errors to
	 * No_Error. With no roles at all, both keys are left untouched and false is returned.
	 */
	private static boolean checkAndHandleRoleConflict(Map<String, String> threeWay) {
		int num = 0;
		String roleConflictAttrValue = null;
		String errorAttrRoleConflictValue = null;
		ArrayList<String> set = new ArrayList<String>();
		for (String prefix : SYSTEM_KEY_PREFIXES) {
			String role = getThreeWayAttribute(threeWay,
					getKey(prefix, SYS_ATT_ROLE));
			if (role != null)
				set.add(role);
		}

		if (set.isEmpty())
			return false;

		if (log.isDebugEnabled())
			log.debug("roles:" + set);

		num = Collections.frequency(set, ROLE_MASTER);
		if (num > 1) {
			switch (num) {
			case 2:
				roleConflictAttrValue = ROLE_MASTER + ":2";
				errorAttrRoleConflictValue = "Role_Conflict_2_Masters";
				break;
			case 3:
				roleConflictAttrValue = ROLE_MASTER + ":3";
				errorAttrRoleConflictValue = "Role_Conflict_3_Masters";
				break;
			default:
				log.error("count for master = " + num);
			}
		} else {
			// SMasters are counted only when at most one Master exists, so a Master conflict takes
			// precedence.
			num = Collections.frequency(set, ROLE_SMASTER);
			if (num == 2) {
				roleConflictAttrValue = ROLE_SMASTER + ":2";
				errorAttrRoleConflictValue = "Role_Conflict_2_SMasters";
			} else if (num > 2)
				log.error("count for smaster = " + num);

		}

		String currentError = threeWay.get(ATT_ERRORS);

		if (roleConflictAttrValue == null) {
			threeWay.remove(ROLE_CONFLICT);
			threeWay.put(ATT_ERRORS, MIRROR_ERROR_VALUE_NO_ERROR);
		} else {
			threeWay.put(ROLE_CONFLICT, roleConflictAttrValue);
			threeWay.put(ATT_ERRORS, errorAttrRoleConflictValue);
		}

		return (roleConflictAttrValue != null);
	}

	/**
	 * True when the error is one of the three role-conflict values written by
	 * checkAndHandleRoleConflict.
	 */
	private static boolean isRoleConflict(String error) {
		return error != null && ROLE_CONFLICT_STATUSES.contains(error);
	}
	
	/**
	 * An inactive slot state gives no at once. Otherwise the active flags of the xmirror's mirrors
	 * on that system decide: with exactly two mirrors, one yes gives Partial and two give yes; no
	 * yes, or any mirror count other than two, gives no.
	 */
	private static String getActiveState(String prefix, Map<String, String> threeWay, String systemId, String xid, DBUtils.IRecordsHandler recordsHandler) throws DbException {
		String state = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_STATE));
		
		boolean notActive = inactiveStates.contains(state);
		if (notActive)
			return NO;
		
		ArrayList<String> states = getMirrorsAttributesValues(systemId,
				recordsHandler, xid, "active");
		
		if (states.size() == 2) {
			int numberOfACtive = Collections.frequency(states, YES);
			switch (numberOfACtive) {
			case 1:
				return PARTIAL;
			case 2:
				return YES;
			default:
				return NO;	
			}						
		}
		
		return NO;
	}
	
	/**
	 * Reads attNameToGet from the first slot whose attName equals attValue; role Master with
	 * systemId gives the Master slot's system id. Returns null when no slot matches.
	 */
	private static String getAttribute(String attName, String attValue, String attNameToGet,
			Map<String, String> threeWay) {
		String prefix = getPrefixByAttributeName(attName, attValue, threeWay);
		if (prefix == null)
			return null;
		
		String key = getKey(prefix, attNameToGet);
		return getThreeWayAttribute(threeWay, key);		
	}
	
	private static String getAttributeByRole(String role, String attNameToGet,
			Map<String, String> threeWay) {
		return getAttribute(SYS_ATT_ROLE, role, attNameToGet, threeWay);		
	}
	
	/**
	 * Starts from the Master slot's state, mapping Init to Initializing. Operational becomes
	 * Unlinked Standby when an SMaster with num_of_mirrors 2 has is_standby_mirror_defined "no".
	 * If still Operational, it becomes Synchronized when the Master system's mirrors for this
	 * xmirror report both Synchronized and RPO OK among their sync states.
	 */
	private static String getSyncState(String role,
			Map<String, String> threeWay, DBUtils.IRecordsHandler recordsHandler) {
		
		String syncState = getAttributeByRole(ROLE_MASTER, SYS_ATT_STATE, threeWay);
		String guiSyncState = mapOfStates.get(syncState);
		if (guiSyncState != null) syncState = guiSyncState;
		
		if (syncState.equals(STATE_VALUE_OPERATIONAL)) {		
			if (isRoleExists(ROLE_SMASTER, threeWay)) {
				String prefix = getPrefixByRole(ROLE_SMASTER, threeWay);
				String numOfMirrors = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_NUM_OF_MIRRORS));
				// num_of_mirrors must be a decimal integer; otherwise Integer.parseInt throws
				// NumberFormatException, which reaches the caller.
				int num = Integer.parseInt(numOfMirrors);
				if (num == 2) {
					String standByDefined = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_STAND_BY_DEFINED));
					syncState = NO.equals(standByDefined) ? STATE_VALUE_UNLINKED_STANDBY: syncState;
				}
			}
	
			
			if (syncState.equals(STATE_VALUE_OPERATIONAL)) {		
				// get the master's mirrors and check their sync states
				String prefix = getPrefixByRole(ROLE_MASTER, threeWay);			
				String xidMaster = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_XMIRROR_ID));
				String masterSystemId = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
				ArrayList<String> states = null;
				try {
					states = getMirrorsAttributesValues(masterSystemId,
						recordsHandler, xidMaster, "sync_state");				
					// The states [Synchronized, RPO OK] give Synchronized, while [Synchronized,
					// Synchronized] stays Operational.
					if (!(states.isEmpty()) && states.containsAll(Arrays.asList(STATE_VALUE_SYNCHRONIZED, STATE_VALUE_RPO_OK))) {
						syncState = STATE_VALUE_SYNCHRONIZED;
					}
				} catch (DbException e) {			
					log.error("Failed to get mirroring attributes from database.", e);
				}
			}
		}
					
		return syncState;
	}
	
	private static boolean isRoleExists(String role, Map<String, String> threeWay) {
		return getPrefixByAttributeName(SYS_ATT_ROLE, role, threeWay) != null;		
	}
	
	/**
	 * Reads a raw map; the overload below reads a consolidated object using the same key format.
	 */
	private static String getThreeWayAttribute(Map<String, String> threeWay, String key)
	{
		return threeWay.get(key);
	}
	
	private static String getThreeWayAttribute(ConsolidatedObject threeWay, String key)
	{
		return threeWay.getFieldValue(key);
	}
		
	/**
	 * Walks the roles in order. For the first slot whose system has mirror errors other than
	 * No_Error it returns one of them; because they are gathered in a HashSet, the pick among
	 * several errors follows no defined order. Returns No_Error when nothing is found.
	 */
	private static String getErrors(Map<String, String> threeWay,
			DBUtils.IRecordsHandler recordsHandler) throws DbException {
		
		HashSet<String> threeWayErrors = new HashSet<String> ();
		String errorsCollected = MIRROR_ERROR_VALUE_NO_ERROR;

		for (String role : roles) {
			String systemId = getAttributeByRole(role, SYS_ATT_SYSTEM_ID, threeWay);
			if (systemId == null) {
				continue;
			}

			String xid = getAttributeByRole(role, SYS_ATT_XMIRROR_ID, threeWay);
			ArrayList<String> errors = getMirrorsErrors(systemId, recordsHandler, xid);
			
			if (errors == null || errors.isEmpty())
				continue;
			
			threeWayErrors.addAll(errors);						
			// No_Error entries are dropped so only real errors can end the search.
			threeWayErrors.removeAll(Collections.singleton(MIRROR_ERROR_VALUE_NO_ERROR));
			
			if (!threeWayErrors.isEmpty()) {
				// get the first error
				errorsCollected = threeWayErrors.iterator().next();
				return errorsCollected;
			}		

		}	
		
		return errorsCollected;
	}
	
	
	/**
	 * Needs exactly two mirrors for the xmirror, otherwise gives no. With [yes, no] the answer is
	 * yes when checkBoth is false and no when it is true.
	 */
	private static String getConnected(DBUtils.IRecordsHandler recordsHandler,
			String systemId, String xid, boolean checkBoth)
			throws DbException {
	
		ArrayList<String> mirrorsConnection = getMirrorsConnection(systemId, recordsHandler, xid);
		
		boolean connected = false;		
		if (mirrorsConnection.size() == 2) {
			boolean firstMirrorConnected = YES.equals(mirrorsConnection.get(0));
			boolean secondMirrowConnected = YES.equals(mirrorsConnection.get(1));	
			connected = checkBoth ? firstMirrorConnected && secondMirrowConnected : firstMirrorConnected || secondMirrowConnected;
		}
		
		return connected ? YES : NO;
	}
	
	/**
	 * Finds the slot whose systemId equals the given machine id, or null.
	 */
	private static String getPrefixBySystem(String system, Map<String, String> threeWay)
	{
		return getPrefixByAttributeName(SYS_ATT_SYSTEM_ID, system, threeWay);
	}


    /**
     * Builds a slot key such as "system_3:name"; every slot read and write in this class goes
     * through it.
     */
    public static String getKey(String prefix, String subKey) 
	{		
		return prefix + KEY_SEPARATOR + subKey;
	}
    
    /**
     * Returns the first slot, in slot order, whose attribute equals value, or null. The value must
     * be non-null because equals is called on it.
     */
    private static String getPrefixByAttributeName(String name, String value, Map<String, String> threeWay)
    {
    	for (String prefix : SYSTEM_KEY_PREFIXES)
    	{
    		String curValue = threeWay.get(getKey(prefix, name));
    		if (value.equals(curValue))
    			return prefix;    	   
    	}	
    	
    	return null;
    }
    
    /**
     * An empty record gives system_1, and a system that already has a slot keeps it. Otherwise the
     * first unused index is chosen: with keys from slots 1 and 3 present, a new system gets
     * system_2. When all three are taken, an error is logged and null returned.
     */
    private static String getSystemPrefix(Map<String, String> threeWay, SystemState system)
    {
    	if (isThreeWayEmpty(threeWay))
    		return SYSTEM_KEY_PREFIXES[0];
    	
    	for (String prefix : SYSTEM_KEY_PREFIXES)
    	{
    		String sysId = threeWay.get(getKey(prefix, SYS_ATT_SYSTEM_ID));
    		if (system.getMachineId().equals(sysId)) 
    		{
    			return prefix;
    		}    	   
    	}
    		
    	//search for free prefix
    	Set<String> currentIndices = new HashSet<String>();
    	
    	// get currents existing indices
    	
    	for (String key : threeWay.keySet())
    	{
    		// Top-level keys lack the prefix and are skipped; the pattern also requires the colon
    		// after the digit.
    		if (key.startsWith(PREFIX))
    		{
    			Matcher m = prefixPattern.matcher(key);
    			if (m.find()) {
    				currentIndices.add(m.group(1));
    			}    			
    		}    		
    	}  
    	
    	// find free index
    	ArrayList<String> setOfPossibleIndices = new ArrayList<String>(Arrays.asList(SYSTEM_KEY_PREFIX_INDICES));
    	setOfPossibleIndices.removeAll(currentIndices);
    	
    	if (setOfPossibleIndices.size() > 0)
    	{
    		String freeIndex = setOfPossibleIndices.get(0);
    		return PREFIX + freeIndex;
    	}
    	else
    	{
    		log.error("not found sysId for " + system + " in: " + threeWay);
    		return null;
    	}
    	
    }
    
	/**
	 * Maps each gid to a shared lock object. The hex string is parsed into a BigInteger, and the
	 * map returns an equal BigInteger that is still held, so separate String instances of one gid
	 * synchronize on the same object.
	 */
	private static class SynchronizedLock {
		/**
		 * Each value is a weak reference to its own key, so no entry pins itself. Once no caller
		 * holds a lock object, the collector may drop the entry, and the next call installs a
		 * fresh one.
		 */
		private static final WeakHashMap<Object, Object> map = new WeakHashMap<Object, Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public final Object get(Object key) {
				Object ref = super.get(key);
		        // With no entry, or a cleared referent, the key just passed in becomes the shared
		        // lock.
		        Object lock = ref == null ? null : ((WeakReference<Object>) ref).get();
		        if (lock == null) {
		            lock = key;
		            put(lock,  new WeakReference<Object>(lock));
		        }
		        return lock;
			}
		};

		/**
		 * Static synchronized, so lookups and insertions into the WeakHashMap, which is not
		 * thread-safe, happen one at a time.
		 */
		public static synchronized Object getLock(String key) {
			Object obj = map.get(new BigInteger(key, 16));
			if (log.isDebugEnabled())
				log.debug(key + " locked on: " + obj +  " map size = " + map.size()); 
			return obj;
		}
	}

	/**
	 * Returns one (volume name, system id) pair per slot that has a role, in slot order.
	 */
	public static List<Pair<String, String>> getVolumeNameAndSystemIDs(ConsolidatedObject threeWay) {
		List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
		    String role = getThreeWayAttribute(threeWay, getKey(prefix, ThreeWayMirroringManager.SYS_ATT_ROLE));
		    if (role != null){
			    String volumeName = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_VOLUME_NAME));
			    String systemID = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
			    Pair<String, String> volumeAndSystem = new Pair<String, String>(volumeName, systemID);
				res.add(volumeAndSystem);
		    }
		}
		
		return res;
	}
	
	/**
	 * Groups the same pairs by role; in a role conflict, two or three pairs share the Master
	 * entry.
	 */
	public static Map<String, List<Pair<String, String>>> getVolumeNameAndSystemIDsByRole(ConsolidatedObject threeWay) {
		Map<String,  List<Pair<String, String>>> res = new HashMap<String, List<Pair<String,String>>>();
		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
		    String role = getThreeWayAttribute(threeWay, getKey(prefix, ThreeWayMirroringManager.SYS_ATT_ROLE));
		    if (role != null){
			    String volumeName = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_VOLUME_NAME));
			    String systemID = getThreeWayAttribute(threeWay, getKey(prefix, SYS_ATT_SYSTEM_ID));
			    Pair<String, String> volumeAndSystem = new Pair<String, String>(volumeName, systemID);
			    List<Pair<String, String>> roleObjects = res.get(role);
			    if (roleObjects == null) {
			    	roleObjects = new ArrayList<Pair<String,String>>();
			    	res.put(role, roleObjects);
			    }
			    
				roleObjects.add(volumeAndSystem);
		    }
		}
		
		return res;
	}
	
	/**
	 * Starts from yes and folds in getActiveState for each Master slot: any no wins, and Partial
	 * downgrades yes. A record without a Master, such as SMaster and Slave only, stays yes.
	 */
	public static String getThreeWayActiveState(Map<String, String> threeWay, DBUtils.IRecordsHandler recordsHandler) throws DbException {
		String res = YES;
		for (String prefix : SYSTEM_KEY_PREFIXES)
		{
		    String role = getThreeWayAttribute(threeWay, getKey(prefix, ThreeWayMirroringManager.SYS_ATT_ROLE));
		    if (ROLE_MASTER.equals(role)){
		    	String systemId = getThreeWayAttribute(threeWay, getKey(prefix, ThreeWayMirroringManager.SYS_ATT_SYSTEM_ID));
				String xid = getThreeWayAttribute(threeWay, getKey(prefix, ThreeWayMirroringManager.SYS_ATT_XMIRROR_ID));				
				String xMirrorActive = getActiveState(prefix, threeWay, systemId, xid, recordsHandler);
				if (xMirrorActive != null)
				{
					if (NO.equals(xMirrorActive)) {
						res = NO;
					}				
					else if (PARTIAL.equals(xMirrorActive) && YES.equals(res)){
						res = PARTIAL;
					}
				}
								
		    }
		}
		
				
		return res;
	}

}
