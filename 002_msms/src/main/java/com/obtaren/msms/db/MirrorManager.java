/*
 * Keeps synthetic "last-replicated" volume records in step with async mirrors, xmirrors and their
 * master volumes in the records store: a regular one per async mirror and a standby one per
 * xmirror. Each handler derives the dummy record's id from the master volume id, reads the record
 * through the records handler and asks lrsMustExist whether it should be present. It then creates,
 * updates or removes the record, mostly by appending a ChangeObject to the system's last changes
 * data and handing it to the one shared lrsActions instance. handleMasterVolumeChange runs the
 * regular pass before the standby pass.
 */
package com.obtaren.msms.db;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.Constants;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.actions.SimpleObjectActions;
import com.obtaren.msms.engine.ISearchEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class MirrorManager {
	private static final Logger log = Logger.getLogger(MirrorManager.class);

	/**
	 * Single VOLUME-typed action object shared by every handler here; all dummy record adds,
	 * changes and removals go through it.
	 */
	private static SimpleObjectActions	lrsActions	= new SimpleObjectActions(DbObjectTypeEnum.VOLUME);

	/**
	 * Sync states in which a master-role mirror without the explicit existence flag is judged to
	 * have no last-replicated snapshot; read only by lrsMustExist.
	 */
	private static HashSet<String>		NOT_LRS_STATES	= new HashSet<String>();
	static {
		NOT_LRS_STATES.add("Initializing");
		NOT_LRS_STATES.add("Change Tracking");
		// misspelled variant of "Change Tracking"
		NOT_LRS_STATES.add("Chnage Tracking");
	}

	/**
	 * True only for an internal snapshot whose name begins with one of the four prefixes, which
	 * cover the names this class gives its dummy records. For example a volume with master_id "5",
	 * internal "yes" and name "last-replicated-vol1" qualifies; the same volume with internal "no"
	 * does not.
	 */
	public static boolean isAsyncMirrorSnapshot(Map<String, String> volume) {
		if (!isSnapshot(volume)) {
			return false;
		}

		String snapshotName = volume.get("name");
		if (snapshotName == null) {
			return false;
		}

		if (!"yes".equals(volume.get("internal"))) {
			return false;
		}

		return (snapshotName.startsWith("last-replicated-") || snapshotName.startsWith("most-recent-") || snapshotName.startsWith("standby-last-replicated-") || snapshotName.startsWith("standby-most-recent-"));
	}

	/**
	 * Runs the regular dummy record pass first and the standby pass second over the same master
	 * volume.
	 */
	public static void handleMasterVolumeChange(SystemState system, boolean isDomainChange, Map<String, String> masterVolume, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time)
			throws DbException {
		handleMasterVolumeChange(system, isDomainChange, masterVolume, recordsHandler, searchEngine, time, false);
		handleMasterVolumeChange(system, isDomainChange, masterVolume, recordsHandler, searchEngine, time, true);
	}

	/**
	 * Handles only the regular dummy record (no xmirror, not standby), so a mirror whose sync_type
	 * is not async_interval is ignored.
	 */
	public static void handleMirrorAdd(SystemState system, Map<String, String> mirror, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time) throws DbException {
		addDummyLrsIfNeeded(system, mirror, null, recordsHandler, searchEngine, time, false);
	}

	/**
	 * Same regular-only scope as handleMirrorAdd, but any add or removal it decides on is also
	 * recorded as a ChangeObject.
	 */
	public static void handleMirrorChange(SystemState system, boolean isDomainChange, Map<String, String> mirror, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time)
			throws DbException {
		handleDummyLrs(system, isDomainChange, mirror, null, recordsHandler, searchEngine, time, false);
	}

	/**
	 * Regular-only scope as well; see removeDummyLrsIfNeeded for when the record is dropped.
	 */
	public static void handleMirrorRemove(SystemState system, Map<String, String> mirror, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time) throws DbException {
		removeDummyLrsIfNeeded(system, mirror, null, recordsHandler, searchEngine, time, false);
	}

	/*
	 * 	MUST BE CALLED WITHIN NON-DOMAIN-CHANGE FLOW FIRST
	 */
	@SuppressWarnings("unchecked")
	private static void handleMasterVolumeChange(SystemState system, boolean isDomainChange, Map<String, String> masterVolume, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time,
			boolean isStandbyLRS) throws DbException {
		boolean updateNeeded = false;

		String dummyLRSId = getDummyLRSId(masterVolume.get("id"), isStandbyLRS);
		// Looked up by the derived id; a null result means no dummy record is stored yet.
		Map<String, String> dummyLRS = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), dummyLRSId);
		if (dummyLRS == null) {
			if (!isDomainChange) {
				return; // not domain change and dummy-LRS doesn't exist - changes not relevant
			}
			// Only reached on a domain change, where a missing dummy record may have to be created
			// here because its mirror was added under another domain.
			Map<String, String> mirror = getMirrorByMasterID(recordsHandler, masterVolume.get("id"));
			if (mirror == null && !isStandbyLRS) {
				return; // dummy-LRS doesn't exist. no async mirror is created on this volume - changes not relevant
			}
			// The xmirror lookup runs in both passes; a missing xmirror ends only the standby
			// pass, and a missing mirror only the regular one.
			Map<String, String> xmirror = getXMirrorByMasterID(recordsHandler, masterVolume.get("id"));
			if(xmirror==null && isStandbyLRS) {
				return;
			}
			
			// domain change and dummy-LRS doesn't exist. check now
			if (!lrsMustExist(mirror, xmirror, isStandbyLRS)) {
				return;
			}
			
			// must be created now - async-mirror was created in another (not yet updated) domain
			dummyLRS = createDummyLRS(mirror, masterVolume, system.getMachineId(), isStandbyLRS, recordsHandler);
			// Set because a freshly built record matches its master, so the comparisons below
			// would otherwise find nothing to write.
			updateNeeded = true;
		}

		if (log.isDebugEnabled()) {
			log.debug("master volume was changed");
		}

		// Collects only attributes that differ; each one is also written into dummyLRS so the
		// change object carries the full updated record.
		Map<String, String> attributesToUpdate = new HashMap<String, String>();

		// 1. pool - LRS has the same pool name
		String masterPoolName = masterVolume.get("pool_name");
		// Pool and name are always compared; domain_uid and managed below are compared only when
		// the master carries them.
		if (!masterPoolName.equals(dummyLRS.get("pool_name"))) {
			if (log.isDebugEnabled()) {
				log.debug("master volume POOL was changed");
			}
			attributesToUpdate.put("pool_name", masterPoolName);
			dummyLRS.put("pool_name", masterPoolName);
		}

		// 2. name - LRS name was updated accordingly to the new volume name
		String masterName = masterVolume.get("name");
		// Example: a master renamed to "vol2" gives "last-replicated-vol2", or
		// "standby-last-replicated-vol2" in the standby pass, which replaces the stored name if it
		// differs.
		String dummyLRSName = getDummyLRSName(masterName, isStandbyLRS);
		if (!dummyLRSName.equals(dummyLRS.get("name"))) {
			if (log.isDebugEnabled()) {
				log.debug("master volume NAME was changed");
			}
			attributesToUpdate.put("name", dummyLRSName);
			dummyLRS.put("name", dummyLRSName);
		}

		// 3. domain - LRS has the same domain
		String domainUid = masterVolume.get("domain_uid");
		if (domainUid != null && !domainUid.equals(dummyLRS.get("domain_uid"))) {
			if (log.isDebugEnabled()) {
				log.debug("master volume DOMAIN was changed");
			}
			attributesToUpdate.put("domain_uid", domainUid);
			dummyLRS.put("domain_uid", domainUid);
		}

		// 4. managed - LRS has the same managed value
		String isManaged = masterVolume.get("managed");
		if (isManaged != null && !isManaged.equals(dummyLRS.get("managed"))) {
			if (log.isDebugEnabled()) {
				log.debug("master volume attribute 'managed' was changed");
			}
			attributesToUpdate.put("managed", isManaged);
			dummyLRS.put("managed", isManaged);
		}

		// 5. CG - LRS is part of CG, created by CG's name
		String snapGroupName = isStandbyLRS ? "" : getDummyLRSSnapGroupName(masterVolume, system.getMachineId(), recordsHandler);
		// The standby record always gets an empty snap-group name; the regular one gets
		// "last-replicated-" plus the CG name only when that CG is mirrored.
		if (!snapGroupName.equals(dummyLRS.get("sg_name"))) {
			if (log.isDebugEnabled()) {
				log.debug("master volume CG was changed");
			}
			attributesToUpdate.put("sg_name", snapGroupName);
			dummyLRS.put("sg_name", snapGroupName);
		}

		// update if needed
		if ((attributesToUpdate.isEmpty() && !updateNeeded)) {
			return;
		}

		// The change takes the current change index from the system's last changes data and is
		// appended there before being handed on, so it travels with that batch.
		ChangeObject lrsChange = new ChangeObject(system.getLastChangesData().getChangeIndex(), DBUtils.ChangeObjectTypeEnum.ELEMENT_CHANGED.toString(), DbObjectTypeEnum.VOLUME.getChangeContext(), dummyLRSId,
				dummyLRS, isDomainChange);
		system.getLastChangesData().getChangeObjects().add(lrsChange);

		// Column name and row key are both built from the machine id, matching the lookup at the
		// top.
		lrsActions.objectChanged(lrsChange, system, DBUtils.getColumnName(system.getMachineId(), lrsChange.getObjectID()), recordsHandler.createRowKey(system.getMachineId()), lrsChange.getChangeIndex(),
				recordsHandler, searchEngine, time);
	}

	/*
	 * 	MUST BE CALLED WITHIN NON-DOMAIN-CHANGE FLOW FIRST
	 */
	@SuppressWarnings("unchecked")
	public static void handleDummyLrs(SystemState system, boolean isDomainChange, Map<String, String> mirror, Map<String, String> xmirror, DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time,
			boolean isStandbyLRS) throws DbException {
		
		// A non-standby call does nothing unless the mirror is async_interval; a standby call
		// skips this test and relies on the xmirror.
		if (!isStandbyLRS && !isAsyncMirror(mirror)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("async mirror was changed");
		}

		// The master id comes from the mirror when one is given, otherwise from the xmirror's
		// local_volume_uid.
		String masterId = getMirrorLocalVolumeId(mirror, xmirror);
		String dummyLRSId = getDummyLRSId(masterId, isStandbyLRS);
		Map<String, String> dummyLRS = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), dummyLRSId);
		// Four outcomes: required and present, or absent and not required, change nothing;
		// required but absent creates the record; present but not required removes it.
		if (lrsMustExist(mirror, xmirror, isStandbyLRS)) {
			if (dummyLRS != null) {
				// LRS exists and must exist
				if (log.isDebugEnabled()) {
					log.debug("dummy LRS exists");
				}
				return; // doesn't really matter if LRS changed
			} else {
				// The new record is built from the stored master volume, so nothing is added when
				// that volume is not stored.
				Map<String, String> masterVolume = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), masterId);
				if (masterVolume == null) {
					return; // can't handle (shouldn't happen);
				}

				// dummy LRS must be added
				dummyLRS = createDummyLRS(mirror, masterVolume, system.getMachineId(), isStandbyLRS, recordsHandler);
				// Unlike addDummyLrsIfNeeded, the addition is recorded as an ELEMENT_ADDED change
				// in the system's change batch.
				ChangeObject lrsChange = new ChangeObject(system.getLastChangesData().getChangeIndex(), DBUtils.ChangeObjectTypeEnum.ELEMENT_ADDED.toString(), DbObjectTypeEnum.VOLUME.getChangeContext(), dummyLRSId,
						dummyLRS, isDomainChange);
				system.getLastChangesData().getChangeObjects().add(lrsChange);

				lrsActions.objectChanged(lrsChange, system, DBUtils.getColumnName(system.getMachineId(), lrsChange.getObjectID()), recordsHandler.createRowKey(system.getMachineId()), lrsChange.getChangeIndex(),
						recordsHandler, searchEngine, time);
			}

		} else {
			if (dummyLRS == null) {
				// LRS doesn't exist and mustn't exists
				if (log.isDebugEnabled()) {
					log.debug("dummy LRS not exists");
				}
				return; // doesn't really matter if LRS changed
			} else {
				// dummy LRS must be removed
				ChangeObject lrsChange = new ChangeObject(system.getLastChangesData().getChangeIndex(), DBUtils.ChangeObjectTypeEnum.ELEMENT_REMOVED.toString(),
						DbObjectTypeEnum.VOLUME.getChangeContext(), dummyLRSId, dummyLRS, isDomainChange);
				// The removal change carries the stored record as its data.
				system.getLastChangesData().getChangeObjects().add(lrsChange);

				lrsActions.objectRemoved(lrsChange, system, DBUtils.getColumnName(system.getMachineId(), lrsChange.getObjectID()), recordsHandler.createRowKey(system.getMachineId()), recordsHandler, dummyLRSId,
						searchEngine, time);
			}
		}
	}

	/**
	 * Add-only variant: when the record is required and missing, it is built, given an explicit id
	 * field and passed to newElementAdded with change index 0, and no ChangeObject is appended to
	 * the system's changes.
	 */
	@SuppressWarnings("unchecked")
	public static void addDummyLrsIfNeeded(SystemState system, Map<String, String> mirror, Map<String, String> xmirror,DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine, long time,
			boolean isStandbyLRS) throws DbException {
		if (!isStandbyLRS && !isAsyncMirror(mirror)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("async mirror was created");
		}

		String masterId = getMirrorLocalVolumeId(mirror, xmirror);
		String dummyLRSId = getDummyLRSId(masterId, isStandbyLRS);
		Map<String, String> dummyLRS = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), dummyLRSId);
		if (lrsMustExist(mirror, xmirror, isStandbyLRS)) {
			if (dummyLRS != null) {
				// LRS exists and must exist - nothing to do
				return; // doesn't really matter if LRS changed
			} else {
				Map<String, String> masterVolume = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), masterId);
				if (masterVolume == null) {
					return; // can't handle (shouldn't happen);
				}

				// dummy LRS must be added
				dummyLRS = createDummyLRS(mirror, masterVolume, system.getMachineId(), isStandbyLRS, recordsHandler);
				// createDummyLRS sets no id field, so this path adds it before the record is
				// handed over.
				dummyLRS.put("id", dummyLRSId);

				lrsActions.newElementAdded(dummyLRS, system, DBUtils.getColumnName(system.getMachineId(), dummyLRSId), recordsHandler.createRowKey(system.getMachineId()), 0L, recordsHandler, dummyLRSId,
						searchEngine, time);

			}

		} else {
			// A dummy record that exists but is no longer required is left in place by this
			// method.
			return;
		}
	}

	/**
	 * Removal does not consult lrsMustExist: any stored dummy record for the mirror's master is
	 * removed, and the change is always marked as not a domain change.
	 */
	public static void removeDummyLrsIfNeeded(SystemState system, Map<String, String> mirror, Map<String, String> xmirror,DBUtils.IRecordsHandler recordsHandler, ISearchEngine searchEngine,
			long time, boolean isStandbyLRS) throws DbException {
		if (!isStandbyLRS && !isAsyncMirror(mirror)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("async mirror was removed");
		}

		String masterId = getMirrorLocalVolumeId(mirror, xmirror);
		String dummyLRSId = getDummyLRSId(masterId, isStandbyLRS);
		@SuppressWarnings("unchecked")
		Map<String, String> dummyLRS = recordsHandler.getElement(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName(), system.getMachineId(), dummyLRSId);
		if (dummyLRS == null) {
			// must exist (as we've been removed) but doesn't exist. Maybe dummy-LRS was never created. Nothing
			// to do
			return;
		}

		ChangeObject lrsChange = new ChangeObject(system.getLastChangesData().getChangeIndex(), DBUtils.ChangeObjectTypeEnum.ELEMENT_REMOVED.toString(), DbObjectTypeEnum.VOLUME.getChangeContext(), dummyLRSId,
				dummyLRS, false);
		system.getLastChangesData().getChangeObjects().add(lrsChange);

		lrsActions.objectRemoved(lrsChange, system, DBUtils.getColumnName(system.getMachineId(), lrsChange.getObjectID()), recordsHandler.createRowKey(system.getMachineId()), recordsHandler, dummyLRSId, searchEngine,
				time);
	}

	/**
	 * Builds a fresh record from the master volume: capacity, size, pool, CG and ownership fields
	 * are copied, the internal and locked flags are set to yes, and snapshot-specific fields are
	 * left empty.
	 */
	private static Map<String, String>  createDummyLRS(Map<String, String> mirror, Map<String, String> masterVolume, String systemId, boolean isStandbyLRS, DBUtils.IRecordsHandler recordsHandler) {
		Map<String, String> dummyLRS = new HashMap<String, String>();

		String snapGroupName = isStandbyLRS ? "" : getDummyLRSSnapGroupName(masterVolume, systemId, recordsHandler); 

		dummyLRS.put("capacity", masterVolume.get("capacity"));
		dummyLRS.put("cg_id", masterVolume.get("cg_id"));
		dummyLRS.put("cg_name", masterVolume.get("cg_name"));
		dummyLRS.put("creator", masterVolume.get("creator"));
		dummyLRS.put("creator_category", masterVolume.get("creator_category"));
		// mirror is read only when isStandbyLRS is false, so a null mirror works in the standby
		// case. Example: standby gives "1", a mirror with current_role "Master" gives "1", any
		// other role gives "0".
		dummyLRS.put("delete_priority", isStandbyLRS || isMasterMirror(mirror) ? "1" : "0");
		dummyLRS.put("internal", "yes");
		dummyLRS.put("locked", "yes");
		// The master's id is stored as master_id, the field isSnapshot compares with "0".
		dummyLRS.put("master_id", masterVolume.get("id"));
		dummyLRS.put("master_name", masterVolume.get("name"));
		dummyLRS.put("modified", "no");
		dummyLRS.put("name", getDummyLRSName(masterVolume.get("name"), isStandbyLRS));
		dummyLRS.put("pool", masterVolume.get("pool"));
		dummyLRS.put("pool_name", masterVolume.get("pool_name"));
		dummyLRS.put("serial", "");
		dummyLRS.put("sg_name", snapGroupName);
		dummyLRS.put(Constants.CLONE_SET_FROM_ATT[1], "");
		dummyLRS.put("size", masterVolume.get("size"));
		dummyLRS.put("snapshot_format", "");
		dummyLRS.put(Constants.CLONE_FROM_ATT[1], "");
		dummyLRS.put("snapshot_of_uid", "");
		dummyLRS.put(Constants.CLONE_SERIAL_ATT[1], "");
		dummyLRS.put(Constants.CLONE_TIME_ATT[1], "");
		dummyLRS.put("used_capacity", "");
		dummyLRS.put("used_capacity_MiB", "");
		dummyLRS.put("managed", masterVolume.get("managed"));
		dummyLRS.put("wwn", "");

		// domain_uid is set only when the master has one, so records of masters without a domain
		// carry no such key.
		String domainUid = masterVolume.get("domain_uid");
		if (domainUid != null) {
			dummyLRS.put("domain_uid", domainUid == null ? "" : domainUid);
		}

		return dummyLRS;
	}

	/**
	 * Prefers the mirror's first local id tag, falls back to the second, and uses the xmirror only
	 * when mirror is null.
	 */
	private static String getMirrorLocalVolumeId(Map<String, String> mirror, Map<String, String> xmirror) {
		if (mirror != null) {
			String masterId = mirror.get(Constants.LOCAL_ID_TAG[0]);
			if (masterId != null){
				return masterId;
			} else {
				return mirror.get(Constants.LOCAL_ID_TAG[1]);
			}
		} else {
			return (xmirror.get("local_volume_uid"));
		}
	}

	/**
	 * Example: volume id "17" gives "last-replicated-17", or "standby-last-replicated-17" for a
	 * standby record; names use the same prefixes.
	 */
	private static String getDummyLRSId(String volumeId, boolean isStandbyLRS) {
		return isStandbyLRS ? getDummyStandbyLRSId(volumeId) : getDummyLRSId(volumeId);
	}
	private static String getDummyLRSName(String volumeName, boolean isStandbyLRS) {
		return isStandbyLRS? getDummyStandbyLRSName(volumeName): getDummyLRSName(volumeName);
	}
	
	private static String getDummyLRSId(String volumeId) {
		return "last-replicated-" + volumeId;
	}

	private static String getDummyLRSName(String volumeName) {
		return "last-replicated-" + volumeName;
	}

	private static String getDummyStandbyLRSId(String volumeId) {
		return "standby-last-replicated-" + volumeId;	
	}

	private static String getDummyStandbyLRSName(String volumeName) {	
		return "standby-last-replicated-" + volumeName;
	}
	
	/**
	 * Only regular records use this; the group name reuses the regular prefix, e.g. CG "cg1" gives
	 * "last-replicated-cg1".
	 */
	private static String getDummyLRSSnapGroupName(Map<String, String> masterVolume, String systemId, DBUtils.IRecordsHandler recordsHandler) {
		// LRS is created in Snap-Group if its CG is mirrored
		String cgId = masterVolume.get("cg_id");
		boolean cgIsMirrored = isMirroredCG(cgId, systemId, recordsHandler);
		if (cgIsMirrored) {
			String cgName = masterVolume.get("cg_name");
			if ((cgName != null) && (!cgName.isEmpty()))
				return getDummyLRSName(cgName);
		}
		return "";
	}

	/**
	 * A cg_id of "0" means no CG and skips the lookup; a failed or empty lookup also yields false,
	 * so a CG problem never stops the caller.
	 */
	private static boolean isMirroredCG(String cgId, String systemId, DBUtils.IRecordsHandler recordsHandler) {
		if ("0".equals(cgId)) {
			return false;
		}

		Map<String, String> cg;
		try {
			cg = recordsHandler.getElement(systemId, DbObjectTypeEnum.CONSISTENCY_GROUP.getDBName(), systemId, cgId);
		} catch (DbException e) {
			log.error("Failked to get cg " + cgId + " on system " + systemId, e);
			return false;
		}
		if (cg == null) {
			return false;
		}

		String isMirrored = cg.get("mirrored");
		return "yes".equals(isMirrored);
	}

	/**
	 * Any master_id other than "0" counts, including a missing one, since "0".equals(null) is
	 * false.
	 */
	private static boolean isSnapshot(Map<String, String> volume) {
		return !"0".equals(volume.get("master_id"));
	}

	/**
	 * Only sync_type "async_interval" counts; a missing sync_type yields false.
	 */
	private static boolean isAsyncMirror(Map<String, String> mirror) {
		String state = mirror.get("sync_type");
		if ("async_interval".equals(state)) {
			return true;
		}
		return false;
	}

	private static boolean isMasterMirror(Map<String, String> mirror) {
		return "Master".equals(mirror.get("current_role"));
	}

	/**
	 * Standby records depend only on the xmirror, regular ones only on the mirror.
	 */
	private static boolean lrsMustExist(Map<String, String> mirror, Map<String, String> xmirror, boolean isStandbyLRS) {
		if(isStandbyLRS) {
			return standbyLrsMustExist(xmirror);
		}
		else {	    
			return lrsMustExist(mirror);
		}
	}

	/**
	 * The explicit last_replicated_snapshot_exists flag wins when present; otherwise the answer is
	 * inferred from role and state.
	 */
	private static boolean lrsMustExist(Map<String, String> mirror) {
		String lrsExists = mirror.get("last_replicated_snapshot_exists");
		if (lrsExists != null) {
			// 11.4 and above
			if (log.isDebugEnabled()) {
				log.debug("post 11.4 system");
			}
			return ("yes".equals(lrsExists));
		} else {
			// pre 11.4
			String state = mirror.get("sync_state");
			if (log.isDebugEnabled()) {
				log.debug(String.format("pre 11.4 system - role=%s, state=%s", mirror.get("current_role"), state));
			}
			if (isMasterMirror(mirror)) {
				// Example: a master in "Initializing" has none; one in any other state, or with no
				// state, must have one.
				return (!NOT_LRS_STATES.contains(state));
			} else {
				// A non-master mirror must have one unless its last replicated time is the empty
				// string; a missing time counts as present.
				return (!"".equals(mirror.get("last_replicated_snapshot_time")));
			}
		}
	}

	/**
	 * Only an explicit "yes" in standby_lrs_exists makes the standby record required.
	 */
	private static boolean standbyLrsMustExist(Map<String, String> xmirror) {
		String standbyLrsExists = xmirror.get("standby_lrs_exists");
		return ("yes".equals(standbyLrsExists));
	} 

	// return mirror by master volume id - or null if not found
	private static Map<String, String> getMirrorByMasterID(DBUtils.IRecordsHandler recordsHandler, String id) throws DbException {
		// Results are keyed by system and then by mirror; the first mirror across all systems
		// whose local volume id matches is returned.
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Map<String, String>>> allMirrors = recordsHandler.getElements(DbObjectTypeEnum.REMOTE_MIRROR.getDBName());
		if (allMirrors != null) {
			for (Map<String, Map<String, String>> systems : allMirrors.values()) { // for each system
				for (Map<String, String> mirror : systems.values()) { // for each mirror
					if (getMirrorLocalVolumeId(mirror, null).equals(id)) {
						return mirror;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Scans every system's xmirrors and returns the first whose local_volume_uid matches id, or
	 * null.
	 */
	private static Map<String, String> getXMirrorByMasterID(DBUtils.IRecordsHandler recordsHandler, String id) throws DbException {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Map<String, String>>> allXMirrors = recordsHandler.getElements(DbObjectTypeEnum.XMIRROR.getDBName());
		for (Map<String, Map<String, String>> systems : allXMirrors.values()) { // for each system
			for (Map<String, String> xmirror : systems.values()) { // for each xmirror
				String volumeID = xmirror.get("local_volume_uid");
				if (volumeID.equals(id)) {
					return xmirror;
				}
			}
		}

		return null;
	}

}
