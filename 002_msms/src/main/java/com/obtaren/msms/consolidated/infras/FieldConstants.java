/*
 * Defines the string keys and fixed values used to name fields of volumes, pools, snapshots,
 * mirrors, three-way mirrors, domains, hardware modules, cross-system groups, volume transforms
 * and compression data. Every member is public, static and final. The String members are built
 * only from literals and other constants, so they are compile-time constants that Java copies into
 * each class that reads them; a changed value takes effect there only after those classes are
 * recompiled. Some keys are composed from smaller constants here, and nine String arrays group
 * keys into ordered lists. Many different names share one string value, so a constant's name does
 * not keep its key apart from others.
 */
package com.obtaren.msms.consolidated.infras;

/**
 * No constructor is declared, so Java supplies a public no-argument one. An instance holds
 * nothing, because every member is static.
 */
public class FieldConstants {

	/**
	 * Joins a type prefix to a field name. For example, "VOLUME" + "." + "size" yields
	 * "VOLUME.size", the value shared by DATA_MIGRATION_VOLUME_SIZE_ATTR,
	 * HOST_VOLUMES_SUM_SIZE_ATTR, CLUSTER_VOLUMES_SUM_SIZE_ATTR and OLVM_VOLUME_SIZE_ATTR. Those
	 * concatenations are constant expressions, so editing this separator changes all of them at
	 * compile time.
	 */
	public static final String ADDED_FIELDS_PREFIX_SEPARATOR = ".";
	/**
	 * "id" and "name" are reused under many type-specific names below, such as CSCG_ID_ATTR,
	 * VOL_TRASFORM_ID_ATTR, POOL_NAME_ATTR and VOLUME_NAME_ATTR. A lookup through any of those
	 * names reads the same key as these generic ones.
	 */
	public static final String ID_ATTR = "id";
	public static final String NAME_ATTR = "name";
	public static final String VALUE_ATTR = "value";
	/**
	 * Same strings as OLVM_ACTIVE_ATTR and REMOTE_MIRROR_ACTIVE_ATTR ("active"). The next line
	 * matches their "sync_progress" keys. All are separate literals, so editing one leaves the
	 * others unchanged.
	 */
	public static final String REMOTE_MIRROR_MIGRATION_OLVM_ACTIVE_ATTR = "active";
	public static final String REMOTE_MIRROR_MIGRATION_OLVM_SYNC_PROGRESS_ATTR = "sync_progress";
	public static final String SNAPSHOT_NAME_ATTR = "name";
	public static final String SNAPSHOT_MASTER_NAME_ATTR = "master_name";
	/**
	 * The volume a snapshot belongs to is keyed "master_id", not "id". The name on the line above
	 * is "master_name".
	 */
	public static final String SNAPSHOT_VOLUME_ID_ATTR = "master_id";
	public static final String SNAPSHOT_SG_NAME_ATTR = "sg_name";
	public static final String SNAPSHOT_CG_NAME_ATTR = "cg_name";
	public static final String VOLUME_NAME_ATTR = "name";
	/**
	 * Here "pool" is the volume's pool id, with the name under "pool_name". For consistency
	 * groups, CONSISTENCY_GROUP_POOL_NAME_ATTR uses "pool" for the name instead, so the same
	 * string means different things by object type.
	 */
	public static final String VOLUME_POOL_ID_ATTR = "pool";
	public static final String VOLUME_POOL_NAME_ATTR = "pool_name";
	public static final String VOLUME_CG_ID_ATTR = "cg_id";
	public static final String VOLUME_CG_NAME_ATTR = "cg_name";
	public static final String VOLUME_PROXY_ATTR = "proxy";
	/**
	 * "used_capacity" is a prefix of "used_capacity_MiB" two lines below. A String.startsWith test
	 * on the shorter key therefore also matches the longer one.
	 */
	public static final String VOLUME_SIZE_ATTR = "size";
	public static final String VOLUME_CAPACITY_ATTR = "capacity";
	public static final String VOLUME_USED_CAPACITY_ATTR = "used_capacity";
	public static final String VOLUME_USED_CAPACITY_MIB_ATTR = "used_capacity_MiB";
	public static final String VOLUME_USED_COMPRESSED_CAPACITY_MIB_ATTR = "used_compressed_capacity_MiB";
	public static final String VOLUME_DELETE_PRIORITY_ATTR = "delete_priority";
	public static final String VOLUME_SERIAL_ATTR = "serial";
	public static final String VOLUME_CREATOR_ATTR = "creator";
	public static final String VOLUME_SNAPSHOT_TIME_ATTR = "snapshot_time";
	public static final String VOLUME_SNAPSHOT_TIME_ON_MASTER_ATTR = "snapshot_time_on_master";
	/**
	 * Unlike the pool and domain keys, which use "used_by_snapshots", the volume key is
	 * "capacity_used_by_snapshots_MiB".
	 */
	public static final String VOLUME_USED_BY_SNAPSHOTS_ATTR = "capacity_used_by_snapshots_MiB";
	/**
	 * A computed key; its value, "is_pool_thin", is lower case, unlike the upper-case
	 * COMPUTED_ATTR_* values further down.
	 */
	public static final String COMPUTED_VOLUME_IS_POOL_THIN = "is_pool_thin";
	public static final String VOLUME_COMPRESSED_ATTR = "compressed";
	/**
	 * "saving" is also the value of POOL_COMPRESSION_AGGREGATED_SAVING_ATTR and
	 * POOL_COMPRESSION_SAVING. VOLUME_COMPRESSION_RATIO_ATTR's "ratio" equals
	 * COMPRESSTIMATE_RATIO.
	 */
	public static final String VOLUME_CAPACITY_SAVING_ATTR = "saving";
	public static final String VOLUME_COMPRESSION_RATIO_ATTR = "ratio";
	/**
	 * Same value, "saving_MiB", as POOL_COMPRESSION_SAVING_MIB.
	 */
	public static final String VOLUME_COMPRESSION_SAVING_MIB_ATTR = "saving_MiB";
	public static final String POOL_COMPRESSION_AGGREGATED_SAVING_ATTR = "saving";
	/**
	 * VOLUME_LUN_ID_FIELD and the next three keys all start with "msms_", which sets them apart
	 * from the plain keys above.
	 */
	public static final String VOLUME_LUN_ID_FIELD = "msms_lun_id";
	public static final String VOLUME_MAP_ID_ATTR = "msms_mapping_id";
	public static final String VOLUME_MAP_CREATOR_ATTR = "msms_mapping_creator";
	public static final String OCCUPIED_LUN_ATTR = "msms_occupied_lun";
	/**
	 * Evaluates to "HOST.name". The next line evaluates to "CLUSTER.name".
	 */
	public static final String VOLUME_HOST_NAME_ATTR = "HOST" + ADDED_FIELDS_PREFIX_SEPARATOR + "name";
	public static final String VOLUME_CLUSTER_NAME_ATTR = "CLUSTER" + ADDED_FIELDS_PREFIX_SEPARATOR + "name";
	public static final String POOL_NAME_ATTR = "name";
	public static final String POOL_HARD_SIZE_ATTR = "hard_size";
	public static final String POOL_SOFT_SIZE_ATTR = "soft_size";
	public static final String POOL_USED_BY_VOLUMES_ATTR = "used_by_volumes";
	public static final String POOL_SNAPSHOT_SIZE_ATTR = "snapshot_size";
	public static final String POOL_USED_BY_SNAPSHOTS_ATTR = "used_by_snapshots";
	public static final String POOL_EMPTY_SPACE_HARD_ATTR = "empty_space_hard";
	public static final String POOL_EMPTY_SPACE_SOFT_ATTR = "empty_space_soft";
	public static final String POOL_PERF_CLASS_NAME_ATTR = "perf_class";
	/**
	 * "local_volume_id" is identical to REMOTE_MIRROR_LOCAL_VOLUME_ID_ATTR. It differs from the
	 * xmirror key "local_volume_uid".
	 */
	public static final String DATA_MIGRATION_LOCAL_VOLUME_ID_ATTR = "local_volume_id";
	public static final String DATA_MIGRATION_REMOTE_VOLUME_LUN_ATTR = "remote_volume_lun";
	/**
	 * Evaluates to "VOLUME.pool_name". The seven DATA_MIGRATION_VOLUME_* keys have the same
	 * values, one for one, as the seven OLVM_VOLUME_* keys: "VOLUME." followed by pool_name,
	 * creator, capacity, used_capacity, used_capacity_MiB, size and serial.
	 */
	public static final String DATA_MIGRATION_VOLUME_POOL_NAME_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "pool_name";
	public static final String DATA_MIGRATION_VOLUME_CREATOR_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "creator";
	public static final String DATA_MIGRATION_VOLUME_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "capacity";
	public static final String DATA_MIGRATION_VOLUME_USED_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity";
	public static final String DATA_MIGRATION_VOLUME_USED_CAPACITY_MIB_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity_MiB";
	public static final String DATA_MIGRATION_VOLUME_SIZE_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "size";
	public static final String DATA_MIGRATION_VOLUME_SERIAL_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "serial";
	/**
	 * This key and REMOTE_MIRROR_LOCAL_VOLUME_ID_ATTR are the two entries, in that order, of
	 * REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY.
	 */
	public static final String REMOTE_MIRROR_LOCAL_PEER_ID_ATTR = "local_peer_id";
	public static final String REMOTE_MIRROR_LOCAL_PEER_NAME_ATTR = "local_peer_name";
	public static final String REMOTE_MIRROR_LOCAL_VOLUME_ID_ATTR = "local_volume_id";
	public static final String REMOTE_MIRROR_CURRENT_ROLE_ATTR = "current_role";
	public static final String REMOTE_MIRROR_LOCAL_IS_MASTER_ATTR = "local_is_master";
	public static final String REMOTE_MIRROR_REMOTE_PEER_NAME_ATTR = "remote_peer_name";
	public static final String REMOTE_MIRROR_REMOTE_VOLUME_NAME_ATTR = "remote_volume_name";
	public static final String REMOTE_MIRROR_ACTIVE_ATTR = "active";
	public static final String REMOTE_MIRROR_SYNC_PROGRESS_ATTR = "sync_progress";
	public static final String REMOTE_MIRROR_SYNC_STATE_ATTR = "sync_state";
	public static final String REMOTE_MIRROR_MIRROR_ERROR_ATTR = "mirror_error";
	/**
	 * The REMOTE_MIRROR_VOLUME_* keys have the same strings as the VOLUME_* keys with the matching
	 * suffix, from "size" through "snapshot_time_on_master". They are separate literals, though,
	 * so the two groups can drift apart if one is edited.
	 */
	public static final String REMOTE_MIRROR_VOLUME_SIZE_ATTR = "size";
	public static final String REMOTE_MIRROR_VOLUME_CAPACITY_ATTR = "capacity";
	public static final String REMOTE_MIRROR_VOLUME_USED_CAPACITY_ATTR = "used_capacity";
	public static final String REMOTE_MIRROR_VOLUME_USED_CAPACITY_MIB_ATTR = "used_capacity_MiB";
	public static final String REMOTE_MIRROR_VOLUME_SERIAL_ATTR = "serial";
	public static final String REMOTE_MIRROR_VOLUME_POOL_NAME_ATTR = "pool_name";
	public static final String REMOTE_MIRROR_VOLUME_CG_ID_ATTR = "cg_id";
	public static final String REMOTE_MIRROR_VOLUME_CG_NAME_ATTR = "cg_name";
	public static final String REMOTE_MIRROR_VOLUME_SNAPSHOT_TIME_ATTR = "snapshot_time";

	public static final String REMOTE_MIRROR_VOLUME_SNAPSHOT_TIME_ON_MASTER_ATTR = "snapshot_time_on_master";
	/**
	 * "domain_uid" is also the value of DOMAIN_UID, POOL_COMPRESSION_DOMAIN_UID and the single
	 * entry of DOMAIN_UID_ARR.
	 */
	public static final String REMOTE_MIRROR_DOMAIN_ID_ATTR = "domain_uid";
	public static final String REMOTE_MIRROR_DOMAIN_NAME_ATTR = "domain_name";
	public static final String REMOTE_MIRROR_PART_OF_XMIRROR_ATTR = "part_of_xmirror";
	public static final String REMOTE_MIRROR_OBJECT_TYPE_ATT = "mirror_object";
	public static final String REMOTE_MIRROR_DESIGNATION_ATTR = "designation";
	public static final String REMOTE_MIRROR_IS_STANDBY_ATTR = "is_standby";
	public static final String REMOTE_MIRROR_REMOTE_MIRROR_ID_ATTR = "remote_mirror_id";
	public static final String REMOTE_MIRROR_LOCAL_MIRROR_ID_ATTR = "local_mirror_id";
	/**
	 * "xmirror_uid" differs from THREE_WAY_XMIRROR_ID ("xmirror_id") and
	 * MIRRORED_VOLUME_GLOBAL_3WAY_ID ("xmirror_gid"), so the three are not interchangeable.
	 */
	public static final String REMOTE_MIRROR_XMIRROR_ID_ATTR = "xmirror_uid";
	public static final String REMOTE_MIRROR_INIT_TYPE_ATTR = "init_type";
	/**
	 * Unlike its neighbours, this value has no "MSMS_" prefix ("MERGE_PRIMARY_SYSTEM_ID"). It must
	 * be looked up by exactly this string.
	 */
	public static final String MERGED_REMOTE_MIRROR_PRIMARY_SYSTEM_ID_ATTR = "MERGE_PRIMARY_SYSTEM_ID";
	/**
	 * The upper-case "MSMS_" keys from here to the cg-mirroring ids come in LOCAL/REMOTE pairs
	 * with matching suffixes. For example, "MSMS_LOCAL_ROLE" pairs with "MSMS_REMOTE_ROLE".
	 */
	public static final String REMOTE_MIRROR_LOCAL_ROLE_ATTR = "MSMS_LOCAL_ROLE";
	public static final String REMOTE_MIRROR_REMOTE_ROLE_ATTR = "MSMS_REMOTE_ROLE";
	public static final String REMOTE_MIRROR_REMOTE_ACTIVE_ATTR = "MSMS_REMOTE_ACTIVE";
	public static final String REMOTE_MIRROR_LOCAL_ACTIVE_ATTR = "MSMS_LOCAL_ACTIVE";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_SYSTEM_ID_ATTR = "MSMS_LOCAL_SYSTEM_ID";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_SYSTEM_ID_ATTR = "MSMS_REMOTE_SYSTEM_ID";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_SYSTEM_NAME_ATTR = "MSMS_LOCAL_SYSTEM_NAME";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_SYSTEM_NAME_ATTR = "MSMS_REMOTE_SYSTEM_NAME";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_SYSTEM_OR_TARGET_ATTR = "MSMS_LOCAL_SYSTEM_OR_TARGET";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_SYSTEM_OR_TARGET_ATTR = "MSMS_REMOTE_SYSTEM_OR_TARGET";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_MIRROR_ID_ATTR = "MSMS_LOCAL_MIRROR_ID";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_MIRROR_ID_ATTR = "MSMS_REMOTE_MIRROR_ID";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_PEER_ID_ATTR = "MSMS_LOCAL_PEER_ID";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_PEER_ID_ATTR = "MSMS_REMOTE_PEER_ID";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_PEER_NAME_ATTR = "MSMS_LOCAL_PEER_NAME";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_PEER_NAME_ATTR = "MSMS_REMOTE_PEER_NAME";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_DOMAIN_ID_ATTR = "MSMS_LOCAL_DOMAIN_ID";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_DOMAIN_ID_ATTR = "MSMS_REMOTE_DOMAIN_ID";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_DOMAIN_NAME_ATTR = "MSMS_LOCAL_DOMAIN_NAME";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_DOMAIN_NAME_ATTR = "MSMS_REMOTE_DOMAIN_NAME";
	public static final String MERGED_REMOTE_MIRROR_LOCAL_POOL_NAME_ATTR = "MSMS_LOCAL_POOL_NAME";
	public static final String MERGED_REMOTE_MIRROR_REMOTE_POOL_NAME_ATTR = "MSMS_REMOTE_POOL_NAME";
	public static final String MERGED_MIRRORED_VOLUME_LOCAL_CG_MIRRORING_ID_ATTR = "MSMS_MIRRORED_VOLUME_LOCAL_CG_MIRRORING_ID";
	public static final String MERGED_MIRRORED_VOLUME_REMOTE_CG_MIRRORING_ID_ATTR = "MSMS_MIRRORED_VOLUME_REMOTE_CG_MIRRORING_ID";
	/**
	 * Third name for "mirror_error", after REMOTE_MIRROR_MIRROR_ERROR_ATTR. OLVM_MIRROR_ERROR_ATTR
	 * has the same value too.
	 */
	public static final String REMOTE_MIRROR_ERROR_ATTR = "mirror_error";
	public static final String REMOTE_MIRROR_IS_MERGED_ATTR = "MSMS_IS_MERGED";
	public static final String MERGED_REMOTE_MIRROR_HAS_ROLE_CONFLICT_ATTR = "MSMS_MERGED_ROLE_CONFLICT";
	public static final String MERGED_REMOTE_MIRROR_MASTER_SYNC_STATUS_ATTR = "MSMS_MERGED_MASTER_SYNC_STATUS";
	/**
	 * Both sort-value keys are lower case and start with "msms_".
	 */
	public static final String MIRRORING_STATUS_SORT_VALUE_ATTR = "msms_mirroring_status_sort_value";
	public static final String CG_AND_THREE_WAY_MIRRORING_NAMES_SORT_VALUE_ATTR = "msms_cg_and_3_way_mirroring_names_sort_value";
	/**
	 * Same value as REMOTE_MIRROR_REMOTE_MIRROR_ID_ATTR, "remote_mirror_id".
	 */
	public static final String REMOTE_MIRROR_ID_ATTR = "remote_mirror_id";
	public static final String REMOTE_MIRROR_CONNECTED_ATTR = "connected";
	public static final String REMOTE_MIRROR_LOCAL_OBJECT_CREATOR_ATTR = "local_object_creator";
	public static final String REMOTE_MIRROR_ELEMENT_ID_ATTR = "element_id";
	/**
	 * "creator" is shared with VOLUME_CREATOR_ATTR, MAP_CREATOR_ATTR, XMIRROR_CREATOR_ATTR,
	 * XMIRROR_CREATOR and POOL_COMPRESSION_CREATOR.
	 */
	public static final String MIRRORED_OBJECT_CREATOR_ATTR = "creator";
	public static final String IS_MIRRORED_ATTR = "IS_MIRORRED";
	public static final String MIRRORED_VOLUME_MERGED_CG_ID_ATTR = "MIRRORED_VOLUME_MERGED_CG_ID";
	public static final String MIRRORED_CG_MERGED_ID_ATTR = "MIRRORED_CG_MERGED_ID";
	public static final String SNAPSHOT_GROUP_NAME_ATTR = "name";
	public static final String SNAPSHOT_GROUP_CG_NAME_ATTR = "cg";
	public static final String SNAPSHOT_GROUP_DELETE_PRIORITY_ATTR = "delete_priority";
	public static final String SNAPSHOT_GROUP_LOCKED_ATTR = "locked";
	/**
	 * SNAPSHOT_GROUP_DESCRIPTOR_ATTR and SNAPSHOT_GROUP_CUSTOMIZED_ID_ATTR both equal
	 * "snap_group_descriptor", so they name one key.
	 */
	public static final String SNAPSHOT_GROUP_DESCRIPTOR_ATTR = "snap_group_descriptor";
	public static final String SNAPSHOT_GROUP_CUSTOMIZED_ID_ATTR = "snap_group_descriptor";
	public static final String CONSISTENCY_GROUP_NAME_ATTR = "name";
	public static final String CONSISTENCY_GROUP_POOL_ID_ATTR = "pool_id";
	public static final String CONSISTENCY_GROUP_POOL_NAME_ATTR = "pool";
	public static final String CONSISTENCY_GROUP_MIRRORED_ATTR = "mirrored";
	public static final String HOST_NAME_ATTR = "name";
	/**
	 * A host's cluster id is under "cluster_id" and its cluster name under "cluster". Names here
	 * are not under "cluster_name".
	 */
	public static final String HOST_CLUSTER_ID_ATTR = "cluster_id";
	public static final String HOST_CLUSTER_NAME_ATTR = "cluster";
	/**
	 * "map_id" is shared with CLUSTER_MAP_ID_ATTR. Volume-side mapping ids use "msms_mapping_id"
	 * instead.
	 */
	public static final String HOST_MAP_ID_ATTR = "map_id";
	/**
	 * The host and cluster volume sums are "VOLUME.size" and "VOLUME.used_capacity". These are the
	 * same strings as the per-volume data migration and OLVM keys.
	 */
	public static final String HOST_VOLUMES_SUM_SIZE_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "size";
	public static final String HOST_VOLUMES_SUM_USED_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity";
	public static final String HOST_PERF_CLASS_NAME_ATTR = "perf_class";
	public static final String CLUSTER_NAME_ATTR = "name";
	public static final String CLUSTER_MAP_ID_ATTR = "map_id";
	public static final String CLUSTER_VOLUMES_SUM_SIZE_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "size";
	public static final String CLUSTER_VOLUMES_SUM_USED_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity";
	/**
	 * A port's name is under "port_name" and its host under "host". HOST_NAME_ATTR uses plain
	 * "name" instead.
	 */
	public static final String PORT_NAME_ATTR = "port_name";
	public static final String PORT_HOST_NAME_ATTR = "host";
	public static final String HOST_CONNECTIVITY_HOST_PORT = "host_port";
	public static final String HOST_CONNECTIVITY_LOCAL_FC_PORT = "local_fc_port";
	public static final String HOST_CONNECTIVITY_LOCAL_ISCSI_PORT = "local_iscsi_port";
	public static final String HOST_CONNECTIVITY_MODULE_PORT = "module";
	public static final String USER_USER_GROUP_ATTR = "group";
	public static final String USER_GROUP_NAME_ATTR = "name";
	public static final String IPINERFACE_TYPE_ATTR = "type";
	/**
	 * String.equals is case-sensitive, so a "type" value of "iscsi" or "ISCSI" does not equal this
	 * constant; only equalsIgnoreCase would match it.
	 */
	public static final String IPINERFACE_TYPE_ISCSI_ATTR_VALUE = "iSCSI";
	/**
	 * The "-" status delimiter and the "," delimiter for multiple statuses are different
	 * characters, so neither is mistaken for the other inside one encoded value.
	 */
	public static final String HARDWARE_MODULE_ENCODED_STATUS_DELIMITER = "-";
	public static final String HARDWARE_MODULE_ENCODED_MULTILE_STATUSES_DELIMITER = ",";
	/**
	 * The module, disk, SSD and service component ids all use "component_id". The disk and SSD
	 * links to their module share "msms_module_compoent_id", while ports use "module_id".
	 */
	public static final String HARDWARE_MODULE_COMPONENT_ID_ATTR = "component_id";
	public static final String HARDWARE_DISK_COMPONENT_ID_ATTR = "component_id";
	public static final String HARDWARE_SSD_COMPONENT_ID_ATTR = "component_id";
	public static final String HARDWARE_SERVICE_COMPONENT_ID_ATTR = "component_id";
	public static final String HARDWARE_DISK_MODULE_COMPONENT_ID_ATTR = "msms_module_compoent_id";
	public static final String HARDWARE_PORT_MODULE_COMPONENT_ID_ATTR = "module_id";
	public static final String HARDWARE_SSD_MODULE_COMPONENT_ID_ATTR = "msms_module_compoent_id";
	/**
	 * "msms_module_composite_status" is a different key from MODULE_COMPOSITE_STATUS_ATTR's
	 * "msms_module_combined_status".
	 */
	public static final String HARDWARE_MODULE_STATUS_SORT_ATTR = "msms_module_composite_status";
	public static final String OLVM_RELATED_VOLUME_ID_ATTR = "related_vol_uid";
	public static final String OLVM_ACTIVE_ATTR = "active";
	public static final String OLVM_SYNC_PROGRESS_ATTR = "sync_progress";
	public static final String OLVM_STATE_ATTR = "state";
	public static final String OLVM_PHASE_ATTR = "phase";
	public static final String OLVM_MIRROR_ERROR_ATTR = "mirror_error";
	public static final String OLVM_VOLUME_POOL_NAME_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "pool_name";
	public static final String OLVM_VOLUME_CREATOR_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "creator";
	public static final String OLVM_VOLUME_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "capacity";
	public static final String OLVM_VOLUME_USED_CAPACITY_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity";
	public static final String OLVM_VOLUME_USED_CAPACITY_MIB_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR
			+ "used_capacity_MiB";
	public static final String OLVM_VOLUME_SIZE_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "size";
	public static final String OLVM_VOLUME_SERIAL_ATTR = "VOLUME" + ADDED_FIELDS_PREFIX_SEPARATOR + "serial";
	/**
	 * Each phase has two values: an upper-case constant form and a short lower-case word.
	 * "OLVM_PHASE_MIGRATION" and "migration" are unequal even under equalsIgnoreCase, so a test
	 * for one form never matches the other.
	 */
	public static final String OLVM_PHASE_MIGRATION_VALUE_1 = "OLVM_PHASE_MIGRATION";
	public static final String OLVM_PHASE_MIGRATION_VALUE_2 = "migration";
	/**
	 * The ready phase likewise has two unequal forms, "OLVM_PHASE_PROXY_READY" and "ready".
	 */
	public static final String OLVM_PHASE_READY_VALUE_1 = "OLVM_PHASE_PROXY_READY";
	public static final String OLVM_PHASE_READY_VALUE_2 = "ready";
	public static final String PERF_CLASS_NAME_ATTR = "name";
	/**
	 * Performance class limits are read as "max_iops" and "max_bw". The computed forms are
	 * COMPUTED_ATTR_PERF_CLASS_IOPS and COMPUTED_ATTR_PERF_CLASS_BW.
	 */
	public static final String PERF_CLASS_MAX_IOPS_ATTR = "max_iops";
	public static final String PERF_CLASS_MAX_BW_ATTR = "max_bw";
	public static final String MODULE_STATUS_ATTR = "status";
	public static final String MODULE_ENCODED_STATUS_ATTR = "encoded_status";
	public static final String MODULE_IO_ALLOWED_ATTR = "io_allowed";
	public static final String MODULE_FC_PORT_COUNT_ATTR = "fc_port_count";
	public static final String MODULE_ETHERNET_PORT_COUNT_ATTR = "ethernet_port_count";
	/**
	 * The "msms_" module keys below are distinct strings from the server-style module keys above,
	 * such as "status" and "io_allowed".
	 */
	public static final String MODULE_CONTAINS_DISK_WITH_PROBLEM = "msms_contains_disk_with_problem";
	public static final String MODULE_CONTAINS_SSD_WITH_PROBLEM = "msms_contains_ssd_with_problem";
	public static final String MODULE_COMPOSITE_STATUS_ATTR = "msms_module_combined_status";
	public static final String MODULE_STATUS_FOR_SORT_ATTR = "msms_module_status_for_sort";
	public static final String LUN_ELEMENT = "lun";
	public static final String MAP_LUN_VOLUME_ID_ATTR = "volume_id";
	public static final String MAP_CREATOR_ATTR = "creator";
	/**
	 * The value mixes an underscore and a hyphen ("MSMS_system-id"). A key spelled with two
	 * underscores would not match.
	 */
	public static final String MSMS_SYSTEM_ID_ATTR = "MSMS_system-id";
	/**
	 * The value is "OBJCET_TYPE" exactly as written here.
	 */
	public static final String OBJCET_TYPE_ATTR = "OBJCET_TYPE";
	public static final String PARENT_PRIMARY_KEY_ATTR = "PARENT_PRIMARY_KEY";
	public static final String GUI_PARENT_PRIMARY_KEY_ATTR = "GUI_PARENT_PRIMARY_KEY";

	public static final String VOLUME_SET = "VOLUME_SET";
	public static final String CG_SET = "CG_SET";
	/**
	 * The value is "CHILD_COUNT", not the constant's name.
	 */
	public static final String HAS_MORE_CHILDREN_COUNT = "CHILD_COUNT";
	public static final String PARENT_TYPE = "PARENT_TYPE";

	public static final String MIRRORED_VOLUMES_ORPHAN_HOLDER = "MIRRORED_VOLUMES_ORPHAN_HOLDER";
	public static final String PERF_CLASS_HOSTS_SET = "PERF_CLASS_HOSTS_SET";
	public static final String PERF_CLASS_POOLS_SET = "PERF_CLASS_POOLS_SET";
	public static final String PERF_CLASS_DOMAINS_SET = "PERF_CLASS_DOMAINS_SET";

	public static final String MODULE_DISKS_SET = "MODULE_DISKS_SET";
	public static final String MODULE_PORTS_SET = "MODULE_PORTS_SET";
	public static final String MODULE_SSDS_SET = "MODULE_SSDS_SET";
	/**
	 * The three module set status keys differ only in their middle word ("ssd_set", "disks_set",
	 * "services_set").
	 */
	public static final String MODULE_SSDS_SET_COMPOSITE_STATUS_ATTR = "msms_module_ssd_set_combined_status";
	public static final String MODULE_DISKS_SET_COMPOSITE_STATUS_ATTR = "msms_module_disks_set_combined_status";
	public static final String MODULE_SERVICES_SET_COMPOSITE_STATUS_ATTR = "msms_module_services_set_combined_status";

	public static final String COMPUTED_ATTR_VOLUME_COUPLING_STATUS = "VOLUME_COUPLING_STATUS";
	public static final String COMPUTED_ATTR_POOL_TYPE = "POOL_TYPE";
	public static final String COMPUTED_ATTR_POOL_USAGE = "POOL_USAGE";
	/**
	 * The value is "POOL_SNAPSHOT_USAGE", the snapshot partner of COMPUTED_ATTR_POOL_USAGE
	 * ("POOL_USAGE").
	 */
	public static final String COMPUTED_ATTR_POOL_SNAPSHOIT_USAGE = "POOL_SNAPSHOT_USAGE";
	public static final String COMPUTED_ATTR_MIGRATION_STATUS_IMAGE = "MIGRATION_STATUS_IMAGE";
	public static final String COMPUTED_ATTR_MIRROR_REMOTE_VOLUME = "MIRROR_REMOTE_VOLUME";
	public static final String COMPUTED_ATTR_OLVM_STATUS_IMAGE = "OLVM_STATUS_IMAGE";
	public static final String COMPUTED_ATTR_OLVM_PHASE = "OLVM_PHASE";
	public static final String COMPUTED_ATTR_PERF_CLASS_IOPS = "PERF_CLASS_IOPS";
	public static final String COMPUTED_ATTR_PERF_CLASS_BW = "PERF_CLASS_BW";
	/**
	 * "id" and "name" for cross-system consistency groups are the generic ID_ATTR and NAME_ATTR
	 * strings. CSSG_ID_ATTR and CSSG_NAME_ATTR share them as well.
	 */
	public static final String CSCG_ID_ATTR = "id";
	public static final String CSCG_NAME_ATTR = "name";

	public static final String CSCG_SYSTEM_IDS_WITH_NAMES_ATTR = "CSCG_SYSTEM_IDS";
	public static final String CSCG_NOT_IN_REQUEST_SYSTEMS_IDS_ATTR = "CSCG_NOT_IN_REQUEST_SYSTEMS_IDS";
	public static final String CSCG_MISSING_SYSTEMS_PERSISTENT_IDS_ATTR = "CSCG_MISSING_SYSTEMS_PERSISTENT_IDS";
	public static final String CSCG_CGS_COUNT_ATTR = "CSCG_CGS_COUNT";
	public static final String CSCG_PRIVILEGED_CGS_COUNT_ATTR = "CSCG_PRIVILEGED_CGS_COUNT";
	public static final String CSCG_NOT_PRIVILEGED_SYSTEMS_ATTR = "CSCG_NOT_PRIVILEGED_SYSTEMS";
	/**
	 * The CSCG keys up to here are upper case. The last two start with lower-case "msms_cscg_".
	 */
	public static final String CSCG_AGGRIGATED_CGS_ATTR = "msms_cscg_aggr_cgs";
	public static final String CSCG_ALL_CGS_ACCESSIBLE_ATTR = "msms_cscg_all_cgs_accessible";

	public static final String CSSG_ID_ATTR = "id";
	public static final String CSSG_NAME_ATTR = "name";
	public static final String CSSG_CSCG_ID_ATTR = "cscg_id";
	/**
	 * CSSG_CSCG_NAME_ATTR, CSCG_CGS_CSCG_NAME_ATTR and CSSG_SGS_CSCG_NAME_ATTR all equal
	 * "CSSG_CSCG_NAME_ATTR", so they name one key.
	 */
	public static final String CSSG_CSCG_NAME_ATTR = "CSSG_CSCG_NAME_ATTR";
	public static final String CSSG_SGS_COUNT_ATTR = "CSSG_SGS_COUNT";
	public static final String CSSG_MISSING_OR_NOT_PRIVILEDGED_SGS_ATTR = "CSSG_MISSING_OR_NOT_PRIVILEDGED_SGS";
	public static final String CSSG_SYSTEM_IDS_ATTR = "CSSG_SYSTEM_IDS";
	/**
	 * "delete_priority" and "locked" are also the snapshot group keys
	 * SNAPSHOT_GROUP_DELETE_PRIORITY_ATTR and SNAPSHOT_GROUP_LOCKED_ATTR.
	 * VOLUME_DELETE_PRIORITY_ATTR is "delete_priority" too.
	 */
	public static final String CSSG_DELETE_PRIORITY_ATTR = "delete_priority";
	public static final String CSSG_LOCKED_ATTR = "locked";

	public static final String CSCG_CGS_CG_ID_ATTR = "cg_id";
	public static final String CSCG_CGS_SYSTEM_ATTR = "system";
	public static final String CSCG_CGS_CSCG_ID_ATTR = "cscg_id";
	public static final String CSCG_CGS_CSCG_NAME_ATTR = "CSSG_CSCG_NAME_ATTR";
	/**
	 * Both values equal their own constant names.
	 */
	public static final String CSCG_CGS_PARENT_ID_ATTR = "CSCG_CGS_PARENT_ID_ATTR";
	public static final String CSCG_CGS_UNMONITORED_SYSTEM_PERSISTENT_ID = "CSCG_CGS_UNMONITORED_SYSTEM_PERSISTENT_ID";

	public static final String CSSG_SGS_SG_ID_ATTR = "sg_id";
	public static final String CSSG_SGS_CG_ID_ATTR = "cg_id";
	public static final String CSSG_SGS_SYSTEM_ATTR = "system";
	public static final String CSSG_SGS_CSSG_ID_ATTR = "cssg_id";
	public static final String CSSG_SGS_CSCG_ID_ATTR = "cscg_id";
	public static final String CSSG_SGS_CSCG_NAME_ATTR = "CSSG_CSCG_NAME_ATTR";
	/**
	 * The value is "CROSS_SYSTEM_SG_NAME_ATTR", which differs from the constant's name.
	 */
	public static final String CSSG_SGS_CSSG_NAME_ATTR = "CROSS_SYSTEM_SG_NAME_ATTR";

	public static final String EMPTY_STRING = "";
	/**
	 * '!' is character 33, so under String.compareTo "!" sorts before any string that starts with
	 * a letter or digit. A string starting with a space or a control character would still sort
	 * ahead of it.
	 */
	public static final String LOWER_THAN_OBJECTS_NAME_STRING_VAL = "!";
	public static final String ZERO = "0";
	public static final String NONE = "none";
	/**
	 * DEFAULT_ID_ORPHAN_VALUE, VOLUME_NOT_IN_CG_VALUE and VOLUME_NOT_IN_MIRRORED_CG_VALUE refer to
	 * ZERO, so all three are "0" and change together if ZERO changes.
	 */
	public static final String DEFAULT_ID_ORPHAN_VALUE = ZERO;
	public static final String VOLUME_NOT_IN_CG_VALUE = ZERO;
	public static final String VOLUME_NOT_IN_MIRRORED_CG_VALUE = ZERO;
	/**
	 * "-1" is also REMOTE_MIRROR_NOT_IN_XMIRROR_VALUE. The two are separate literals, not one
	 * constant.
	 */
	public static final String MIRROR_NOT_IN_XMIRROR_VALUE = "-1";
	/**
	 * '~' is not a regular-expression metacharacter, so String.split("~") divides on the literal
	 * tilde.
	 */
	public static final String ID_SYSTEM_SEPARETOR = "~";

	/**
	 * The array holds two keys: "local_peer_id" at index 0 and "local_volume_id" at index 1. final
	 * fixes only the array reference, not the array's contents.
	 */
	public static final String[] REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY = new String[] {
			REMOTE_MIRROR_LOCAL_PEER_ID_ATTR, REMOTE_MIRROR_LOCAL_VOLUME_ID_ATTR };
	/**
	 * Mixed case, "Master" and "Slave". equals against "master" is false.
	 */
	public static final String MIRRORING_ROLE_MASTER = "Master";
	public static final String MIRRORING_ROLE_SLAVE = "Slave";
	public static final String DOMAIN_UID = "domain_uid";
	/**
	 * The single element is the literal "domain_uid", not a reference to DOMAIN_UID. Editing
	 * DOMAIN_UID would leave this array unchanged.
	 */
	public static final String[] DOMAIN_UID_ARR = new String[] { "domain_uid" };

	public static final String GP_NAME_ATT = "name";
	public static final String GP_THICK_POOL_ID_ATT = "thick_pool_id";
	public static final String GP_THIN_POOL_ID_ATT = "thin_pool_id";
	public static final String GP_META_POOL_ID_ATT = "meta_pool_id";
	/**
	 * "gp_name" differs from GP_NAME_ATT, which is plain "name".
	 */
	public static final String GP_NAME_FIELD_ATT = "gp_name";

	// xmirror fields
	public static final String LOCAL_VOLUME_NAME = "local_volume_name";
	/**
	 * LOCAL_VOLUME_ID is "local_volume_uid", the same as XMIRROR_VOLUME_ID_ATTR and
	 * XMIRROR_VOLUME_ID. LOCAL_VOLUME_NAME matches XMIRROR_VOLUME_NAME_ATTR and
	 * XMIRROR_VOLUME_NAME in the same way.
	 */
	public static final String LOCAL_VOLUME_ID = "local_volume_uid";
	public static final String REMOTE_MIRROR_TARGET_ID = "target_id";
	public static final String REMOTE_MIRROR_TARGET_NAME = "target_name";
	/**
	 * The per-system keys THREE_WAY_SYSTEMn_IS_STANDBY_MIRROR_DEFINED are built from this
	 * constant, so editing it renames all three. XMIRROR_STANDBY_DEFINED holds the same text as a
	 * separate literal.
	 */
	public static final String IS_STANDBY_MIRROR_DEFINED = "is_standby_mirror_defined";

	public static final String XMIRROR_STANDBY_LRS_EXISTS = "standby_lrs_exists";
	public static final String XMIRROR_VOLUME_ID_ATTR = "local_volume_uid";
	public static final String XMIRROR_VOLUME_NAME_ATTR = "local_volume_name";
	public static final String XMIRROR_CREATOR_ATTR = "creator";

	// Mirroring
	public static final String MIRRORED_VOLUME_MIRRORED_CG_ID_ATTR = "MIRRORED_CG_ID";
	public static final String MIRRORED_VOLUME_MIRRORED_CG_MIRRORING_ID_ATTR = "MIRRORED_VOLUME_MIRRORED_CG_MIRRORING_ID";
	public static final String MIRRORED_VOLUME_MIRRORED_CG_REMOTE_MIRRORING_ID_ATTR = "MIRRORED_VOLUME_MIRRORED_CG_REMOTE_MIRRORING_ID";
	// xmirror common identifiers
	public static final String MIRRORED_VOLUME_GLOBAL_3WAY_ID = "xmirror_gid";
	// flag to conirm that a volume has a three way database
	public static final String SEARCH_MIRRORED_VOLUME_HAS_XMIRROR_ATTR = "xmirror";

	/**
	 * These three values equal THREE_WAY_SYSTEM1_SYSTEM_ID, THREE_WAY_SYSTEM2_SYSTEM_ID and
	 * THREE_WAY_SYSTEM3_SYSTEM_ID, for example "system_1:systemId". They are written as literals,
	 * not derived from THREE_WAY_SYSTEM_PREFIX.
	 */
	public static final String THREE_WAY_MIRROR_SYSTEM_1_SYSTEM_ID = "system_1:systemId";
	public static final String THREE_WAY_MIRROR_SYSTEM_2_SYSTEM_ID = "system_2:systemId";
	public static final String THREE_WAY_MIRROR_SYSTEM_3_SYSTEM_ID = "system_3:systemId";
	public static final String DOMAIN_HARD_CAPACITY = "hard_capacity";
	public static final String DOMAIN_SOFT_CAPACITY = "soft_capacity";
	public static final String DOMAIN_USED_CAPACITY = "used_capacity";
	public static final String DOMAIN_FREE_SOFT_CAPACITY = "free_soft_capacity";
	public static final String DOMAIN_FREE_HARD_CAPACITY = "free_hard_capacity";
	public static final String DOMAIN_MAX_POOLS = "max_pools";
	public static final String DOMAIN_USED_POOLS = "used_pools";
	public static final String DOMAIN_MAX_VOLUMES = "max_volumes";
	public static final String DOMAIN_USED_VOLUMES = "used_volumes";
	public static final String DOMAIN_MAX_CGS = "max_cgs";
	public static final String DOMAIN_USED_CGS = "used_cgs";
	public static final String DOMAIN_MAX_MIRRORS = "max_mirrors";
	public static final String DOMAIN_USED_MIRRORS = "used_mirrors";
	/**
	 * The data migration counts use "max_dms" and "used_dms", but the derived keys below use
	 * "dm_uasage" and "dm_free", without the "s".
	 */
	public static final String DOMAIN_MAX_DMS = "max_dms";
	public static final String DOMAIN_USED_DMS = "used_dms";
	/**
	 * Each usage key ends in "_uasage", spelled exactly as shown.
	 */
	public static final String DOMAIN_POOLS_USAGE = "pools_uasage";
	public static final String DOMAIN_VOLUMES_USAGE = "volumes_uasage";
	public static final String DOMAIN_CGS_USAGE = "cgs_uasage";
	public static final String DOMAIN_MIRRORS_USAGE = "mirrors_uasage";
	public static final String DOMAIN_DMS_USAGE = "dm_uasage";
	public static final String DOMAIN_POOLS_FREE = "pools_free";
	public static final String DOMAIN_VOLUMES_FREE = "volumes_free";
	public static final String DOMAIN_CGS_FREE = "cgs_free";
	public static final String DOMAIN_MIRRORS_FREE = "mirrors_free";
	public static final String DOMAIN_DMS_FREE = "dm_free";

	public static final String DOMAIN_PERF_CLASS_NAME_ATTR = "perf_class";
	/**
	 * "used_hard_capacity" is a separate key from "used_capacity", which is DOMAIN_USED_CAPACITY.
	 */
	public static final String DOMAIN_USED_HARD_CAPACITY = "used_hard_capacity";
	public static final String DOMAIN_USED_BY_SNAPSHOTS_ATTR = "used_by_snapshots";
	public static final String DOMAIN_USED_BY_VOLUMES_ATTR = "used_by_volumes";
	public static final String DOMAIN_NAME_ATT = "domain_name";
	public static final String FULLY_MANAGED_ATT = "fully_managed";

	// sort fields
	public static final String DOMAIN_NAME_SORT_ATT = "msms_domain_name_sort";
	public static final String DOMAIN_SAVING_SORT_ATT = "msms_domain_saving_sort";
	public static final String GLOBAL_DOMAIN_ID_ATT = "msms_backup_id_attr";

	/**
	 * "non-domain" and "no-domain" differ by two letters and NONE is "none", so these three must
	 * not be swapped.
	 */
	public static final String NON_DOMAIN = "non-domain";
	public static final String NO_DOMAIN_ATT = "no-domain";

	public static final String XMIRROR_GLOBAL_ID = "xmirror_global_id";
	public static final String XMIRROR_NAME = "name";
	public static final String XMIRROR_ROLE = "xmirror_role";
	public static final String XMIRROR_STATE = "xmirror_state";
	public static final String XMIRROR_STANDBY_STATE = "standby_mirror_state";
	public static final String XMIRROR_STANDBY_DEFINED = "is_standby_mirror_defined";
	public static final String XMIRROR_NUM_OF_MIRRORS = "num_of_mirrors";
	/**
	 * "Active" is capitalised, unlike the "active" keys used for mirrors and OLVM.
	 */
	public static final String THREE_WAY_ACTIVE = "Active";
	/**
	 * Same value as REMOTE_MIRROR_SYNC_STATE_ATTR, "sync_state".
	 */
	public static final String THREE_WAY_SYNC_STATUS = "sync_state";
	public static final String XMIRROR_VOLUME_NAME = "local_volume_name";
	public static final String XMIRROR_VOLUME_ID = "local_volume_uid";
	/**
	 * "systemId" is the text after the colon in each per-system id key. For example,
	 * "system_1:systemId" splits at its only colon into "system_1" and "systemId".
	 */
	public static final String XMIRROR_SYSTEM_ID = "systemId";
	public static final String THREE_WAY_ERRORS = "Errors";
	public static final String THREE_WAY_CHILDREN_ERRORS = "three_way_childred_errors";
	public static final String XMIRROR_SYSTEM_SERIAL = "system_serial";
	public static final String XMIRROR_SYSTEM_NAME = "system_name";
	public static final String THREE_WAY_XMIRROR_ID = "xmirror_id";
	public static final String XMIRROR_IS_STANDALONE = "is_standalone";
	public static final String THREE_WAY_ROLE_CONFLICT = "ROLE_CONFLICT";
	public static final String XMIRROR_MASTER_TARGET_NAME = "master_target_name";
	/**
	 * The master, smaster and slave target name keys are the suffixes that the per-system target
	 * keys append after "n:".
	 */
	public static final String XMIRROR_SMASTER_TARGET_NAME = "smaster_target_name";
	public static final String XMIRROR_SLAVE_TARGET_NAME = "slave_target_name";
	public static final String XMIRROR_CREATOR = "creator";

	// three way system mirror attr
	public static final String THREE_WAY_SYSTEM_PREFIX = "system_";
	/**
	 * Each per-system key is "system_" + digit + ":" + suffix. For example, this one is
	 * "system_1:xmirror_id". The suffix after the colon equals the unprefixed constant:
	 * THREE_WAY_XMIRROR_ID here, then XMIRROR_NAME, XMIRROR_SYSTEM_ID and so on down the block.
	 */
	public static final String THREE_WAY_SYSTEM1_XMIRROR_ID = THREE_WAY_SYSTEM_PREFIX + "1:xmirror_id";
	public static final String THREE_WAY_SYSTEM1_XMIRROR_NAME = THREE_WAY_SYSTEM_PREFIX + "1:name";
	public static final String THREE_WAY_SYSTEM1_SYSTEM_ID = THREE_WAY_SYSTEM_PREFIX + "1:systemId";
	public static final String THREE_WAY_SYSTEM1_SYSTEM_NAME = THREE_WAY_SYSTEM_PREFIX + "1:system_name";
	/**
	 * The name and uid suffixes are literals, so editing XMIRROR_VOLUME_NAME or XMIRROR_VOLUME_ID
	 * does not change these keys.
	 */
	public static final String THREE_WAY_SYSTEM1_VOLUME_NAME = THREE_WAY_SYSTEM_PREFIX + "1:local_volume_name";
	public static final String THREE_WAY_SYSTEM1_VOLUME_ID = THREE_WAY_SYSTEM_PREFIX + "1:local_volume_uid";
	public static final String THREE_WAY_SYSTEM1_STATE = THREE_WAY_SYSTEM_PREFIX + "1:xmirror_state";
	public static final String THREE_WAY_SYSTEM1_SERIAL = THREE_WAY_SYSTEM_PREFIX + "1:system_serial";
	public static final String THREE_WAY_SYSTEM1_ROLE = THREE_WAY_SYSTEM_PREFIX + "1:xmirror_role";
	public static final String THREE_WAY_SYSTEM1_IS_STANDALONE = THREE_WAY_SYSTEM_PREFIX + "1:is_standalone";
	/**
	 * Evaluates to "system_1:is_standby_mirror_defined". This key and the target and creator keys
	 * below are derived from constants, unlike the literal-suffix keys above.
	 */
	public static final String THREE_WAY_SYSTEM1_IS_STANDBY_MIRROR_DEFINED = THREE_WAY_SYSTEM_PREFIX + "1:"
			+ IS_STANDBY_MIRROR_DEFINED;
	public static final String THREE_WAY_SYSTEM1_MASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "1:"
			+ XMIRROR_MASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM1_SMASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "1:"
			+ XMIRROR_SMASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM1_SLAVE_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "1:"
			+ XMIRROR_SLAVE_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM1_CREATOR = THREE_WAY_SYSTEM_PREFIX + "1:" + XMIRROR_CREATOR;

	/**
	 * Same layout as system 1 with "2:" in place of "1:". For example, this key is
	 * "system_2:xmirror_id".
	 */
	public static final String THREE_WAY_SYSTEM2_XMIRROR_ID = THREE_WAY_SYSTEM_PREFIX + "2:xmirror_id";
	public static final String THREE_WAY_SYSTEM2_XMIRROR_NAME = THREE_WAY_SYSTEM_PREFIX + "2:name";
	public static final String THREE_WAY_SYSTEM2_SYSTEM_ID = THREE_WAY_SYSTEM_PREFIX + "2:systemId";
	public static final String THREE_WAY_SYSTEM2_SYSTEM_NAME = THREE_WAY_SYSTEM_PREFIX + "2:system_name";
	public static final String THREE_WAY_SYSTEM2_VOLUME_NAME = THREE_WAY_SYSTEM_PREFIX + "2:local_volume_name";
	public static final String THREE_WAY_SYSTEM2_VOLUME_ID = THREE_WAY_SYSTEM_PREFIX + "2:local_volume_uid";
	public static final String THREE_WAY_SYSTEM2_STATE = THREE_WAY_SYSTEM_PREFIX + "2:xmirror_state";
	public static final String THREE_WAY_SYSTEM2_SERIAL = THREE_WAY_SYSTEM_PREFIX + "2:system_serial";
	public static final String THREE_WAY_SYSTEM2_ROLE = THREE_WAY_SYSTEM_PREFIX + "2:xmirror_role";
	public static final String THREE_WAY_SYSTEM2_IS_STANDALONE = THREE_WAY_SYSTEM_PREFIX + "2:is_standalone";
	public static final String THREE_WAY_SYSTEM2_IS_STANDBY_MIRROR_DEFINED = THREE_WAY_SYSTEM_PREFIX + "2:"
			+ IS_STANDBY_MIRROR_DEFINED;
	public static final String THREE_WAY_SYSTEM2_MASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "2:"
			+ XMIRROR_MASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM2_SMASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "2:"
			+ XMIRROR_SMASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM2_SLAVE_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "2:"
			+ XMIRROR_SLAVE_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM2_CREATOR = THREE_WAY_SYSTEM_PREFIX + "2:" + XMIRROR_CREATOR;

	/**
	 * Same layout with "3:". The block ends with "system_3:creator".
	 */
	public static final String THREE_WAY_SYSTEM3_XMIRROR_ID = THREE_WAY_SYSTEM_PREFIX + "3:xmirror_id";
	public static final String THREE_WAY_SYSTEM3_XMIRROR_NAME = THREE_WAY_SYSTEM_PREFIX + "3:name";
	public static final String THREE_WAY_SYSTEM3_SYSTEM_ID = THREE_WAY_SYSTEM_PREFIX + "3:systemId";
	public static final String THREE_WAY_SYSTEM3_SYSTEM_NAME = THREE_WAY_SYSTEM_PREFIX + "3:system_name";
	public static final String THREE_WAY_SYSTEM3_VOLUME_NAME = THREE_WAY_SYSTEM_PREFIX + "3:local_volume_name";
	public static final String THREE_WAY_SYSTEM3_VOLUME_ID = THREE_WAY_SYSTEM_PREFIX + "3:local_volume_uid";
	public static final String THREE_WAY_SYSTEM3_STATE = THREE_WAY_SYSTEM_PREFIX + "3:xmirror_state";
	public static final String THREE_WAY_SYSTEM3_SERIAL = THREE_WAY_SYSTEM_PREFIX + "3:system_serial";
	public static final String THREE_WAY_SYSTEM3_ROLE = THREE_WAY_SYSTEM_PREFIX + "3:xmirror_role";
	public static final String THREE_WAY_SYSTEM3_IS_STANDALONE = THREE_WAY_SYSTEM_PREFIX + "3:is_standalone";
	public static final String THREE_WAY_SYSTEM3_IS_STANDBY_MIRROR_DEFINED = THREE_WAY_SYSTEM_PREFIX + "3:"
			+ IS_STANDBY_MIRROR_DEFINED;
	public static final String THREE_WAY_SYSTEM3_MASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "3:"
			+ XMIRROR_MASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM3_SMASTER_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "3:"
			+ XMIRROR_SMASTER_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM3_SLAVE_TARGET_NAME = THREE_WAY_SYSTEM_PREFIX + "3:"
			+ XMIRROR_SLAVE_TARGET_NAME;
	public static final String THREE_WAY_SYSTEM3_CREATOR = THREE_WAY_SYSTEM_PREFIX + "3:" + XMIRROR_CREATOR;

	// target ports constants
	public static final String TARGET_PORT_TARGET_ID_ATTR = "target";
	/**
	 * TARGET_PORT_TARGET_NAME_ATTR and REMOTE_MIRROR_TARGET_NAME are both "target_name". Also,
	 * "target" here is a different key from REMOTE_MIRROR_TARGET_ID's "target_id".
	 */
	public static final String TARGET_PORT_TARGET_NAME_ATTR = "target_name";
	/**
	 * TARGET_PORT_TYPE_ATTR and TARGET_TYPE_ATTR are both "scsi_type".
	 */
	public static final String TARGET_PORT_TYPE_ATTR = "scsi_type";
	public static final String TARGET_PORT_FC_PORT_ATTR = "fc_wwpn";
	public static final String TARGET_PORT_ISCSI_PORT_ATTR = "iscsi_ip_port";
	public static final String TARGET_PORT_ISCSI_ADDR_ATTR = "iscsi_ip_addr";
	public static final String TARGET_IS_XIV_TARGET_ATTR = "xiv_target";

	public static final String TARGET_ISCSI_NAME_ATTR = "iscsi_name";
	public static final String TARGET_TYPE_ATTR = "scsi_type";
	// part of xmirror mirror_id value
	public static final String REMOTE_MIRROR_NOT_IN_XMIRROR_VALUE = "-1";

	/**
	 * The values start with MIRRORING_ROLE_MASTER's text. startsWith("Master") is true for
	 * "Master:2" and "Master:3" but false for "SMaster:2".
	 */
	public static final String THREE_WAY_ROLE_CONFLICT_MASTER_2 = "Master:2";
	public static final String THREE_WAY_ROLE_CONFLICT_MASTER_3 = "Master:3";
	public static final String THREE_WAY_ROLE_CONFLICT_SUB_MASTER_2 = "SMaster:2";

	/**
	 * Index i holds the id key of system i + 1: index 0 is "system_1:systemId" and index 2 is
	 * "system_3:systemId". Unlike the String constants, this array is built at class
	 * initialisation, not at compile time.
	 */
	public final static String[] THREE_WAY_SYSTEMS_SYSTEM_IDS = new String[] { THREE_WAY_SYSTEM1_SYSTEM_ID,
			THREE_WAY_SYSTEM2_SYSTEM_ID, THREE_WAY_SYSTEM3_SYSTEM_ID };
	public static final String DOMAIN_MAX_GPS = "max_gps";
	public static final String DOMAIN_USED_GPS = "used_gps";

	public static final String ADDRESSES_ATTR = "addresses";
    //host groups
	public static final String ACCESS_GROUP_ATTR = "access_group";
	

	// Pool thresholds
	public static final String USE_POOL_THRESHOLDS_KEY = "use_pool_thresholds";
	/**
	 * "volume_usage_thresholds" and "snapshot_usage_thresholds" are lower case, while the increase
	 * keys on the next lines are upper case and start with "STORAGE_POOL_".
	 */
	public static final String VOLUME_USAGE_THRESHOLDS = "volume_usage_thresholds";
	public static final String SNAPSHOT_USAGE_THRESHOLDS = "snapshot_usage_thresholds";
	public static final String POOL_VOLUME_USAGE_INCREASED = "STORAGE_POOL_VOLUME_USAGE_INCREASED";
	public static final String POOL_SNAPSHOT_USAGE_INCREASED = "STORAGE_POOL_SNAPSHOT_USAGE_INCREASED";

	/**
	 * "compress" is also VOL_TRANSFORM_COMPRESS, so it cannot tell a pool setting apart from a
	 * transform mode.
	 */
	public static final String POOL_COMPRESSION_STATUS = "compress";
	public static final String IS_MANAGED_ATTR = "managed";

	// volumes transform and compresstimate
	public static final String VOL_TRASFORM_ID_ATTR = "id";
	/**
	 * "id", "name" and "status" repeat the generic and compresstimate keys. Only the
	 * transform-specific names below are unique in this file.
	 */
	public static final String VOL_TRASFORM_NAME = "name";
	public static final String VOL_TRASFORM_MODE = "mode";
	public static final String VOL_TRASFORM_STATUS = "status";
	public static final String VOL_TRASFORM_PROGRESS = "progress";
	/**
	 * The time-to-complete key is "estimated_complete_duration".
	 */
	public static final String VOL_TRASFORM_TIME_TO_COMPLETE = "estimated_complete_duration";
	public static final String VOL_TRASFORM_POSITION = "position";
	public static final String VOL_TRASFORM_REASON = "failure_reason";
	public static final String VOL_PENDING_REASON = "pending_reason";
	
	/**
	 * These three values are transform states and modes, not keys.
	 */
	public static final String VOL_TRANSFORM_COMPRESS = "compress";
	public static final String VOL_TRANSFORM_DECOMPRESS = "decompress";
	public static final String VOL_TRANSFORM_SUSPENDED = "suspended";
	
	public static final String VOL_TRASFORM_SOURCE_VOL_ID = "source_volume_id";
	public static final String VOL_TRASFORM_TARGET_VOL_ID = "target_volume_id";
	public static final String VOL_TRASFORM_QUEUE_LENGTH = "queue_length";
	public static final String VOL_TRASFORM_RANK = "rank";
	
	/**
	 * The compresstimate volume id is "vol_uid", which differs from the transform source and
	 * target keys.
	 */
	public static final String VOL_COMPRESSTIMATE_ID = "vol_uid";

	/**
	 * Each of these three arrays wraps exactly one key. For example, TRANSFORM_TARGET holds only
	 * "target_volume_id".
	 */
	public static final String[] TRANSFORM_TARGET = { VOL_TRASFORM_TARGET_VOL_ID };
	public static final String[] TRANSFORM_SOURCE = { VOL_TRASFORM_SOURCE_VOL_ID };
	public static final String[] COMPRESSTIMATE_VOL_UID = { VOL_COMPRESSTIMATE_ID };
	/**
	 * Seven keys in fixed order: mode, status, progress, estimated_complete_duration, position,
	 * failure_reason, pending_reason.
	 */
	public static final String[] TRANSFORM_FIELDS = { VOL_TRASFORM_MODE, VOL_TRASFORM_STATUS, VOL_TRASFORM_PROGRESS,
			VOL_TRASFORM_TIME_TO_COMPLETE, VOL_TRASFORM_POSITION, VOL_TRASFORM_REASON, VOL_PENDING_REASON };

	public static final String COMPRESSTIMATE_RATIO = "ratio";
	public static final String COMPRESSTIMATE_LAST_ESTIMATED = "last_estimation_time";
	public static final String COMPRESSTIMATE_STATUS = "status";

	/**
	 * Three keys in order: "ratio", "last_estimation_time", "status". "ratio" and "status" also
	 * appear as VOLUME_COMPRESSION_RATIO_ATTR and VOL_TRASFORM_STATUS.
	 */
	public static final String[] COMPRESSTIMATE_FIELDS = { COMPRESSTIMATE_RATIO, COMPRESSTIMATE_LAST_ESTIMATED,
			COMPRESSTIMATE_STATUS };

	/**
	 * The two prefixes share no leading text, so a startsWith test on one never matches a key
	 * starting with the other.
	 */
	public static final String TRANSFORM_FIELDS_PREFIX = "transform_";
	public static final String COMPRESSTIMATE_FIELDS_PREFIX = "compresstimate_";

	// compression
	public static final String POOL_COMPRESSION_CREATOR = "creator";
	/**
	 * "creator_category" begins with "creator", so startsWith(POOL_COMPRESSION_CREATOR) also
	 * matches it.
	 */
	public static final String POOL_COMPRESSION_CREATOR_CATEGORY = "creator_category";
	public static final String POOL_COMPRESSION_ID_ATTR = "id";
	public static final String POOL_COMPRESSION_NAME = "name";
	public static final String POOL_COMPRESSION_SIZE = "size";
	public static final String POOL_COMPRESSION_SIZE_MIB = "size_MiB";
	public static final String POOL_COMPRESSION_USED_CAPACITY = "used_capacity";
	public static final String POOL_COMPRESSION_USED_CAPACITY_MIB = "used_capacity_MiB";
	public static final String POOL_COMPRESSION_SAVING = "saving";
	public static final String POOL_COMPRESSION_SAVING_RATIO = "saving_ratio";
	/**
	 * "saving_sort" is left out of POOL_COMPRESSION_FIELDS, as are creator, creator_category, id
	 * and domain_uid.
	 */
	public static final String POOL_COMPRESSION_SAVING_SORT = "saving_sort";
	public static final String POOL_COMPRESSION_SAVING_MIB = "saving_MiB";
	public static final String POOL_COMPRESSION_DOMAIN_UID = "domain_uid";
	public static final String MSMS_BACKUP_ID_ATTR = "msms_backup_id_attr";
	public static final String VOLUME_ONLINE = "online";

	/**
	 * Eight keys in order: name, size, size_MiB, used_capacity, used_capacity_MiB, saving,
	 * saving_ratio, saving_MiB.
	 */
	public static final String[] POOL_COMPRESSION_FIELDS = { POOL_COMPRESSION_NAME, POOL_COMPRESSION_SIZE,
			POOL_COMPRESSION_SIZE_MIB, POOL_COMPRESSION_USED_CAPACITY, POOL_COMPRESSION_USED_CAPACITY_MIB,
			POOL_COMPRESSION_SAVING, POOL_COMPRESSION_SAVING_RATIO, POOL_COMPRESSION_SAVING_MIB

	};

	/**
	 * "domain_aggregated_" ends with "aggregated_" but does not start with it.
	 * startsWith(POOL_AGGREGATED_PREFIX) is therefore false for domain keys, while contains or
	 * endsWith tests would match both.
	 */
	public static final String POOL_AGGREGATED_PREFIX = "aggregated_";
	public static final String DOMAIN_AGGREGATED_PREFIX = "domain_aggregated_";

	// port
	public static final String HARDWARE_PORT_ROLE_ATTR = "role";
	
	// other field types
	public static final String SYSTEM_FREE_HARD_CAPACITY_FIELD_ATTR = "system_free_hard_capacity";
	/**
	 * "system_hard_capacity" is a prefix of "system_hard_capacity_GiB" on the next line, so
	 * startsWith on the first matches both.
	 */
	public static final String SYSTEM_HARD_CAPACITY_FIELD_ATTR = "system_hard_capacity";
	public static final String SYSTEM_HARD_CAPACITY_GIB_FIELD_ATTR = "system_hard_capacity_GiB";
    /**
     * "original_ratio" differs from COMPRESSTIMATE_RATIO and VOLUME_COMPRESSION_RATIO_ATTR, which
     * are plain "ratio".
     */
    public static final String ORIGINAL_RATIO = "original_ratio";


}
