/*
 * Collects the string keys and small enums the server shares. The paired arrays let code pick a
 * field name by index, and NOT_AUTH_CODES is a read-only set for membership tests on reply codes.
 */
package com.obtaren.core.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Names shared by the server. Where a field of a system's objects has an older and a newer name,
 * the array holds both and callers read the one they need by index.
 */
public class Constants {

	/** The change data kept per system: [0] the last change index, [1] the changes session id. */
	public static final String[] CHANGES_DATA_KEYS = { "last_change_index", "changes_session_id" };

	/** Local object id of a mirror: [0] the peer id, [1] the volume id. */
	public static final String[] LOCAL_ID_TAG = { "local_peer_id", "local_volume_id" };

	/** Local object name: [0] of a data migration (the volume), [1] of a mirror (the peer). */
	public static final String[] LOCAL_NAME_TAG = { "local_volume_name", "local_peer_name" };

	/** Snapshot fields of a volume: [0] the older clone name, [1] the current snapshot name. */
	public static final String[] CLONE_FROM_ATT = { "clone_of", "snapshot_of" };
	/**
	 * The same pairs for a volume's snapshot group, serial and time fields: index 0 holds the
	 * clone name, index 1 the snapshot name.
	 */
	public static final String[] CLONE_SET_FROM_ATT = { "sg_clone_of", "sg_snapshot_of" };
	public static final String[] CLONE_SERIAL_ATT = { "clone_serial", "snapshot_serial" };
	public static final String[] CLONE_TIME_ATT = { "clone_time", "snapshot_time" };

	/** Error codes of a system's reply that mean the user could not be authenticated. */
	public static final Collection<String> NOT_AUTH_CODES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("LOGIN_FAILURE_USER_FAILED_TO_LOGIN", "FAILED_TO_AUTH_USER", "USER_ACCESS_DENIED")));

	public static enum LicenseType {
		PERPETUAL, LEASED_FIXED, LEASED_PER_USE
	}

	/**
	 * Why a capacity figure moved: a system or modules were added or removed.
	 */
	public static enum CapacityChangeReason {
		SYSTEM_ADD, SYSTEM_REMOVE, MODULES_ADD, MODULES_REMOVE
	}
}
