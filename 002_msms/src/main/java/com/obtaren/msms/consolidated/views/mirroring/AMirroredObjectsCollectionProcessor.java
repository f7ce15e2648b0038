/*
 * Pairs the two sides of each mirror relation, as reported by the two systems involved, into
 * result rows for a cross-system mirroring view. process keys each object by its hex mirror ID and
 * system, and matches it with a pending object whose key equals its remote mirror ID and peer
 * system. A non-conflicting pair becomes one row led by the master, a role-conflict pair becomes
 * two rows, and unmatched objects become single rows after the loop. setFieldValues fills the
 * MSMS_LOCAL_* and MSMS_REMOTE_* columns from either side, and handleResultObject finishes, counts
 * and collects each row. Subclasses may override the process* and isSkip* hooks.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.msms.consolidated.fields.MirrorAndThreeWayMirrorStatusImageSortAttr;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectsCollectionProcessor;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AMirroredObjectsCollectionProcessor implements IObjectsCollectionProcessor {

	private static final Logger log = Logger.getLogger(AMirroredObjectsCollectionProcessor.class);

    protected AbstractObjectFetcher.IDBAccess dbAccessor = null;		
    /**
     * Copied from the constructor argument, and a null argument gives an empty set, in which case
     * the isSkip hooks skip every object and pair.
     */
    protected Set<String> systemsSelectedByGUI = null;
    
    /**
     * Both counters only grow in handleResultObject and nothing here resets them, so they
     * accumulate over every process call on one instance.
     */
    private int passedFilterCount = 0;
	private int totalCount = 0;
	private boolean addFilteredOutObjectsToResult = false;
    
    /**
     * Result columns that handleResultObject sets to "" when they are still unset, so every row
     * gets a value in each local and remote column.
     */
    private static final String[] ADDITIONAL_ATTRIBUTES = new String[] {
			
		// Local
		"MSMS_LOCAL_SYSTEM_ID",
		"MSMS_LOCAL_SYSTEM_NAME",		
		"MSMS_LOCAL_MIRROR_ID",
		"MSMS_LOCAL_PEER_ID",
		"MSMS_LOCAL_PEER_NAME",
		"MSMS_LOCAL_DOMAIN_ID",
		"MSMS_LOCAL_DOMAIN_NAME",
		"MSMS_LOCAL_POOL_NAME",	
		"MSMS_MIRRORED_VOLUME_LOCAL_CG_MIRRORING_ID",

		// Remote
		"MSMS_REMOTE_SYSTEM_ID",
		"MSMS_REMOTE_SYSTEM_NAME",		
		"MSMS_REMOTE_MIRROR_ID",
		"MSMS_REMOTE_PEER_ID",
		"MSMS_REMOTE_PEER_NAME",
		"MSMS_REMOTE_DOMAIN_ID",
		"MSMS_REMOTE_DOMAIN_NAME",
		"MSMS_REMOTE_POOL_NAME",	
		"MSMS_MIRRORED_VOLUME_REMOTE_CG_MIRRORING_ID",	
    };
	
	public AMirroredObjectsCollectionProcessor(AbstractObjectFetcher.IDBAccess dbAccessor, Collection<String> systemsSelectedByGUI, boolean addFilteredOutObjectsToResult) {
		this.dbAccessor = dbAccessor;
		this.addFilteredOutObjectsToResult = addFilteredOutObjectsToResult;
        this.systemsSelectedByGUI = systemsSelectedByGUI != null ? new HashSet<String>(systemsSelectedByGUI) : new HashSet<String>();
	}
	
	@Override
	public void process(Collection<ConsolidatedObject> objects, Collection<ConsolidatedObject> resultObjects) {
		
		if (objects == null) return;	
		
		// Holds objects still waiting for a partner, keyed by their local key
		// "hexMirrorID~systemID"; whatever remains after the loop never found one.
		Map<String, ConsolidatedObject> objectByMirrorKeys = new HashMap<String, ConsolidatedObject>();
		// Maps each waiting object's local key to its remote key and back, so an object whose peer
		// system cannot be resolved can still find a partner that named it.
		Map<String, String> mirroringKeysMap = new HashMap<String, String>();
		
		for (ConsolidatedObject object : objects) {
					
			boolean wasMerged = false;
			String mirroringLocalKey = getLocalMirroringKey(object);
			String mirroringRemoteKey = getRemoteMirroringKey(object);
			// When the target cannot be resolved to a system, use the key a waiting partner
			// recorded for this object; for example, partner "2B~7" stored with remote key "1A~3"
			// lets object "1A~3" find "2B~7".
			if (mirroringRemoteKey == null) {
				mirroringRemoteKey = mirroringKeysMap.get(mirroringLocalKey);
			}
			
			boolean isRoleConflict = false;
			// Removing the partner takes it out of the pending set, so it is not emitted again as
			// a non-merged row; a null remote key finds nothing because local keys are never null.
			ConsolidatedObject remoteMirroringObject = objectByMirrorKeys.remove(mirroringRemoteKey);
			if (remoteMirroringObject != null) {
				// A pair is dropped only when neither system is selected, and then both objects
				// vanish, since the partner was just removed and this object is never stored.
				if (isSkipMergedObject(object, remoteMirroringObject)) {
					continue;
				}
				isRoleConflict = isRoleConflict(object, remoteMirroringObject);
				if (!isRoleConflict) {
					ConsolidatedObject primaryMergeObject = object;
					ConsolidatedObject secondaryMergeObject = remoteMirroringObject;
					// The master always leads the merged row, so its data fill the local columns
					// and its ID comes first in the merged ID.
					if (isMaster(remoteMirroringObject)) { 
						// remote is master, swap
						primaryMergeObject = remoteMirroringObject;
						secondaryMergeObject = object;							
					}
					processMergedObject(primaryMergeObject, secondaryMergeObject);
					handleResultObject(primaryMergeObject, secondaryMergeObject, resultObjects);
					wasMerged = true;
				} else {
					// In a conflict neither side leads, so each object is filled with the other's
					// data and becomes its own row, and handleResultObject counts two rows.
					processRoleConflict(object, remoteMirroringObject);
					processRoleConflict(remoteMirroringObject, object);
					handleResultObject(object, remoteMirroringObject, resultObjects);
					handleResultObject(remoteMirroringObject, object, resultObjects);						
				}
			}
			
			// Only an object that found no partner is stored, under its local key, so a later
			// object whose remote key equals that key can pick it up.
			if (!wasMerged && !isRoleConflict) {			
				objectByMirrorKeys.put(mirroringLocalKey, object);			
				if (mirroringRemoteKey != null) {
					mirroringKeysMap.put(mirroringLocalKey, mirroringRemoteKey);
					mirroringKeysMap.put(mirroringRemoteKey, mirroringLocalKey);
				}
			}
		}
		
		// Runs after the loop, so only objects whose partner never appeared are left.
		processNonMergedObjects(objectByMirrorKeys.values(), resultObjects);
		
	}

	private void processNonMergedObjects(Collection<ConsolidatedObject> nonMergedObjects, Collection<ConsolidatedObject> resultObjects) {
		for (ConsolidatedObject notMergedObject : nonMergedObjects) {
			// Unlike a pair, which needs only one selected system, a lone object is kept only when
			// its own system is selected.
			if (isSkipNotMergedObject(notMergedObject)) {
				continue;
			}
			processNotMergedObject(notMergedObject);
			handleResultObject(notMergedObject, null, resultObjects);
		}
	}
	
	@Override
	public int getPassedFilterCount() {
		return passedFilterCount;
	}
	
	
	@Override
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Fills a lone object from its own data: a master's own values go to the local columns and its
	 * peer system to the remote ones, and a non-master's the other way round. A
	 * Configuration_Error is reported as a two-masters or two-slaves conflict according to this
	 * object's role.
	 */
	protected void processNotMergedObject(ConsolidatedObject object) {
		
		object.setAdditionalFieldValue("MERGE_PRIMARY_SYSTEM_ID", object.getSystemId()); // mark this result row as primary
		
		String remoteMirrorSystemID = getRemoteMirroringSystemID(object);
		setRemoteSystemAndSortAttr(object, remoteMirrorSystemID);
		
		boolean isMaster = isMaster(object);
		setFieldValues(object, object, isMaster);

		String error = object.getFieldValue("mirror_error");
		if ("Configuration_Error".equals(error)) {
			if (isMaster) {
				object.setAdditionalFieldValue("mirror_error", "Role_Conflict_2_Masters");
			} else {
				object.setAdditionalFieldValue("mirror_error", "Role_Conflict_2_Slaves");
			}
		}
		
	}

	/**
	 * The merged row passes the filter if either side does. The primary fills the local columns
	 * first and the secondary the remote ones second, so the second call overwrites
	 * MSMS_REMOTE_PEER_NAME and MSMS_LOCAL_PEER_NAME from the first, and its CG mirroring IDs fill
	 * only columns still null.
	 */
	protected void processMergedObject(ConsolidatedObject object, ConsolidatedObject remoteObject) {
		
		if(remoteObject == null) {
			return;
		}
		
		boolean mergedObjectPassFilter = object.didPassFilter() || remoteObject.didPassFilter();
		object.setPassFilter(mergedObjectPassFilter);
		
		String isActiveAsStr = object.getFieldValue("active");
		boolean isActive = "yes".equals(isActiveAsStr);
		
		String remoteActive = remoteObject.getFieldValue("active");
		boolean remoteObjectActive = "yes".equals(remoteActive);
		
		setFieldValues(object, object, true);
		setFieldValues(object, remoteObject, false);
		
		object.setAdditionalFieldValue("MERGE_PRIMARY_SYSTEM_ID", object.getSystemId()); // mark this result row as primary
		object.setAdditionalFieldValue("MSMS_IS_MERGED", "yes");
	}

	/**
	 * Called once for each side of a conflicting pair: the object's own data go to the slot of its
	 * own role and the partner's to the other slot. Only No_Error, Mirror_is_Standby and
	 * Configuration_Error are replaced by a conflict error, and any other error is kept.
	 */
	protected void processRoleConflict(ConsolidatedObject object, ConsolidatedObject remoteObject) {
		
		boolean isMaster = isMaster(object);

		setFieldValues(object, object, isMaster);
		setFieldValues(object, remoteObject, !isMaster);
		
		object.setAdditionalFieldValue("MSMS_MERGED_ROLE_CONFLICT", "yes");
		object.setAdditionalFieldValue("MERGE_PRIMARY_SYSTEM_ID", object.getSystemId()); // mark this result row as primary

		String error = object.getFieldValue("mirror_error");
		if (("No_Error".equals(error)
				|| "Mirror_is_Standby".equals(error)
				|| "Configuration_Error".equals(error)
         )) {
			if (isMaster) {
				object.setAdditionalFieldValue("mirror_error", "Role_Conflict_2_Masters");
			} else {
				object.setAdditionalFieldValue("mirror_error", "Role_Conflict_2_Slaves");
			}
		}
		
	}

	/**
	 * Copies one side's identity into the target's local or remote column group. Peer ID falls
	 * back to local_volume_id, pool name to pool, and remote peer name to remote_volume_name when
	 * the first field is null. In the remote group, the source's own CG mirroring ID goes to the
	 * remote column and its remote CG ID to the local one, each only when still null, and the
	 * source's remote peer name becomes the local peer name.
	 */
	private void setFieldValues(ConsolidatedObject targetObject, ConsolidatedObject sourceObject, boolean isLocal) {
		
		String systemID = sourceObject.getSystemId();
		String systemName = dbAccessor.getSystemNameBySystemID(systemID);
		String name = sourceObject.getFieldValue("name");
		String mirrorID = sourceObject.getObjectId();
		String peerID = sourceObject.getFieldValue("local_peer_id");
		if(peerID == null) {
			peerID = sourceObject.getFieldValue("local_volume_id");
		}
		String domainID = sourceObject.getFieldValue("domain_uid");
		String domainName = sourceObject.getFieldValue("domain_name");
		String poolName = sourceObject.getFieldValue("pool_name");
		if (poolName == null) {
			poolName = sourceObject.getFieldValue("pool");
		}
		
		String remotePeerName = sourceObject.getFieldValue("remote_peer_name");
		if(remotePeerName == null) {
			remotePeerName = sourceObject.getFieldValue("remote_volume_name");
		}
		
		String volumeParentCgMirroringID = sourceObject.getFieldValue("MIRRORED_VOLUME_MIRRORED_CG_MIRRORING_ID");
		String volumeParentCgRemoteMirroringID = sourceObject.getFieldValue("MIRRORED_VOLUME_MIRRORED_CG_REMOTE_MIRRORING_ID");
		
		if (isLocal) {
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_SYSTEM_ID", systemID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_SYSTEM_NAME", systemName);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_SYSTEM_OR_TARGET", systemID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_MIRROR_ID", mirrorID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_PEER_ID", peerID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_PEER_NAME", name);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_DOMAIN_ID", domainID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_DOMAIN_NAME", domainName);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_POOL_NAME", poolName);	
			targetObject.setAdditionalFieldValue("MSMS_MIRRORED_VOLUME_LOCAL_CG_MIRRORING_ID", volumeParentCgMirroringID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_PEER_NAME", remotePeerName);
			targetObject.setAdditionalFieldValue("MSMS_MIRRORED_VOLUME_REMOTE_CG_MIRRORING_ID", volumeParentCgRemoteMirroringID);
		} else {
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_SYSTEM_ID", systemID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_SYSTEM_NAME", systemName);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_SYSTEM_OR_TARGET", systemID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_MIRROR_ID", mirrorID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_PEER_ID", peerID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_PEER_NAME", name);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_DOMAIN_ID", domainID);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_DOMAIN_NAME", domainName);
			targetObject.setAdditionalFieldValue("MSMS_REMOTE_POOL_NAME", poolName);
			setAttrIfNotSet(targetObject, "MSMS_MIRRORED_VOLUME_REMOTE_CG_MIRRORING_ID", volumeParentCgMirroringID);
			setAttrIfNotSet(targetObject, "MSMS_MIRRORED_VOLUME_LOCAL_CG_MIRRORING_ID", volumeParentCgRemoteMirroringID);
			targetObject.setAdditionalFieldValue("MSMS_LOCAL_PEER_NAME", remotePeerName);
		}
	}
	
	/**
	 * Every row counts toward totalCount, and passing rows also toward passedFilterCount, even
	 * when a failing row is left out of the result.
	 */
	private void handleResultObject(ConsolidatedObject object, ConsolidatedObject remoteObject, Collection<ConsolidatedObject> resultObjects) {
		totalCount ++;
		if (object.didPassFilter()) {
			passedFilterCount ++;
		}
		
		if (object.didPassFilter() || addFilteredOutObjectsToResult) {
			setEmptyFieldValues(object); // for blanking fields that might show sub-model values, if there are such columns
			// Must run before the system ID is replaced, because getMirrorID converts IDs through
			// the object's own system ID.
			setMergedMirroringID(object); 			
			setMergedMirroringCreator(object, remoteObject);
			// After we have created the object for the end result, mark the system id to be CROSS SYSTEM
			object.setSystemId("CROSS_SYSTEM");
			setStatus(object, remoteObject);
			resultObjects.add(object);
		}
	}

	private void setEmptyFieldValues(ConsolidatedObject object) {
		for (String attr : ADDITIONAL_ATTRIBUTES) {
			setAttrIfNotSet(object, attr, "");
		}
		
	}

	/**
	 * Writes the peer system into the other side's column group: a master's peer goes to the
	 * remote columns, a non-master's to the local ones. ID and name columns are left untouched
	 * when unknown, while the sort column always gets a value.
	 */
	private void setRemoteSystemAndSortAttr(ConsolidatedObject object, String remoteSystemID) {
		
		String systemIDAttr = "MSMS_LOCAL_SYSTEM_ID";
		String systemNameAttr = "MSMS_LOCAL_SYSTEM_NAME";
		String systemIdOrTargetNameSortAttr = "MSMS_LOCAL_SYSTEM_OR_TARGET";
		if (isMaster(object)) {
			systemIDAttr = "MSMS_REMOTE_SYSTEM_ID";
			systemNameAttr = "MSMS_REMOTE_SYSTEM_NAME";
			systemIdOrTargetNameSortAttr = "MSMS_REMOTE_SYSTEM_OR_TARGET";
		}
		
		String remoteSystemName = null;
		// With a known system the sort value is its ID; without one, a target named T1 gives
		// "!T1".
		String targetNameSortValue = remoteSystemID;
		
		if (remoteSystemID != null) {
			remoteSystemName = dbAccessor.getSystemNameBySystemID(remoteSystemID);
		} else {
			// for sort only, prefix '!' to the target name so that entries without a system ID
			// sort ahead of those with one
			targetNameSortValue = "!" + object.getFieldValue("target_name");
		}

		if (remoteSystemID != null) {
			object.setAdditionalFieldValue(systemIDAttr, remoteSystemID);
		}
		
		if (remoteSystemName != null) {
			object.setAdditionalFieldValue(systemNameAttr, remoteSystemName);
		}

		object.setAdditionalFieldValue(systemIdOrTargetNameSortAttr, targetNameSortValue);
	}

	protected boolean isSkipNotMergedObject(ConsolidatedObject object) {		
		return !systemsSelectedByGUI.contains(object.getSystemId());
	}
	
	/**
	 * A pair is kept when at least one of its two systems is selected.
	 */
	protected boolean isSkipMergedObject(ConsolidatedObject object, ConsolidatedObject remoteObject) {
		return !systemsSelectedByGUI.contains(object.getSystemId()) && !systemsSelectedByGUI.contains(remoteObject.getSystemId());
	}
	
	/**
	 * Returns the attribute converted by dbAccessor to hexadecimal for the object's system, or
	 * null when the object or the attribute is missing.
	 */
	private String getMirrorID(ConsolidatedObject mirror, String mirrorIDAttr){
		if (mirror == null) {
			return null;
		}
		String systemID = mirror.getSystemId();
		String mirrorID = mirror.getFieldValue(mirrorIDAttr);
		if (mirrorID == null) {
			return null;
		}
		
		return dbAccessor.getNumericIDValueAsHexadecimal(systemID, mirrorID);
	}
	
	/**
	 * Sets the status sort value from this object. For a merged pair the side with the higher
	 * merge severity wins: if the partner's is higher, its sync_state, mirror_error and sort value
	 * replace this row's. Lone objects and conflict rows keep their own status.
	 */
	private void setStatus(ConsolidatedObject object,ConsolidatedObject remoteObject) {
		String objectStatusForSort = MirrorAndThreeWayMirrorStatusImageSortAttr.instance().getSortValueForMirroring(object,false);		
		object.setAdditionalFieldValue("msms_mirroring_status_sort_value", objectStatusForSort);

		boolean isRoleConflict = "yes".equals(object.getFieldValue("MSMS_MERGED_ROLE_CONFLICT"));
		if(remoteObject  != null && !isRoleConflict){
			boolean isObjectMaster = isMaster(object);
			
			// compare the merge severity of both sides
			int objectStatusSeverity = MirrorAndThreeWayMirrorStatusImageSortAttr.instance().getStatusForMergeSevirity(object, !isObjectMaster);
			int remoteObjectStatusSeverity = MirrorAndThreeWayMirrorStatusImageSortAttr.instance().getStatusForMergeSevirity(remoteObject,isObjectMaster);
			
			// if the remote object' severity is bigger than the local object - change the error and sync fields according to the remoteObject
			if (remoteObjectStatusSeverity > objectStatusSeverity) {
				String syncState = remoteObject.getFieldValue("sync_state");
				String errorState = remoteObject.getFieldValue("mirror_error"); 
				object.setAdditionalFieldValue("sync_state", syncState);
				object.setAdditionalFieldValue("mirror_error", errorState);
				
				String remoteObjectStatusForSort = MirrorAndThreeWayMirrorStatusImageSortAttr.instance().getSortValueForMirroring(remoteObject,isObjectMaster);		
				object.setAdditionalFieldValue("msms_mirroring_status_sort_value", remoteObjectStatusForSort);
			}					
		}
	}
	
	/**
	 * Puts the master's ID first so both sides yield the same ID; for example, if the master
	 * converts to 1A with remote 2B, it gives "1A_2B", and a slave with ID 2B and remote 1A also
	 * gives "1A_2B".
	 */
	private void setMergedMirroringID(ConsolidatedObject object) {
		String role  = object.getFieldValue("current_role");
		boolean isMaster = "Master".equals(role);
		String mirroringID = getMirrorID(object, "id");
		String remoteMirroringID = getMirrorID(object, "remote_mirror_id");
		String mergedID = null;
		if(isMaster){
			mergedID  = mirroringID + "_" + remoteMirroringID;
		}
		else{
			mergedID  =remoteMirroringID + "_" + mirroringID;
		}
		
		object.setAdditionalFieldValue("id", mergedID);
	}

	/**
	 * Takes the partner's creator only when this side's is exactly ""; a null creator is left as
	 * it is.
	 */
	private void setMergedMirroringCreator(ConsolidatedObject object,ConsolidatedObject remoteObject) {
		if(remoteObject == null){
			return;
		}
		String mirrorCreator = object.getFieldValue("creator");
		if ("".equals(mirrorCreator)) {
			String remoteMirrorCreator = remoteObject.getFieldValue("creator");
			object.setAdditionalFieldValue("creator", remoteMirrorCreator);
		}
	}
	
	/**
	 * Writes only when getFieldValue returns null, so an existing empty string counts as set.
	 */
	private void setAttrIfNotSet(ConsolidatedObject object, String attr, String value) {
		String currentVal = object.getFieldValue(attr);
		if (currentVal == null) {
			object.setAdditionalFieldValue(attr, value);	
		}
	}

	/**
	 * Any role other than exactly "Master", including null, counts as non-master.
	 */
	private boolean isMaster(ConsolidatedObject object) {
		String role  = object.getFieldValue("current_role");
		boolean isMaster = "Master".equals(role);
		return isMaster;
	}
	
	/**
	 * True when both are masters or both are not, such as Master with Master or Slave with Slave.
	 */
	private boolean isRoleConflict(ConsolidatedObject object, ConsolidatedObject remoteObject) {
		boolean isMaster = isMaster(object);
		boolean isRemoteMaster = isMaster(remoteObject);
		return isMaster == isRemoteMaster;
	}
	
	/**
	 * The mirror ID is converted through this object's own system, giving keys such as "1A~3".
	 */
	private String getLocalMirroringKey(ConsolidatedObject object) {
		String systemID = object.getSystemId();
		String mirroringID = getMirrorID(object, "id");
		return mirroringID + "~" + systemID;
	}
	
	/**
	 * Builds the key the partner would have as its local key, or null when target_id cannot be
	 * resolved to a system.
	 */
	private String getRemoteMirroringKey(ConsolidatedObject object) {
		String remoteMirroringID = getMirrorID(object, "remote_mirror_id");
		String remoteSystemID = getRemoteMirroringSystemID(object);
		return remoteSystemID != null ? remoteMirroringID + "~" + remoteSystemID : null;
	}
	
	private String getRemoteMirroringSystemID(ConsolidatedObject object) {
		String systemID = object.getSystemId();
		String targetID = object.getFieldValue("target_id");
		return dbAccessor.getSystemIdByTargetId(systemID,targetID);
	}
	
}
