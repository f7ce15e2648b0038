package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class matches local/remote mirroring object couples and decides by their master/slave roles which of them
 * to keep in the results
 */
public class MirroringObjectsCoupleMatcher {

	private static final String KEY_SEPARATOR = "~";
	private HashSet<String> waiting = new HashSet<String>();
	private Map<String, Integer> indices = new LinkedHashMap<String, Integer>();
	private MsmsMonitor monitor = null;

	/**
	 * The mirroring objects matcher
	 * 
	 * @param monitor
	 *            used to retrieve the system unique id from target id
	 */
	public MirroringObjectsCoupleMatcher(MsmsMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Handles a Mirroring object (local or remote node object)
	 * 
	 * @param results
	 *            the search results to remove the remote mirror object if already exists
	 * @param map
	 *            the mirroring object properties
	 * @return true if the object was matched with its peer and one of them was marked for deletion
	 */
	public boolean handleMirroringObject(SearchResults results, Map<String, String> map) {
		// The object_type attribute must be present. Objects that are not remote mirrors are left
		// untouched and report no match.
		if (!map.get("object_type").equals(DbObjectTypeEnum.REMOTE_MIRROR.getDBName())) {
			return false;
		}

		// The mirroring object identifier to be paired with its peer
		String localMirrorKey = getLocalMirrorKey(map);
		String remoteMirrorKey = getRemoteMirrorKey(map);

		// If the peer of this object was already analyzed get its index
		Integer remoteMirrorIndex = null;
		// The peer may have stored this object's key as its own remote key, or stored its own
		// local key, which is this object's remote key. Either lookup finds the pair.
		if (waiting.contains(localMirrorKey)) {
			remoteMirrorIndex = indices.get(localMirrorKey);
		} else if (remoteMirrorKey != null && waiting.contains(remoteMirrorKey)) {
			remoteMirrorIndex = indices.get(remoteMirrorKey);
		}

		if (remoteMirrorIndex == null) {
			// Can't find the pair, so this is the first one; remember it and keep it in the list
			Integer index = results.getIndex();

			// Both keys point to the same result index, so whichever side arrives second finds it.
			// The remote key is skipped when the target system cannot be resolved.
			waiting.add(localMirrorKey);
			indices.put(localMirrorKey, index);

			if (remoteMirrorKey != null) {
				waiting.add(remoteMirrorKey);
				indices.put(remoteMirrorKey, index);
			}

			return false;
		}

		// Get the remote mirroring object
		Map<String, String> remoteMirror = results.getByIndex(remoteMirrorIndex);

		// Finds the current and remote roles
		boolean isMaster = isMaster(map);
		boolean isRemoterMaster = isMaster(remoteMirror);

		// If both master or slave will show both objects
		if (isMaster == isRemoterMaster) {
			return false;
		}
		// If this is the master mark the remote object for deletion
		else if (isMaster) {
			results.markToDelete(remoteMirrorIndex);
			return true;
		}
		// If the remote is master mark this mirroring object for deletion
		else {
			results.markToDelete();
			return true;
		}
	}

	/**
	 * Identifies whether the current role is master
	 * 
	 * @param map
	 *            the attributes of the object
	 * @return true if master
	 */
	private boolean isMaster(Map<String, String> map) {
		String role = map.get("current_role");
		// The comparison is case-sensitive, and a missing role counts as not master.
		return "Master".equals(role);
	}

	/**
	 * Extracts a unique key to identify this local mirroring object
	 * 
	 * @param map
	 *            the attributes of the mirroring object
	 * @return the key
	 */
	private String getLocalMirrorKey(Map<String, String> map) {
		String systemId = map.get("system");
		String mirrorId = map.get("id");
		mirrorId = monitor.getNumericIDValueAsHexadecimal(systemId, mirrorId);

		// For example, system "S1" with converted id "1A" gives "S1~1A".
		return systemId + KEY_SEPARATOR + mirrorId;
	}

	/**
	 * Extracts a unique key to identify the remote peer of this mirroring object
	 * 
	 * @param map
	 *            the attributes of the mirroring object
	 * @return the key - notice: might be null
	 */
	private String getRemoteMirrorKey(Map<String, String> map) {
		String systemId = map.get("system");
		String remoteMirrorId = map.get("remote_mirror_id");
		remoteMirrorId = monitor.getNumericIDValueAsHexadecimal(systemId, remoteMirrorId);

		String targetId = map.get("target_id");
		String remoteSystemId = monitor.getSystemIdByTargetId(systemId, targetId);
		// Null when the target id does not resolve to a known system, so the peer can then only be
		// found through its own remote key.
		if (remoteSystemId != null) {
			return remoteSystemId + KEY_SEPARATOR + remoteMirrorId;
		}

		return null;
	}

}
