/*
 * Keeps the objects of each monitored storage system in an in-memory MsmsDB and turns its change
 * streams and full baselines into stored rows. Incoming data goes through SimpleObjectActions,
 * which write into the database through an IRecordsHandler that newRecordHandler builds. That
 * handler applies the calling user's privileges for the system to most reads and writes.
 * updateStatus writes one status row per system into the systems-summary table, and
 * updateSystemData and updateEventsCount derive further summary fields from the other tables
 * already stored. Reads, domain-scoped counters and serialization of the whole store share the
 * single db field and the static type sets filled at class load.
 */
package com.obtaren.msms.ndb;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.db.ClientFormatUtils;
import com.obtaren.msms.db.DBFormatUtils;
import com.obtaren.msms.db.DBKeyBuilder;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.NewSystemsConnections;
import com.obtaren.msms.db.NewSystemsTargets;
import com.obtaren.msms.db.TargetsToSystemsMapping;
import com.obtaren.msms.db.actions.SimpleObjectActions;
import com.obtaren.msms.db.alerts.AlertsMetaData;
import com.obtaren.msms.db.alerts.AlertsUtils;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.FilterMethod;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.SearchEngineChangesQueue;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.utils.GeneralOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Implements IDomainNameResolver so that every records handler it creates can attach this instance
 * to DomainInfo objects. resolveDomainNames then turns domain uids into readable names.
 */
public class NDBUtils extends DBUtils implements IDomainNameResolver {

	private static Logger									logger						= Logger
	.getLogger(NDBUtils.class);

	/**
	 * The one backing store for all tables. readFromFile replaces it wholesale and serialize
	 * writes it out, so references to the old instance are not updated after a load.
	 */
	private MsmsDB							db;
	/**
	 * Object types that are not updated from the change stream. getChangelessObjectTypesToReload
	 * hands this set to callers so they can reload these types instead. It is filled once in the
	 * static block below.
	 */
	private static HashSet<DbObjectTypeEnum>				CHANGELESS_OBJECTS			= new HashSet<DbObjectTypeEnum>();
	/**
	 * Types whose isMultiTenant is true. isUserPrivilegedToSeeObject does a per-object privilege
	 * lookup only for these types and lets every other type through.
	 */
	private static HashSet<DbObjectTypeEnum>				DOMAIN_AWARE_FILTERED_OBJECTS= new HashSet<DbObjectTypeEnum>();
	
	public static final String								INTERFACE_MODULES_COL_NAME	= "interface_modules";
	public static final String								FANS_COUNT					= "fans_count";
	/**
	 * Passed with FANS_COUNT to AlertsUtils.updateCountRelatedAlerts, which compares the
	 * per-module working counts against this figure.
	 */
	public static final int									FANS_PER_MODULE				= 10;
	public static final int									IB_PORTS_PER_MODULE			= 2;
	public static final String								IB_PORT_COUNT				= "IB_ports_count";
	public static final String								MACHINE_ID					= "machine_id";
	public static final String								OLD_MACHINE_ID				= "old_machine_id";
	/**
	 * Matched against the "name" field of VPD config rows in updateIscsiBandwidth to find the row
	 * that holds the iSCSI speed value.
	 */
	public static final String								HARDWARE_INFO_HW_ISCSI_BANDWIDTH				= "hardware_info.hw_iscsi_speed";
	/**
	 * Used as both name parts in generateRowCompoundName to build the id of the per-system status
	 * row in the systems-summary table. updateSystemAlerts looks the row up again by the same
	 * compound name.
	 */
	public static final String								STATUS_SUPERCOLUMN			= "machine_status";
	/**
	 * Name part for the per-system row that holds the derived data, such as capacities, counts,
	 * thresholds and versions.
	 */
	public static final String								SYSTEM_DATA_SUPERCOLUMN		= "system_data";
	/**
	 * Name part of the per-system row holding the uncleared alerting-events count. It is also the
	 * column name that holds the count inside that row.
	 */
	public static final String								UNCLEARED_EVENTS_COUNT_SUPERCOLUMN			= "uncleared_events_count";
	public static final String								INFORMATIONAL_USAGE_LEVEL	= "0";
	public static final String								LAST_UNCLEARED_EVENT_CHANGE_COL_NAME	= "last_uncleared_events_change_index";
	public static final String								E_LICENSE_STATUS_COL_NAME	= "elicense_status";
	public static final String								SSD_CACHING_COL_NAME	= "ssd_caching";
	public static final String								ENCRYPTION_STATE_COL_NAME	= "encryption_state";
	public static final String								ISCSI_BANDWIDTH_COL_NAME	= "iscsi_bandwidth";
	/**
	 * Written by updateLoadingProgress as the current stage number while a system is still
	 * loading. TOTAL_COLUMN holds the number of stages.
	 */
	public static final String 								PROGRESS_COLUMN = "progress";
	public static final String 								TOTAL_COLUMN = "total";
	
	public static final String								APPADMIN_CAPABILITIES_COL_NAME	= "appadmin_capabilities";
	public static final String 								COMPRESSION_STATE_NAME = "compression_state";
	public static final String								COMPRESSION_SAVING_VALUE = "saving_value";
	public static final String								COMPRESSION_RATIO_VALUE = "ratio_value";


	/**
	 * Selects targets whose xiv_target attribute equals "yes". updateObjectsCounts subtracts the
	 * count of these from the count of all targets to get the data-migration target count.
	 */
	public static final FilterAttribute						xivTargetFilter				= new FilterAttribute(
			"xiv_target", "yes", FilterMethod.EQUALS);

	/**
	 * Volumes whose master_id is not "0" are counted as snapshots by the SNAPSHOTS_* counters.
	 */
	private static final FilterAttribute SNAPSHOT_FILTER = new FilterAttribute("master_id", "0", FilterMethod.NOT_EQUALS);
	/**
	 * Restricts a count to objects whose managed attribute equals "yes". It is used by the
	 * MANAGED_* counters.
	 */
	private static final FilterAttribute MANAGED_FILTER = new FilterAttribute("managed", "yes", FilterMethod.EQUALS);

	/**
	 * Each constant pairs a stored object type with the summary column its count is written to,
	 * plus an optional filter. The *_DOMAIN_* constants count the same type under a different key.
	 * updateDomainObjectCounters uses them with a caller-specific context.
	 */
	public enum ObjectsCount {
		HOSTS_COUNT(DbObjectTypeEnum.HOST, "hosts_count"), HOSTS_DOMAIN_COUNT(DbObjectTypeEnum.HOST, "hosts_domain_count"),
		VOLUMES_COUNT(DbObjectTypeEnum.VOLUME, "volumes_count"), VOLUMES_DOMAIN_COUNT(DbObjectTypeEnum.VOLUME, "volumes_domain_count"), 
		MANAGED_VOLUMES_COUNT (DbObjectTypeEnum.VOLUME, "managed_volumes_count", MANAGED_FILTER), MANAGED_VOLUMES_DOMAIN_COUNT (DbObjectTypeEnum.VOLUME, "managed_volumes_domain_count", MANAGED_FILTER),
		SNAPSHOTS_COUNT (DbObjectTypeEnum.VOLUME, "snapshots_count", SNAPSHOT_FILTER), SNAPSHOTS_DOMAIN_COUNT (DbObjectTypeEnum.VOLUME, "snapshots_domain_count", SNAPSHOT_FILTER),
		POOLS_COUNT(DbObjectTypeEnum.POOL, "pools_count"), MANAGED_POOLS_COUNT(DbObjectTypeEnum.POOL, "managed_pools_count", MANAGED_FILTER), POOLS_DOMAIN_COUNT(DbObjectTypeEnum.POOL, "pools_domain_count"),
		MANAGED_DOMAIN_POOLS_COUNT(DbObjectTypeEnum.POOL, "managed_domain_pools_count", MANAGED_FILTER),
		CLUSTERS_COUNT(DbObjectTypeEnum.CLUSTER, "clusters_count"), PERF_CLASS_COUNT(DbObjectTypeEnum.PERF_CLASS,
				"perf_classes_count"), MIRRORS_COUNT(DbObjectTypeEnum.REMOTE_MIRROR, "mirrors_count"), DM_COUNT(
						DbObjectTypeEnum.DATA_MIGRATION, "data_migrations_count"), IP_INTERFACE_COUNT(DbObjectTypeEnum.IPINTERFACE,
						"ip_interfaces_count"), CG_COUNT(DbObjectTypeEnum.CONSISTENCY_GROUP, "consistency_groups_count"), CG_DOMAIN_COUNT(DbObjectTypeEnum.CONSISTENCY_GROUP, "consistency_groups_domain_count"), MANAGED_CG_COUNT(DbObjectTypeEnum.CONSISTENCY_GROUP, "managed_consistency_groups_count", MANAGED_FILTER), MANAGED_CG_DOMAIN_COUNT(DbObjectTypeEnum.CONSISTENCY_GROUP, "managed_consistency_groups_domain_count", MANAGED_FILTER), TARGETS_COUNT(DbObjectTypeEnum.TARGET,
								"targets"), TARGETS_MIRRORING_COUNT(DbObjectTypeEnum.TARGET, "target_xiv_count", xivTargetFilter), TARGETS_DM_COUNT(DbObjectTypeEnum.TARGET, "target_dm_count"), USERS_COUNT(DbObjectTypeEnum.USER,
										"users_count"), USER_GROUPS_COUNT(DbObjectTypeEnum.USER_GROUP, "user_groups_count"), SMTP_GW_COUNT(DbObjectTypeEnum.SMTPGW,
												"smtp_gateways_count"), SMS_GW_COUNT(DbObjectTypeEnum.SMSGW,
														"sms_gateways_count"), SUPPORT_CENTERS_COUNT(DbObjectTypeEnum.SUPPORT_CENTER,
																"support_centers_count"), PORTS_COUNT(DbObjectTypeEnum.PORT, "ports_count"), RULES_COUNT(DbObjectTypeEnum.RULE,
																		"rules_count"), DESTINATIONS_COUNT(DbObjectTypeEnum.DEST,
																				"dests_count"), DESTINATION_GROUPS_COUNT(DbObjectTypeEnum.DESTINATION_GROUP,
																						"destination_groups_count"), OLVM_COUNT(DbObjectTypeEnum.OLVM,
																								"olvm_count");

		/**
		 * Column name in the system_data row (or in the domain map) that receives the count.
		 */
		private String				keyName;
		private DbObjectTypeEnum	objectType;
		private FilterAttribute				filter;

		/**
		 * With no filter, countElements counts every stored object of this type for the system.
		 */
		private ObjectsCount(DbObjectTypeEnum objectType, String keyName) {
			this.objectType = objectType;
			this.keyName = keyName;
			this.filter = null;
		}

		private ObjectsCount(DbObjectTypeEnum objectType, String keyName, FilterAttribute filter) {
			this.objectType = objectType;
			this.keyName = keyName;
			this.filter = filter;
		}

		public String getKeyName() {
			return keyName;
		}

		public DbObjectTypeEnum getObjectType() {
			return objectType;
		}

		public FilterAttribute getFilter() {
			return filter;
		}
	}

	/**
	 * Holds every ObjectsCount whose type is not TARGET. The three target counters are handled
	 * separately in updateObjectsCounts, because TARGETS_DM_COUNT is derived from the other two
	 * rather than counted.
	 */
	private static Set<ObjectsCount>	OBJECT_COUNTS				= new HashSet<NDBUtils.ObjectsCount>();

	static {
		// Runs once at class load, before any instance exists, so the sets are complete before
		// updateObjectsCounts or isUserPrivilegedToSeeObject read them.
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.SNAPSHOT_GROUP);
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.PUSH_NOTIFICATION_PREFERENCE);
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.APPADMIN_CAPABILITIES);
		
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.GLOBAL_DOMAIN);

		// internal objects should never be part of the 'changes'
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.INTERNAL_RULE);
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.INTERNAL_DEST);
		CHANGELESS_OBJECTS.add(DbObjectTypeEnum.INTERNAL_SMTPGW);
		
		// Derives the domain-aware set from the enum itself, so a type flagged as multi-tenant is
		// filtered without further edits here.
		for (DbObjectTypeEnum objectType : DbObjectTypeEnum.values()) {
			if (objectType.isMultiTenant()) {
				DOMAIN_AWARE_FILTERED_OBJECTS.add(objectType);
			}
		}

		// Leaves out TARGETS_COUNT, TARGETS_MIRRORING_COUNT and TARGETS_DM_COUNT, which
		// updateObjectsCounts handles on its own.
		for (ObjectsCount objectCount : ObjectsCount.values()) {
			if (!DbObjectTypeEnum.TARGET.equals(objectCount.getObjectType()))
				OBJECT_COUNTS.add(objectCount);
		}
	}

	/**
	 * Maps a system status string to the "type" value of the REDIST_MONITOR row whose percent_done
	 * is reported. For example, status "Rebuilding" reads the row whose type equals "Rebuild",
	 * ignoring case. Other statuses read SYSTEM_STATUS instead.
	 */
	private static final Map<String, String>	rebuildRedistStrings		= new HashMap<String, String>();
	static {
		rebuildRedistStrings.put("Redistributing", "Redistribution");
		rebuildRedistStrings.put("Rebuilding", "Rebuild");
	}

	/**
	 * Divisors that bring a disk capacity to TB in calculateSystemDiskCapacity: "2TB" gives 2/1 =
	 * 2, and "600GB" gives 600/1000 = 0.6. Units not in this map cause the disk to be skipped.
	 */
	private static final Map<String, Integer>	units						= new HashMap<String, Integer>();
	static {
		units.put("tb", 1);
		units.put("gb", 1000);
	}


	/**
	 * Starts with an empty in-memory store. A later readFromFile call may swap it for a
	 * deserialized one.
	 */
	public NDBUtils() {
		super();
		logger.info("Create NDBUtils as DBUtils.");
		db = new MsmsDB();
	}

	@Override
	protected Logger getLog() {
		return logger;
	}

	/**
	 * Applies the change objects in list order and returns the set of types that must be fully
	 * reloaded. A type is added when its change handler reports failure, or for LDAP_FULL_CONFIG.
	 * After each other change, the change index is recorded through addChangeData, so the stored
	 * index advances even when the change type was not recognised.
	 */
	@Override
	public Set<DbObjectTypeEnum> updateDB(UserContext userContext, SystemResponseData changesData, SystemState system) throws DbException {
		long time = System.currentTimeMillis();
		boolean debugIsUpdate = false;
		Set<DbObjectTypeEnum> objectsToReload = new HashSet<DbObjectTypeEnum>();

		try {
			for (int index = 0; index < changesData.getChangeObjects().size(); index++) {
				ChangeObject c = changesData.getChangeObjects().get(index);
				DbObjectTypeEnum dbObjectType = getChangeObjectType(c);
				// An unrecognised type is only logged. The dbObjectType != null guard below then
				// skips the actions, but the change index is still recorded.
				if (dbObjectType == null) {
					if (getLog().isDebugEnabled()) {
						getLog().debug("Unrecognized change object: " + c.getObjectType());
					}
				}

				// A full LDAP config change is not applied incrementally. It asks the caller to
				// reload that type and USER, and no change index is recorded for it.
				if (dbObjectType == DbObjectTypeEnum.LDAP_FULL_CONFIG) {
					objectsToReload.add(dbObjectType);
					objectsToReload.add(DbObjectTypeEnum.USER);
				} else {

					ChangeObjectTypeEnum changeType = DBUtils.ChangeObjectTypeEnum.getChangeType(c
							.getChangeType());

					String machineName = system.getMachineId();
					// Row name of the affected object, combining the machine id with the object
					// id. The handlers may replace it with the first id for complex-context
					// changes.
					String superColumnName = getColumnName(machineName, c.getObjectID());

					if (dbObjectType != null) {
						// The change path asks for actions with true, while the baseline path in
						// insertObjectBaseLineToDB passes false.
						SimpleObjectActions objectActions = dbObjectType.getObjectActions(true);
						// The domain and privilege managers are set on the actions instance before
						// it handles the change, so that it works with this instance's managers.
						objectActions.setObjectsDomainManager(objectsDomainManager);
						objectActions.setUserPrivilegesManager(userPrivilegesManager);
						String key = machineName;

						boolean changeProcessedSuccessfully = true;
						// Removals go to objectRemoved and the four add/change kinds go to
						// objectChanged with the change index. debugIsUpdate is set only for
						// removals and affects only the closing debug message.
						switch (changeType) {
						case ELEMENT_REMOVED:
							changeProcessedSuccessfully = objectActions.objectRemoved(c, system, superColumnName, key,
									newRecordHandler(userContext),
									c.getObjectID(), searchEngine, time);
							debugIsUpdate = true;
							break;
						case ARRAY_ELEMENT_CHANGED:
						case NODE_CHANGED:
						case ELEMENT_ADDED:
						case ELEMENT_CHANGED:
							changeProcessedSuccessfully = objectActions.objectChanged(c, system, superColumnName, key,
									c.getChangeIndex(), newRecordHandler(userContext), searchEngine, time);
							break;
						// An unknown change kind is logged. changeProcessedSuccessfully stays
						// true, so the type is not queued for reload.
						default:
							getLog().error(
									"Unrecognized change: id: " + c.getChangeIndex() + ", type: " + c.getChangeType());
							break;
						}
						// A false result from the actions means the incremental update could not
						// be applied, so the whole type is reloaded by the caller.
						if (!changeProcessedSuccessfully) {
							// This means that we need to reload the object
							// (handle the change also)
							objectsToReload.add(dbObjectType);
						}
					}

					// Written after every change, so last_change_index ends at the index of the
					// last change processed, and after a failure it reflects how far processing
					// got.
					addChangeData(changesData.getSessionId(), c.getChangeIndex(), machineName);
				}
			}
			return objectsToReload;
		} finally {
			if (debugIsUpdate && getLog().isDebugEnabled()) {
				getLog().debug("Update DB finished");
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug("Update DB took: " + (System.currentTimeMillis() - time) + " ms");
			}
		}
	}

	/**
	 * Stores the latest change index and session id in the SYSTEM_PARAMETERS row keyed by the
	 * machine id, where getSystemParams reads them back. Indexes of zero or below are ignored, so
	 * they never overwrite a stored index.
	 */
	@Override
	public void addChangeData(String sessionId, long currentChangeIndex, String machineId) {
		if (currentChangeIndex > 0) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("last_change_index", String.valueOf(currentChangeIndex));
			data.put("changes_session_id", sessionId);
			db.addObject(null, DbObjectTypeEnum.SYSTEM_PARAMETERS.getDBName(), machineId, machineId, data);
		}
	}

	@Override
	public Set<DbObjectTypeEnum> getChangelessObjectTypesToReload() {
		return CHANGELESS_OBJECTS;
	}

	/**
	 * Loads a full response for one object type. It builds a map of objects keyed by object id and
	 * drops those matched by the type's filter. Each remaining object goes through newElementAdded
	 * with the response's change index, and that index is then recorded as the system's last
	 * change.
	 */
	@Override
	public void insertObjectBaseLineToDB(UserContext userContext, SystemResponseData systemData, SystemState system,
			DbObjectTypeEnum dbObjectType, VersionRange.VersionEnum systemVersion, String key) throws MsmsIncompatibleVersionException, DbException {
		
		String machineName = system.getMachineId();
		if (logger.isDebugEnabled())
			logger.debug("Add " + machineName + ":" + dbObjectType.getDescriptiveName() + " to db");


		long time = System.currentTimeMillis();
		try {
			Map<String, Map<String, String>> objects = createObjectsMap(systemData, dbObjectType, systemVersion);
			// filter
			FilterAttribute filter = dbObjectType.getFilter();

			for (Map.Entry<String, Map<String, String>> curObject : objects.entrySet()) {
				if (filter != null) {
					// A match excludes the object. For example, with a filter of attribute a
					// EQUALS "yes", an object whose a is "yes" is skipped and logged rather than
					// stored.
					if (filter.getMethod().match(curObject.getValue().get(filter.getAttName()), filter.getFilter())) {
						logger.info("Filtered out object " + dbObjectType.getDescriptiveName() + " from db");
						continue;
					}
				}
				// All objects of one baseline share the response's single change index.
				long changeIndex = systemData.getChangeIndex();

				SimpleObjectActions objectActions = dbObjectType.getObjectActions(false);
				objectActions.setObjectsDomainManager(objectsDomainManager);
				objectActions.setUserPrivilegesManager(userPrivilegesManager);
				objectActions.newElementAdded(curObject.getValue(), system, getColumnName(key, curObject.getKey()), createRowKey(key),
						changeIndex, newRecordHandler(userContext), curObject.getKey(), searchEngine, time);
			}

			// Recorded only after every object was inserted. If an insert throws, the baseline's
			// index is not stored.
			addChangeData(systemData.getSessionId(), systemData.getChangeIndex(), machineName);

		} catch (MsmsIncompatibleVersionException e) {
			logger.error("failure in inserting |" + dbObjectType + "| for machine |" + machineName + "|. Exception: " + e.getMessage());
			throw e;
		} finally {
			if (logger.isDebugEnabled())
				logger.debug("baseline insertion took: " + (System.currentTimeMillis() - time) + " ms");

		}

	}

	/**
	 * The row key is the machine id unchanged. Callers go through this method so the mapping lives
	 * in one place; the records handler has its own matching createRowKey.
	 */
	private String createRowKey(String key) {
		return key;
	}

	/**
	 * Looks up one object under the user's privileges for that system and returns it in response
	 * form. An absent or unreadable object yields an empty map rather than null.
	 */
	@Override
	public Map<String, IMsmsParameterValue> readObjectById(UserContext userContext, String machineName, DbObjectTypeEnum dbObjectType, String objectId)
			throws Exception {
		UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);
		IDBObject o = db.getObjectById(userPrivileges, dbObjectType.getDBName(), machineName, getColumnName(machineName, objectId));
		if (o == null) {
			return new HashMap<String, IMsmsParameterValue>();
		}
		return o.getAsRespons();
	}

	/**
	 * Returns all objects of the type stored for the system, as visible under the user's
	 * privileges. A null result from the store becomes an empty list.
	 */
	@Override
	public Collection<IDBObject> readRawObjects(UserContext userContext, String machineName, DbObjectTypeEnum dbObjectType) throws DbException {
		UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);
		Map<String, IDBObject> groupObjects = db.getObjectsOfSystemRaw(userPrivileges, dbObjectType.getDBName(),
				machineName);
		if (groupObjects != null)
			return groupObjects.values();
		return new LinkedList<IDBObject>();
	}

	/**
	 * Unlike readObjectById, this returns the store's result as is, which can be null.
	 * isUserPrivilegedToSeeObject treats null as "not visible".
	 */
	@Override
	public IDBObject readRawObjects(UserContext userContext, String machineName, DbObjectTypeEnum dbObjectType, String objectSpecificId)
			throws DbException {
		UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);
		return db
				.getObjectById(userPrivileges, dbObjectType.getDBName(), machineName,
						getColumnName(machineName, objectSpecificId));
	}

	/**
	 * Converts every stored object of the type to response form, keyed by the store's own key. A
	 * missing table gives an empty map.
	 */
	@Override
	public Map<String, Map<String, IMsmsParameterValue>> readObjects(UserContext userContext, String machineName, DbObjectTypeEnum dbObjectType)
			throws Exception {
		Map<String, Map<String, IMsmsParameterValue>> returnObjects = new HashMap<String, Map<String, IMsmsParameterValue>>();
		UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);
		Map<String, IDBObject> dbObjects = db.getObjectsOfSystemRaw(userPrivileges, dbObjectType.getDBName(),
				machineName);
		if (dbObjects != null) {
			for (Map.Entry<String, IDBObject> entry : dbObjects.entrySet()) {
				returnObjects.put(entry.getKey(), entry.getValue().getAsRespons());
			}
		}
		return returnObjects;
	}

	/**
	 * Drops the whole table for the type across all systems, while the overload below removes only
	 * one system's rows.
	 */
	@Override
	public void cleanDB(DbObjectTypeEnum dbObjectType) throws Exception {
		db.deleteTable(dbObjectType.getDBName());
	}

	@Override
	public void cleanDB(String machineName, DbObjectTypeEnum dbObjectType) throws Exception {
		db.deleteSystemFromTable(dbObjectType.getDBName(), machineName);
	}

	/**
	 * Reads the SYSTEM_PARAMETERS row written by addChangeData, without privileges. An empty map
	 * means no change index has been recorded for this machine yet.
	 */
	@Override
	public Map<String, String> getSystemParams(String machineName) {
		IDBObject o = db.getObjectById(null, DbObjectTypeEnum.SYSTEM_PARAMETERS.getDBName(), machineName, machineName);
		if (o == null) {
			return new HashMap<String, String>();
		}
		return o.getAsMap();
	}

	/**
	 * Writes the status row of the systems summary. When not loading and the STATE table has rows,
	 * it adds the version, state values, capacity figures and IP list. When loading, it adds
	 * progress fields instead. Connection and rebuild details are added in both cases. After the
	 * row is written, a non-loading call also refreshes the system_data and uncleared-events rows.
	 */
	@Override
	public void updateStatus(UserContext userContext, String machineName, String status, SystemState systemState, boolean isLoading, int i, int total, Throwable te)
			throws DbException {
		if (logger.isDebugEnabled())
			logger.debug("updating status for " + machineName + " : " + status
					+ " is loading: " + isLoading);
		// update machine status (where missing), machine state, version, user info (where available)
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", status);
		if (!isLoading) {
			// System is bieng monitored.
			IRecordsHandler recordsHandler = newRecordHandler(userContext);
			// An empty STATE table means no state has been stored yet. In that case version,
			// state, capacity and address fields are left out of the status row.
			Map<String, Map<String, String>> stateElements = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.STATE.getDBName()) ;
			if (stateElements.size() > 0) {
				// update state.
				map.put("version", systemState.getSystemVersionFull());
				// Each value comes from the first STATE row whose category matches, or "" when
				// none does.
				map.put("system_state", extractValueFromStateData(stateElements, "system_state")) ;
				map.put("target_state", extractValueFromStateData(stateElements, "target_state"));
				map.put("safe_mode", extractValueFromStateData(stateElements, "safe_mode"));
				// calculate utility based on updated data.
				updateMachineUtilization(machineName, recordsHandler, map);

				// add IP addresses to systems summary
				StringBuilder machineIps = new StringBuilder(systemState.getSysConfig().getMachineIPs()[0]) ;
				for (int index = 1; index < systemState.getSysConfig().getMachineIPs().length; index++) {
					String machineIp = systemState.getSysConfig().getMachineIPs()[index];
					if (machineIp != null && !("".equals(machineIp))) {
						machineIps.append(",") ;
						machineIps.append(machineIp) ;
					}
				}
				map.put("ip_addresses", machineIps.toString()) ;

			}
		}
		// Progress fields are added only while loading. updateLoadingProgress also calls
		// addStatusDetails, with a null state.
		if (isLoading) {
			updateLoadingProgress(userContext, map, systemState.getMachineId(), i, total, te);
		}

		// Runs after updateLoadingProgress, so when loading with a state, this call overwrites
		// is_connected with the real value and adds the last successful connection address.
		addStatusDetails(userContext, map, machineName, systemState, isLoading);

		// The status row id is built from STATUS_SUPERCOLUMN and the machine id. The row is
		// written in full from map on every call.
		insertObject(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), DBUtils.generateRowCompoundName(STATUS_SUPERCOLUMN, STATUS_SUPERCOLUMN, machineName, DbObjectTypeEnum.SYSTEMS_SUMMARY, newRecordHandler(userContext)), createRowKey(machineName), map);

		// Runs after the status row is stored, because updateSystemAlerts (inside
		// updateSystemData) reads that row back from the table.
		if (!isLoading) {
			// update other data (systems summary/pools summary)
			updateSystemData(userContext, machineName, systemState);
			updateEventsCount(userContext, machineName);
		}

	}

	/**
	 * Stores stage i of total. When the stage failed, its message is kept under "stage_<i>": a
	 * failure in stage 3 writes "stage_3". Earlier stage messages stay only if the map already
	 * held them.
	 */
	private void updateLoadingProgress(UserContext userContext, Map<String, String> map, String machineName, int i, int total, Throwable te) throws DbException {

		map.put(TOTAL_COLUMN, Integer.toString(total));
		map.put(PROGRESS_COLUMN, Integer.toString(i));
		if (te != null) {
			map.put("stage_" + i, te.getMessage());
			logger.warn("stage " + i + " failed with " + te.getMessage());

		}

		addStatusDetails(userContext, map, machineName, null, true);
	}

	/**
	 * Adds the machine id, connection fields and, when not loading, the rebuild or redistribution
	 * percentage. A null systemState is reported as not connected.
	 */
	private void addStatusDetails(UserContext userContext, Map<String, String> mapStatus, String machineName, SystemState systemState, boolean isLoading) throws DbException {
		mapStatus.put(MACHINE_ID, machineName);
		if (systemState != null) {
			mapStatus.put("is_connected", Boolean.toString(MsmsMonitor.isSystemConnected(systemState)));
			mapStatus.put("last_successful_connection_address", systemState.getLastSuccessfulConnectionAddress());
		} else {
			mapStatus.put("is_connected", "false");
		}

		// During redistribution or rebuild the percentage comes from the REDIST_MONITOR row of the
		// matching type. Otherwise it comes from SYSTEM_STATUS percent_rebuild_done.
		if (!isLoading) {
			String statusString = mapStatus.get("status");
			if (rebuildRedistStrings.containsKey(statusString)) {
				mapStatus.put("rebuild done percent",
						getFieldFromSimpleMachineObject(userContext, machineName, DbObjectTypeEnum.REDIST_MONITOR,
								"percent_done", rebuildRedistStrings.get(statusString)));
			} else {
				mapStatus.put("rebuild done percent",
						getFieldFromSimpleMachineObject(userContext, machineName, DbObjectTypeEnum.SYSTEM_STATUS,
								"percent_rebuild_done", null));
			}
		}
	}

	/**
	 * Returns a field from the system's rows of a table, optionally only from rows whose "type"
	 * matches the qualifier (ignoring case). The first non-null value is taken, and any later
	 * value other than "0" replaces it. For example, values "0", "0", "45" give "45", and only
	 * zeros give "0". No match gives "".
	 */
	private String getFieldFromSimpleMachineObject(UserContext userContext, String machineName, DbObjectTypeEnum objType, String fieldName,
			String qualifier) throws DbException {

		Map<String, Map<String, String>> machineSystemStatus = newRecordHandler(userContext).getElements(machineName, objType.getDBName());
		String retValue = "";
		for (Map<String, String> systemStatus : machineSystemStatus.values()) {
			String fieldValue = systemStatus.get(fieldName);
			if (fieldValue != null && (qualifier == null || qualifier.equalsIgnoreCase(systemStatus.get("type")))) { // "type" is for redist object
				if (retValue.equals(""))
					retValue = fieldValue;
				if (!fieldValue.equals("0"))
					retValue = fieldValue;
			}
		}
		return retValue;

	}

	/**
	 * Writes through db.addObject without domain information. It is protected so subclasses can
	 * redirect summary writes.
	 */
	protected void insertObject(String tableName, String objectId, String systemName, Map<String, String> columns) {
		db.addObject(tableName, systemName, objectId, columns);
	}

	/**
	 * Fills six capacity fields of the given map. Used capacity is the sum over pools of
	 * used_by_volumes plus used_by_snapshots. The other values come from the first SYSTEM_STATUS
	 * row. Any exception is logged and swallowed, so a failure before the puts leaves all six
	 * fields as they were.
	 */
	private void updateMachineUtilization(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn)
			throws DbException {

		getLog().trace(machineName + ":" + superColumn);


		try {
			double usedCapacity = 0.0;
			String hard = "";
			String soft = "";
			String freeHard = "";
			String freeSoft = "";
			String hardGiB = "";

			Map<String, Map<String, String>> systemStatus = recordsHandler.getElements(createRowKey(machineName),
					DbObjectTypeEnum.SYSTEM_STATUS.getDBName());

			if (getLog().isDebugEnabled())
				getLog().debug("systemStatus: " + systemStatus.toString());
			if (systemStatus != null) {

				// Only the first SYSTEM_STATUS row is read. The system is expected to have one
				// such row.
				Iterator iterator = systemStatus.values().iterator();
				if (iterator.hasNext()) {
					Map<String, String> statusValues = (Map<String, String>) iterator.next();
					hard = statusValues.get(DBFormatUtils.buildHirarchyKey("capacity", "hard"));
					String hardMiBAsStr = statusValues.get(DBFormatUtils.buildHirarchyKey("capacity", "hard_MiB"));
					try {
						// Converts MiB to GiB, rounding up: 2049 MiB gives ceil(2.0009) = 3. A
						// missing or non-numeric value throws NumberFormatException here and
						// leaves hardGiB as "".
						Long hardMiB = Long.parseLong(hardMiBAsStr);
						hardGiB = String.valueOf((long)Math.ceil(hardMiB/1024.0));
					}
					catch (NumberFormatException e) {}
					soft = statusValues.get(DBFormatUtils.buildHirarchyKey("capacity", "soft"));
					freeHard = statusValues.get(DBFormatUtils.buildHirarchyKey("capacity", "free_hard"));
					freeSoft = statusValues.get(DBFormatUtils.buildHirarchyKey("capacity", "free_soft"));
				}
			}

			Map<String, Map<String, String>> pools = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.POOL.getDBName());

			// Pools are summed as doubles. A pool without a numeric value makes Double.valueOf
			// throw, which ends the whole method in the outer catch.
			for (Map<String, String> pool : pools.values()) {
				usedCapacity += Double.valueOf(pool.get("used_by_volumes"))
						+ Double.valueOf(pool.get("used_by_snapshots"));
			}

			superColumn.put("system_used_capacity", String.valueOf(usedCapacity));
			superColumn.put("system_hard_capacity", hard);
			superColumn.put("system_hard_capacity_GiB", hardGiB);

			superColumn.put("system_soft_capacity", soft);
			superColumn.put("system_free_hard_capacity", freeHard);
			superColumn.put("system_free_soft_capacity", freeSoft);
		} catch (Exception e) {
			logger.error("Failed to update utilization of |" + machineName + "|", e);

		}
	}

	/**
	 * Returns the "value" of the first row whose category equals the given one, or "" when no row
	 * matches.
	 */
	private String extractValueFromStateData(Map<String, Map<String, String>> stateElements, String category) {
		for (String key : stateElements.keySet()) {
			if (stateElements.get(key).get("category").equals(category)) {
				return  stateElements.get(key).get("value") ;
			}
		}
		return "";
	}

	/**
	 * Key building is delegated to the shared DBKeyBuilder instance, as are the two methods below.
	 */
	@Override
	public String getKey(String elementName, String idAtt, String valueAtt, int level) {
		return DBKeyBuilder.get().getKey(elementName, idAtt, valueAtt, level);
	}

	@Override
	public String getKeyForObjectId() {
		return DBKeyBuilder.get().getKeyForObjectId();
	}

	@Override
	public String getObjectId(String elementName, String idAtt, String valueAtt) {
		return DBKeyBuilder.get().getObjectId(elementName, idAtt, valueAtt);
	}

	/**
	 * Each call builds a new handler bound to the given user context. Handlers are cheap and are
	 * created per operation throughout this class.
	 */
	@Override
	protected IRecordsHandler newRecordHandler(UserContext userContext) {
		return createRecordHandler(userContext, this);
	}

	/**
	 * Builds the handler that SimpleObjectActions, AlertsUtils and the summary code use to reach
	 * the store. Most calls look up the context's privileges for the system named by the key and
	 * pass them to db. The row key is the machine id throughout.
	 */
	private IRecordsHandler createRecordHandler(UserContext userContext, IDomainNameResolver domainNameResolver) {
		return new IRecordsHandler() {
			@Override
			public boolean removeElements(String key, String tableName) {
				return db.deleteSystemFromTable(tableName, key);
			}

			// For a complex-context change, the object to delete is the one named by the change's
			// first id, not the row name passed in.
			@Override
			public boolean removeElement(ChangeObject c, String machineName, String tableName, String rowName, String rowKey, String elementId, long time) throws DbException {
				if (c != null && c.isComplexedContext()) {
					rowName = DBUtils.getColumnName(machineName, c.getFirstId());
				}

				UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);

				return db.deleteObject(userPrivileges, tableName, machineName, rowName);

			}

			@Override
			public String getRowKeySeparator() {
				// Separator between parts of a row key; getMachineKeysAndIpAdresses takes the text
				// before the first "~" of a key as the machine id.
				return "~";
			}

			// The cross-system read uses the user's privileges for all systems at once and returns
			// table → system → object → fields. An absent table yields an empty map.
			@Override
			public Map<String, Map<String, Map<String, String>>> getElements(String tableName) throws DbException {
				Map<String, UserOnSystemPrivileges> userPrivileges = userPrivilegesManager.getUserPrivileges(userContext);
				Map<String, Map<String, Map<String, String>>> objects = db.getTableObjects(userPrivileges, tableName);
				if (objects == null) {
					return new HashMap<String, Map<String, Map<String, String>>>();
				}
				return objects;
			}

			@Override
			public Map<String, Map<String, String>> getElements(String key, String tableName) throws DbException {
				UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, key);
				Map<String, Map<String, String>> objects = db.getObjectsOfSystem(userPrivileges, tableName, key);
				if (objects == null) {
					return new HashMap<String, Map<String, String>>();
				}
				return objects;
			}


			// Uses the change's parsed data when present. Otherwise it flattens the change's XML
			// through the static getChangeEntries.
			@Override
			public Map<String, String> getChangeEntries(ChangeObject c) {
				Map<String, String> changeEntriesMap = c.getData();
				if (changeEntriesMap != null) {
					return changeEntriesMap;
				}

				// no parsed data, read the entries from the change XML
				return NDBUtils.getChangeEntries(c);
			}

			@Override
			public boolean deleteRecord(String tableName, String rowName, String key, long time) throws DbException {
				UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, key);
				return db.deleteObject(userPrivileges, tableName, key, rowName);
			}

			@Override
			public String createRowKey(String machineName) {
				return machineName;
			}

			@Override
			public int countElements(String key, String tableName, FilterAttribute filter) throws DbException {
				UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, key);
				return db.getNumberOfObjectsInSystem(userPrivileges, tableName, key, filter);
			}

			// Stores a changed object. It prefixes field names when the change has a column
			// prefix, fixes the row name or the "id" field, and recomputes the object's domain
			// info. A domain change first deletes the stored object so it is re-added under the
			// new domains. The method returns true on every path that does not throw.
			@Override
			public boolean changeElement(ChangeObject c, String machineName, DbObjectTypeEnum objectType, String tableName, String rowName, String rowKey, long time) throws DbException {
				String columnNamePrefix = DBFormatUtils.getChangeDataColumnNamePrefix(c);
				Map<String, String> changeEntriesMap = getChangeEntries(c);

				// Keys are renamed into a new map: with prefix "pre_", entry size=5 becomes
				// pre_size=5. Without a prefix, the change's own map is used and modified
				// directly.
				if (columnNamePrefix != null && columnNamePrefix.length() > 0) {
					changeEntriesMap = addPrefixToKeys(columnNamePrefix, changeEntriesMap);
				}

				// A complex-context change targets the object named by its first id. Otherwise a
				// non-empty object id is stored as the object's "id" field.
				if (c.isComplexedContext()) {
					rowName = DBUtils.getColumnName(machineName, c.getFirstId());
				} else if (c.getObjectID().length() > 0) {
					changeEntriesMap.put("id", c.getObjectID());
				}

				// Domain info is derived from the change's raw data, not from the prefixed map
				// being stored.
				DomainInfo domainInfo = objectsDomainManager.getObjectDomainInfo(rowKey, objectType, rowName, c.getData(), this);
				// The delete uses null privileges, so the old copy is removed regardless of the
				// user.
				if (c.isDomainChange()) {
					// we need to remove the old domain objects, then create new ones with the new domains.
					db.deleteObject(null, tableName, rowKey, rowName);
				}
				// Attaching the resolver lets the stored domain info turn domain uids into names
				// through resolveDomainNames.
				if (domainInfo != null) domainInfo.setDomainNameResolver(domainNameResolver);
				db.addObject(domainInfo, tableName, rowKey, rowName, changeEntriesMap);

				return true;
			}

			@Override
			public boolean addElement(Map<String, String> elementValues, DbObjectTypeEnum objectType, String tableName, String rowName, String rowKey, long time) throws DbException {

				DomainInfo domainInfo = objectsDomainManager.getObjectDomainInfo(rowKey, objectType, rowName, elementValues, this);
				if (domainInfo != null) domainInfo.setDomainNameResolver(domainNameResolver);
				db.addObject(domainInfo, tableName, rowKey, rowName, elementValues);

				return true;
			}

			// Returns a new map with every key prefixed. The input map is left unchanged.
			private Map<String, String> addPrefixToKeys(String prefix, Map<String, String> object) {
				Map<String, String> copyOfObject = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : object.entrySet()) {
					copyOfObject.put(prefix + entry.getKey(), entry.getValue());
				}
				return copyOfObject;

			}
			@Override
			public boolean updateElement(Map<String, String> elementValues, String tableName, String rowName, String rowKey) throws DbException {
				return db.updateObject(null, tableName, rowKey, rowName, elementValues);
			}

			@Override
			public Map<String, String> getElement(String key, String tableName, String machineName, String objectId) throws DbException {
				UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, machineName);
				IDBObject object = db.getObjectById(userPrivileges, tableName, key, DBUtils.getColumnName(machineName, objectId));
				if (object == null)
					return null;
				return object.getAsMap();
			}

			@Override
			public UserContext getUserContext() {
				return userContext;
			}
		};

	}

	/**
	 * Returns an empty map for an absent object. This supports the read-modify-write pattern of
	 * the summary updates: read the row, add fields, write it back.
	 */
	private Map<String, String> getObjectAsMap(UserContext userContext, String table, String group, String objectId) {
		UserOnSystemPrivileges userPrivileges = userPrivilegesManager.getUserPrivileges(userContext, group);
		IDBObject object = db.getObjectById(userPrivileges, table, group, objectId);
		if (object == null) {
			return new HashMap<String, String>();
		}
		return object.getAsMap();
	}

	/**
	 * Reads the existing system_data row, refreshes version, user, name and update time, and
	 * writes the row back. When the system is LOADED, it also recomputes every derived field from
	 * the stored tables. Fields not refreshed in a cycle keep their previous values, because the
	 * row is read first.
	 */
	private void updateSystemData(UserContext userContext, String machineName, SystemState systemState) throws DbException {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		String columnName = DBUtils.generateRowCompoundName(SYSTEM_DATA_SUPERCOLUMN, SYSTEM_DATA_SUPERCOLUMN, machineName,
				DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
		Map<String, String> superColumn = getObjectAsMap(userContext,
				DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), machineName, columnName);
		addVersionAndUserInfo(systemState, superColumn);
		updateSystemName(machineName, recordsHandler, superColumn);
		addRecentUpdateTime(systemState, superColumn);
		// Derived fields are computed only for a fully loaded system, since they read tables that
		// may still be incomplete during loading.
		if (systemState.getState() == MonitoringState.State.LOADED) {
			updateIops(machineName, recordsHandler, superColumn);
			// Disk capacity is recomputed only when flagged, and the flag is cleared right after.
			// Between recalculations, the value read from the stored row is kept.
			if (systemState.getDiskCapacityRecalculationNeeded()) {
				updateDiskCapacity(machineName, recordsHandler, superColumn);
				systemState.setDiskCapacityRecalculationNeeded(false);
			}
			updateInterfaceModules(machineName, recordsHandler, superColumn);

			// The last argument is the position, in the colon-separated field value, of the part
			// that names the module.
			updateValidElementsPerModuleCount(machineName, recordsHandler, superColumn, DbObjectTypeEnum.FAN,
					FANS_COUNT, "component_id", IB_PORTS_PER_MODULE);

			updateValidElementsPerModuleCount(machineName, recordsHandler, superColumn, DbObjectTypeEnum.IB_PORT,
					IB_PORT_COUNT, "port", IB_PORTS_PER_MODULE + 1);

			// Reads the pools and SYSTEM_STATUS tables again, this time writing capacity fields
			// into the system_data row as well as the status row.
			updateMachineUtilization(machineName, recordsHandler, superColumn);
			updatePoolsUtilization(machineName, recordsHandler, superColumn);
			updateObjectsCounts(machineName, recordsHandler, superColumn);
			updateMaintenanceUrgency(machineName, recordsHandler, superColumn);
			updateUnclearedEventsChangeIndex(systemState, superColumn);
			updateELicenseStatus(machineName, recordsHandler, superColumn);
			updateSsdCaching(machineName, recordsHandler, superColumn);
			updateTime(machineName, recordsHandler, superColumn);
			updateUsageThresholds(machineName, recordsHandler, superColumn);
			// Reads systems-summary rows back from the store, so alerts use the status row
			// updateStatus just wrote and the uncleared-events row from the previous cycle.
			updateSystemAlerts(machineName, recordsHandler, superColumn);
			updateIscsiBandwidth(machineName, recordsHandler, superColumn);
			updateEncryptionStatus(machineName, recordsHandler, superColumn);
			updateAppadminCapabilitiesStatus(machineName, recordsHandler, superColumn);
			updateCompressionStatus(machineName, recordsHandler, superColumn);
			updateCompressionAggregatedData(machineName, superColumn, recordsHandler);
			updateAdminDefaultPasswordCheck(systemState, superColumn);
		}

		insertObject(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), columnName, createRowKey(machineName),
				superColumn);
	}
		
	/**
	 * Variant for domain views that writes MsmsStringValue wrappers. Its parameter order differs
	 * from the String overload because both maps erase to the same raw type, and two methods with
	 * the same erased signature cannot coexist.
	 */
	private void updateCompressionAggregatedData(String machineName, IRecordsHandler recordsHandler, Map<String, IMsmsParameterValue> systemData)
			throws DbException {
		// total used size from volumes, total savings from the pools compression aggregation
		double[] compressionAggregatedData = getCompressionAggregatedData(machineName, recordsHandler);
		double savedMib = compressionAggregatedData[0];
		double total = compressionAggregatedData[1];
		// The ratio is savings over used capacity plus savings: 300 MiB used and 100 MiB saved
		// give 100 / 400 = 0.25. A zero total gives 0.0 instead of a division by zero.
		double percentage = (total == 0) ? 0.0 : (savedMib / total);

		systemData.put(COMPRESSION_SAVING_VALUE, new MsmsStringValue(String.valueOf(savedMib)));
		systemData.put(COMPRESSION_RATIO_VALUE, new MsmsStringValue(String.valueOf(percentage)));
	}

	/**
	 * Same computation as the overload above, storing plain strings into the system_data row.
	 */
	private void updateCompressionAggregatedData(String machineName, Map<String, String> systemData, IRecordsHandler recordsHandler)
			throws DbException {
		// total used size from volumes, total savings from the pools compression aggregation
		double[] compressionAggregatedData = getCompressionAggregatedData(machineName, recordsHandler);
		double savedMib = compressionAggregatedData[0];
		double total = compressionAggregatedData[1];
		double percentage = (total == 0) ? 0.0 : (savedMib / total);

		systemData.put(COMPRESSION_SAVING_VALUE, String.valueOf(savedMib));
		systemData.put(COMPRESSION_RATIO_VALUE, String.valueOf(percentage));
	}

	/**
	 * Returns {saved MiB, total MiB}. The total is the sum of the volumes' used_capacity_MiB plus
	 * every counted saving. A saving counts only when its aggregation row has saving_MiB and a
	 * name equal to a pool name stored for the system.
	 */
	private double[] getCompressionAggregatedData(String machineName, IRecordsHandler recordsHandler) throws DbException {
		Map<String, Map<String, String>> stateList = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION.getDBName());
		Map<String, Map<String, String>> poolsList = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.POOL.getDBName());
		Map<String, Map<String, String>> volumesList = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.VOLUME.getDBName());
		
		double savedMib = 0;
		double total = 0;

		// Pool names collected here act as a filter, so aggregation rows for pools not currently
		// stored are not counted.
		Set<String> poolsIds = new HashSet<String>();
		if (poolsList != null) {
			for (Map<String, String> oneState : poolsList.values()) {
				poolsIds.add(oneState.get("name"));
			}
		}

		if (volumesList != null) {
			for (Map<String, String> oneState : volumesList.values()) {
				try {
					String usedCapacity = oneState.get("used_capacity_MiB");
					// A non-numeric used capacity adds nothing and does not stop the sum.
					double currentUsed = Double.valueOf(usedCapacity);
					total += currentUsed;
				} catch (NumberFormatException ex) {
					// ignore, keep 0
				}
			}
		}

		if (stateList != null) {
			for (Map<String, String> oneState : stateList.values()) {
				if (oneState.containsKey("saving_MiB") && poolsIds.contains(oneState.get("name"))) {
					double currentSaved = Double.valueOf(oneState.get("saving_MiB"));
					savedMib += currentSaved;
					total += currentSaved;
				}
			}
		}

		return new double[]{savedMib, total};
	}

	/**
	 * Refreshes system-level alerts from the stored summary rows and tables. It does nothing when
	 * the system has no summary rows yet. Status and uncleared-event alerts are updated only when
	 * their rows exist; fan, IB-port, temperature and default-password alerts follow
	 * unconditionally.
	 */
	private void updateSystemAlerts(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> systemSummaries = recordsHandler.getElements(machineName,
				DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName());
		if (systemSummaries.isEmpty()) {
			return;
		}

		String columnName = DBUtils.generateRowCompoundName(UNCLEARED_EVENTS_COUNT_SUPERCOLUMN,
				UNCLEARED_EVENTS_COUNT_SUPERCOLUMN, machineName,
				DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
		Map<String, String> systemSummary = systemSummaries.get(columnName);
		if (systemSummary != null)
			AlertsUtils.updateUnclearedEventsAlert(machineName, systemSummary, recordsHandler);

		columnName = DBUtils.generateRowCompoundName(STATUS_SUPERCOLUMN, STATUS_SUPERCOLUMN, machineName,
				DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
		systemSummary = systemSummaries.get(columnName);
		if (systemSummary != null)
			AlertsUtils.updateStatusAlert(machineName, systemSummary, recordsHandler);

		AlertsUtils.updateCountRelatedAlerts(machineName, recordsHandler, DbObjectTypeEnum.FAN.getDBName(),
				FANS_PER_MODULE, FANS_COUNT);

		AlertsUtils.updateCountRelatedAlerts(machineName, recordsHandler, DbObjectTypeEnum.IB_PORT.getDBName(),
				IB_PORTS_PER_MODULE, IB_PORT_COUNT);
		// Temperature and password alerts take the monitored system object from msmsMonitor rather
		// than the stored tables.
		AlertsUtils.updateSystemTemperatureAlerts(msmsMonitor.getSystem(machineName), recordsHandler);

		AlertsUtils.updateAdminDefaultPasswordAlerts(msmsMonitor.getSystem(machineName), recordsHandler);
	}

	/**
	 * For each event definition with a code, it writes code → five comma-separated threshold
	 * values, with "none" where a value is missing. For example, values 70 at index 0 and 80 at
	 * index 1 give "70,80,none,none,none".
	 */
	private void updateUsageThresholds(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> thresholdsMap = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.EVENT_DEF.getDBName());
		for (Map<String, String> thresholds : thresholdsMap.values()) {
			String code = thresholds.get("code");
			if (code == null) {
				continue ;
			}

			// 5 threshold values per event definition
			StringBuilder thresholdValues = new StringBuilder() ;
			for (int index = 0; index < 5; index++) {
				// Event definition fields use tab-separated hierarchical keys, such as
				// "thresholds", "[2]" and "value" joined by tabs.
				String value = thresholds.get(String.format("thresholds\t[%d]\tvalue", index)) ;
				if (value == null) {
					value = "none" ;
				}
				thresholdValues.append(value) ;
				if (index < 4) { // we are not at the last threshold value, add comma.
					thresholdValues.append(",") ;
				}
			}
			superColumn.put(code, thresholdValues.toString()) ;
		}
	}

	/**
	 * Copies the clock fields from the first TIME row. An empty table leaves the previous values
	 * in place.
	 */
	private void updateTime(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> timeMap = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.TIME.getDBName());
		if (timeMap != null && timeMap.size() > 0) {
			Map<String, String> time = timeMap.values().iterator().next();
			superColumn.put("timezone", time.get("timezone"));
			superColumn.put("date", time.get("date"));
			superColumn.put("time", time.get("time"));
			superColumn.put("utc_Time_Of_TimeGet", time.get("utc_Time_Of_TimeGet"));
		}
	}

	private void updateDiskCapacity(String machineName, IRecordsHandler recordsHandler,
			Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> disks = recordsHandler.getElements(createRowKey(machineName),
				DbObjectTypeEnum.DISK.getDBName());
		if (disks != null) {
			// Computed from all stored disks. A disk with unusable capacity text is skipped rather
			// than failing the calculation.
			float diskCapacity = calculateSystemDiskCapacity(disks);
			superColumn.put("disk_capacity", String.valueOf(diskCapacity));
		}
	}
	
	/**
	 * Writes the value of the first VPD config row named hardware_info.hw_iscsi_speed, or "" when
	 * no row matches.
	 */
	private void updateIscsiBandwidth(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn)
			throws DbException {

		Map<String, Map<String, String>> vpdConfig = recordsHandler.getElements(createRowKey(machineName),
				DbObjectTypeEnum.VPD_CONFIG.getDBName());
		if (vpdConfig != null) {
			String iscsiBandwidth = "";
			for (Map<String, String> configEntry : vpdConfig.values()) {
				String nameProp = configEntry.get("name");
				if (!Util.isEmpty(nameProp) && HARDWARE_INFO_HW_ISCSI_BANDWIDTH.equals(nameProp)) {
					iscsiBandwidth = configEntry.get("value");
					break;
				}
			}
			superColumn.put(ISCSI_BANDWIDTH_COL_NAME, iscsiBandwidth);
		}
	}
	
	

	/**
	 * Takes the value of the first STATE row in category "encryption". A missing category writes
	 * "", clearing any earlier value.
	 */
	private void updateEncryptionStatus(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn)
			throws DbException {

		Map<String, Map<String, String>> stateList = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.STATE.getDBName());
		String encState = "";

		if (stateList != null) {
			for (Map<String, String> oneState : stateList.values()) {
				if ("encryption".equals(oneState.get("category"))) {
					encState = oneState.get("value");
					break;
				}
			}
		}
		superColumn.put(ENCRYPTION_STATE_COL_NAME, encState);
	}

	/**
	 * Same lookup as updateEncryptionStatus, for the "compression" category.
	 */
	private void updateCompressionStatus(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn)
			throws DbException {

		Map<String, Map<String, String>> stateList = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.STATE.getDBName());
		String compState = "";

		if (stateList != null) {
			for (Map<String, String> oneState : stateList.values()) {
				if ("compression".equals(oneState.get("category"))) {
					compState = oneState.get("value");
					break;
				}
			}
		}
		superColumn.put(COMPRESSION_STATE_NAME, compState);
	}

	/**
	 * Takes the "value" field of the first APPADMIN_CAPABILITIES row, or "" when the table is
	 * empty.
	 */
	private void updateAppadminCapabilitiesStatus(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> record = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.APPADMIN_CAPABILITIES.getDBName());
		String appAdminCapabilities = "";
		if (record != null && record.size() > 0) {
			appAdminCapabilities = record.values().iterator().next().get("value");
		}
		superColumn.put(APPADMIN_CAPABILITIES_COL_NAME, appAdminCapabilities);

	}

	/**
	 * Written only when the system reports whether the default admin password is in use. Otherwise
	 * the stored value is kept.
	 */
	private void updateAdminDefaultPasswordCheck(SystemState systemState, Map<String, String> superColumn) {
		if (systemState.getUsingAdminDefaultPassword() != null) {
			superColumn.put("default_admin_password_check", systemState.getUsingAdminDefaultPassword().toString());
		}
	}

	/**
	 * Returns the smallest positive disk capacity in TB, or 0 when no disk has usable capacity
	 * text or an exception occurs. For example, "600GB" and "2TB" give min(0.6, 2) = 0.6. "600 GB"
	 * is skipped, because its unit " gb" is not in the units map.
	 */
	static float calculateSystemDiskCapacity(Map<String, Map<String, String>> disks) {
		boolean foundDisks = false;
		// Starting at Float.MAX_VALUE lets the first valid disk win the min. foundDisks tells "no
		// disk" apart from that sentinel.
		float diskCapacity = Float.MAX_VALUE;
		try {
			for (Map<String, String> disk : disks.values()) {
				String capString = disk.get("capacity");
				if (capString == null)
					continue;

				// Cuts everything from the first character that is neither a digit nor a dot,
				// leaving the numeric prefix: "600GB" becomes "600".
				String cs = capString.replaceAll("[^0-9.].*", "");
				if (cs.length() == 0)
					continue;

				float cap = Float.parseFloat(cs);

				// Strips the leading numeric part to leave the unit: "600GB" becomes "GB", which
				// is looked up in lowercase.
				String unit = capString.replaceAll("^[0-9.]*", "");
				Integer unitSize = units.get(unit.toLowerCase());
				if (unitSize == null)
					continue;

				float curDiskCapacity = cap / unitSize;
				if (curDiskCapacity <= 0)
					continue;

				diskCapacity = Math.min(curDiskCapacity, diskCapacity);
				foundDisks = true;
			}
			if (!foundDisks) {
				return 0;
			}
			return diskCapacity;
		} catch (Exception e) {
			logger.error("Failed to calculate system disk capacity", e);
			return 0;
		}
	}

	/**
	 * Lists the component ids of modules that allow I/O and have at least one FC or Ethernet port,
	 * each followed by a comma, as in "m1,m3,". A module with a non-numeric port count aborts the
	 * method and leaves the column as it was. An empty module table does not write the column.
	 */
	private void updateInterfaceModules(String machineName,
			IRecordsHandler recordsHandler, Map<String, String> superColumn) {
		try {
			StringBuffer modules = new StringBuffer();
			Map<String, Map<String, String>> modulesElements = recordsHandler.getElements(createRowKey(machineName),
					DbObjectTypeEnum.MODULE.getDBName());
			if (modulesElements != null && modulesElements.size() > 0) {
				for (Map<String, String> element : modulesElements.values()) {
					String ioAllowed = element.get("io_allowed");
					int fc = Integer.parseInt(element.get("fc_port_count"));
					int eth = Integer.parseInt(element.get("ethernet_port_count"));
					if ("yes".equals(ioAllowed) && (fc > 0 || eth > 0)) {
						modules.append(element.get("component_id")).append(",");
					}
				}
				superColumn.put(INTERFACE_MODULES_COL_NAME, modules.toString());
			}
		} catch (Exception e) {
			logger.error("Failed to update interface_modules  |" + machineName + "|", e);
		}
	}
	
	/**
	 * Copies the value of the first STATE row in the ssd_caching category. Without such a row the
	 * column keeps its previous value.
	 */
	private void updateSsdCaching(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) {
		try {
			Map<String, Map<String, String>> stateElements = recordsHandler.getElements(createRowKey(machineName),
					DbObjectTypeEnum.STATE.getDBName());
			if (stateElements != null && stateElements.size() > 0) {
				for (Map<String, String> element : stateElements.values()) {
					String category = element.get("category");
					if (SSD_CACHING_COL_NAME.equals(category)) {
						superColumn.put(SSD_CACHING_COL_NAME, element.get("value"));
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to update " + SSD_CACHING_COL_NAME + "  |" + machineName + "|", e);
		}
	}
	
	/**
	 * Copies "status" from the first ELICENSE_STATUS row, or "" when the table is empty. Failures
	 * are logged and leave the column unchanged.
	 */
	private void updateELicenseStatus(String machineName, IRecordsHandler recordsHandler,
			Map<String, String> superColumn) {
		try {
			String elicenseStatus = "";
			// read elicense status (already collected in the table)
			Map<String, Map<String, String>> elicenseStatusElem = recordsHandler.getElements(createRowKey(machineName),
					DbObjectTypeEnum.ELICENSE_STATUS.getDBName());
			if (elicenseStatusElem != null && elicenseStatusElem.size() > 0) {
				Map<String, String> elicenseStatusMap = elicenseStatusElem.values().iterator().next();
				elicenseStatus = elicenseStatusMap.get("status");
			}
			superColumn.put(E_LICENSE_STATUS_COL_NAME, elicenseStatus);
		} catch (Exception e) {
			logger.error("Failed to update " + E_LICENSE_STATUS_COL_NAME + "  |" + machineName + "|", e);
		}
	}
	

	/**
	 * Copies the system's uncleared-events change index into the row; it is read again under the
	 * same column name.
	 */
	private void updateUnclearedEventsChangeIndex(SystemState systemState, Map<String, String> superColumn) {
		superColumn.put(LAST_UNCLEARED_EVENT_CHANGE_COL_NAME, systemState.getUnclearEventsChangeIndex());

	}

	/**
	 * Copies maintenance_urgency from the first SYSTEM_STATUS row, writing "" when the field is
	 * absent. Without any SYSTEM_STATUS row, the column is left untouched.
	 */
	private void updateMaintenanceUrgency(String machineName,
			IRecordsHandler recordsHandler, Map<String, String> superColumn) {
		try {
			Map<String, Map<String, String>> systemStatusElements = recordsHandler.getElements(createRowKey(machineName),
					DbObjectTypeEnum.SYSTEM_STATUS.getDBName());
			if (systemStatusElements == null || systemStatusElements.size() == 0) {
				logger.debug("Failed to update maintenance_urgency  |" + machineName + "| doesnt have system_status");
				return;
			}
			Map<String, String> systemStatusMap = systemStatusElements.values().iterator().next();
			String maintenanceUrgency = systemStatusMap.get("maintenance_urgency");
			superColumn.put("maintenance_urgency", maintenanceUrgency == null ? "" : maintenanceUrgency);

		} catch (Exception e) {
			logger.error("Failed to update maintenance_urgency  |" + machineName + "|", e);
		}

	}

	/**
	 * Writes the count under the counter's key and returns it. When counting fails, it logs,
	 * writes nothing and returns -1.
	 */
	private int  updateObjectCountByType(String machineName, IRecordsHandler recordsHandler,
			Map<String, String> superColumn, ObjectsCount countType) {
		try {
			int objectCount = recordsHandler.countElements(createRowKey(machineName),
					countType.getObjectType().getDBName(), countType.getFilter());
			superColumn.put(countType.getKeyName(), String.valueOf(objectCount));
			return objectCount;

		} catch (Exception e) {
			logger.error("Failed to update " + countType.getObjectType().name() + " count |" + machineName + "|", e);
			return -1;
		}
	}

	/**
	 * Every counter in OBJECT_COUNTS is written. The data-migration target count is then derived
	 * as all targets minus mirroring targets: 5 targets with 2 XIV targets give 3.
	 */
	private void updateObjectsCounts(String machineName, IRecordsHandler recordsHandler,
			Map<String, String> superColumn) {

		for (ObjectsCount objectCount : OBJECT_COUNTS) {
			updateObjectCountByType(machineName, recordsHandler, superColumn, objectCount);
		}

		int targets = updateObjectCountByType(machineName, recordsHandler, superColumn,
				ObjectsCount.TARGETS_COUNT);
		int xiv_targets = updateObjectCountByType(machineName, recordsHandler, superColumn,
				ObjectsCount.TARGETS_MIRRORING_COUNT);
		superColumn.put(ObjectsCount.TARGETS_DM_COUNT.getKeyName(), String.valueOf(targets - xiv_targets));
	}

	/**
	 * Raises utilization alerts for each pool. Each pool is checked against its own thresholds
	 * when use_pool_thresholds is "yes", and against the system's event-definition thresholds
	 * otherwise. Alerts raised now are collected, and any other POOL_UTILIZATION alerts for the
	 * system are then removed.
	 */
	private void updatePoolsUtilization(String machineName, IRecordsHandler recordsHandler,
			Map<String, String> superColumn) throws DbException {

		// The system-wide threshold maps are built once and shared by all pools that do not use
		// their own thresholds.
		NavigableMap<Double, String> eventVolumeThresholds = getLowestPoolsUtilizationValue(machineName,
				"STORAGE_POOL_VOLUME_USAGE_INCREASED", recordsHandler);
		NavigableMap<Double, String> eventSnapshotThresholds = getLowestPoolsUtilizationValue(machineName,
				"STORAGE_POOL_SNAPSHOT_USAGE_INCREASED", recordsHandler);
		Map<String, Map<String, String>> pools = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.POOL.getDBName());

		List<String> currentAlerts = new LinkedList<String>();

		for (Map<String, String> pool : pools.values()) {
			double poolUtilization = getPoolUtilization(pool);
			double poolSnapshotUtilization = getPoolSnapshotUtilization(pool);

			NavigableMap<Double, String> volumeThresholds;
			NavigableMap<Double, String> snapshotThresholds;
			if ("yes".equals(pool.get("use_pool_thresholds"))) {
				volumeThresholds = getLowestPoolsUtilizationValue("STORAGE_POOL_VOLUME_USAGE_INCREASED", pool);
				snapshotThresholds = getLowestPoolsUtilizationValue("STORAGE_POOL_SNAPSHOT_USAGE_INCREASED", pool);
			} else {
				volumeThresholds = eventVolumeThresholds;
				snapshotThresholds = eventSnapshotThresholds;
			}

			// A negative value means the pool has no snapshot space or its figures could not be
			// parsed, so snapshot alerting is skipped.
			if (poolSnapshotUtilization >= 0) {
				SortedMap<Double, String> t = getExceededThreshold(snapshotThresholds, poolSnapshotUtilization);
				if (shouldAlert(t))
					if (!Double.isNaN(poolSnapshotUtilization))
						currentAlerts.add(AlertsUtils.updateUtilizationAlert(machineName,
								"POOL_SNAPSHOT_UTILIZATION_ALERT",
								t.get(t.lastKey()), pool.get("name"), pool.get("id"), poolSnapshotUtilization, recordsHandler));
			}

			// The alert carries the priority of the highest threshold reached, taken from the last
			// key of the exceeded range.
			SortedMap<Double, String> t = getExceededThreshold(volumeThresholds, poolUtilization);
			if (shouldAlert(t))
				currentAlerts.add(AlertsUtils.updateUtilizationAlert(machineName,
						"POOL_UTILIZATION_ALERT",
						t.get(t.lastKey()), pool.get("name"), pool.get("id"), poolUtilization, recordsHandler));

			if (!t.isEmpty() && (t.size() != 1 || !t.values().contains("0"))) {
			}
		}
		// Alerts not in currentAlerts were not raised in this pass, so they are removed.
		AlertsUtils.removeAllNonValidAlerts(machineName, currentAlerts, AlertsMetaData.AlertType.POOL_UTILIZATION,
				recordsHandler);
	}

	/**
	 * Alerts when at least one threshold was reached, unless the only one reached carries priority
	 * "0". For example, with thresholds {70:"1", 90:"3"}, utilization 75 reaches {70:"1"} and
	 * alerts, while reaching only {50:"0"} does not.
	 */
	private boolean shouldAlert(SortedMap<Double, String> t) {
		return !t.isEmpty() && (t.size() != 1 || !t.values().contains("0"));
	}

	/**
	 * Returns thresholds from 0 up to the rounded utilization, inclusive. Utilization 69.6 rounds
	 * to 70, so a threshold of 70 counts as reached.
	 */
	private static SortedMap<Double, String> getExceededThreshold(NavigableMap<Double, String> thresholds, double poolUtilization) {
		SortedMap<Double, String> t = thresholds.subMap(0D, true, Double.valueOf(Math.round(poolUtilization)), true);
		return t;
	}

	/**
	 * Percent of hard size used by volumes and snapshots: hard_size 1000, volumes 600 and
	 * snapshots 150 give 75.0. Non-numeric values are logged and give 0, which reaches no positive
	 * threshold.
	 */
	private static double getPoolUtilization(Map<String, String> pool) {
		try {
			double size = Double.valueOf(pool.get("hard_size"));
			double usedSize = Double.valueOf(pool.get("used_by_volumes"))
					+ Double.valueOf(pool.get("used_by_snapshots"));
			return usedSize / size * 100.0;
		} catch (NumberFormatException e) {
			logger.error("Failed to calculate pool utilization for pool: " + pool + ", using 0", e);
			return 0;
		}
	}

	/**
	 * Percent of snapshot space used: snapshot_size 200 with 50 used gives 25.0. A zero size or
	 * non-numeric value returns -1, which the caller treats as "skip".
	 */
	private static double getPoolSnapshotUtilization(Map<String, String> pool) {

		try {
			double size = Double.valueOf(pool.get("snapshot_size"));
			if (size == 0) {
				return -1;
			}
			double usedSize = Double.valueOf(Double.valueOf(pool.get("used_by_snapshots")));
			return usedSize / size * 100.0;
		} catch (NumberFormatException e) {
			logger.error("Failed to calculate pool utilization for pool: " + pool + ", using 0", e);
			return -1;
		}
	}

	/**
	 * Builds threshold value → priority from the event definitions with the given code, ordered by
	 * value. The priority is the bracketed index in the key: "thresholds\t[2]\tvalue" splits on
	 * brackets into "thresholds\t", "2" and "\tvalue", giving "2". With no usable threshold, the
	 * result is {100: "none"}.
	 */
	private NavigableMap<Double, String> getLowestPoolsUtilizationValue(String machineName, String code, IRecordsHandler recordsHandler) throws DbException {
		Map<String, Map<String, String>> events = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.EVENT_DEF.getDBName());
		NavigableMap<Double, String> result = new TreeMap<Double, String>();
		for (Map<String, String> eventDef : events.values()) {
			if (code.equals(eventDef.get("code"))) {
				for (String key : eventDef.keySet()) {
					if (key.startsWith("thresholds") && key.endsWith("value") && !eventDef.get(key).equals("none")) {
						double value = Double.valueOf(eventDef.get(key));
						String priority = key.split("[\\[\\]]")[1];

						// Two priorities with the same value keep the higher one, so a later lower
						// priority does not overwrite it.
						if (existsHigherPriorityThresholdWithSameValue(result, value, priority))
							continue;

						result.put(value, priority);
					}
				}
			}
		}
		if (result.isEmpty()) {
			if (logger.isDebugEnabled())
				logger.debug("Did not find a pools utilization threshold for machine |" + machineName + "|, using 100");
			result.put(100D, "none");
		}
		return result;
	}

	/**
	 * Same as the event-definition version, but reads the pool's own volume_usage or
	 * snapshot_usage threshold keys. The code picks the prefix:
	 * STORAGE_POOL_VOLUME_USAGE_INCREASED selects volume_usage, and any other code selects
	 * snapshot_usage.
	 */
	private NavigableMap<Double, String> getLowestPoolsUtilizationValue(String code, Map<String, String> pool) throws DbException {
		NavigableMap<Double, String> result = new TreeMap<Double, String>();
		String keyStart = "STORAGE_POOL_VOLUME_USAGE_INCREASED".equals(code) ? "volume_usage" : "snapshot_usage";
		for (String key : pool.keySet()) {
			if (key.startsWith(keyStart) && key.endsWith("value") && !pool.get(key).equals("none")) {
				double value = Double.valueOf(pool.get(key));
				String priority = key.split("[\\[\\]]")[1];

				if (existsHigherPriorityThresholdWithSameValue(result, value, priority))
					continue;

				result.put(value, priority);
			}
		}
		if (result.isEmpty()) {
			if (logger.isDebugEnabled())
				logger.debug("Did not find a pools utilization threshold in pool data, using 100");
			result.put(100D, "none");
		}
		return result;
	}

	/**
	 * Priorities are compared as strings, so the ordering is lexicographic. For example, with "3"
	 * stored for a value, a new "1" is skipped, while with "1" stored, a new "3" replaces it.
	 */
	private boolean existsHigherPriorityThresholdWithSameValue(NavigableMap<Double, String> result, double value, String priority) {
		return result.containsKey(value) && result.get(value).compareTo(priority) > 0;
	}

	/**
	 * Takes the value of the CONFIG row named system_name, stores it, and tells the monitor about
	 * the new name. It stops at the first such row. Without one, neither the row nor the monitor
	 * changes.
	 */
	private void updateSystemName(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> machineConfig = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.CONFIG.getDBName());
		if (machineConfig != null) {
			for (Map<String, String> singleConfig : machineConfig.values()) {
				if (singleConfig.get("name").equals("system_name")) {
					String newName = singleConfig.get("value");

					superColumn.put("system_name", newName);
					msmsMonitor.changeSystemName(machineName, newName);
					return;
				}
			}
		}
	}

	/**
	 * Sums the integer "iops" of every stored IOPS row for the system. An empty table writes "0".
	 */
	private void updateIops(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn) throws DbException {
		Map<String, Map<String, String>> machineIops = recordsHandler.getElements(createRowKey(machineName), DbObjectTypeEnum.IOPS.getDBName());
		if (machineIops != null) {
			int iopsSum = 0;
			for (Map<String, String> nodeIops : machineIops.values()) {
				iopsSum += Integer.valueOf(nodeIops.get("iops"));
			}
			superColumn.put("iops", String.valueOf(iopsSum));
		}
	}

	/**
	 * Counts elements with status "OK" per module and writes "module:count" pairs joined by
	 * commas. The module is the part at indexInField of the colon-split field value: "a:b:M1" with
	 * index 2 gives "M1". A module whose elements are all faulty still appears, with count 0.
	 */
	private void updateValidElementsPerModuleCount(String machineName, IRecordsHandler recordsHandler, Map<String, String> superColumn, DbObjectTypeEnum objectType, String countElementsStringConst, String field, int indexInField) throws DbException {
		Map<String, Map<String, String>> elements = recordsHandler.getElements(createRowKey(machineName), objectType.getDBName());
		Map<String, Integer> workingElementsForModule = new HashMap<String, Integer>();
		if (workingElementsForModule != null) {
			for (Map<String, String> element : elements.values()) {
				String status = element.get("status");
				String componentId = element.get(field);
				String[] split = componentId.split(":");
				Integer workingElements = workingElementsForModule.get(split[indexInField]);
				int okElementCount = (workingElements == null) ? 0 : workingElements;
				if ("OK".equals(status)) {
					okElementCount++;
				}
				workingElementsForModule.put(split[indexInField], okElementCount);
			}

			StringBuilder workingElements = new StringBuilder();
			for (String moduleElements : workingElementsForModule.keySet()) {
				workingElements.append(moduleElements + ':' + workingElementsForModule.get(moduleElements) + ",");
			}
			// Drops the trailing comma left by the loop. The check avoids deleting from an empty
			// builder when there were no elements.
			if (!workingElementsForModule.isEmpty()) {
				workingElements.deleteCharAt(workingElements.length() - 1);
			}
			superColumn.put(countElementsStringConst, workingElements.toString());
		}
	}

	/**
	 * Status update without progress data: stage 0 of 0 and no failure.
	 */
	@Override
	public void updateStatus(UserContext userContext, String machineName, String status, SystemState systemState, boolean isLoading) throws DbException {
		updateStatus(userContext, machineName, status, systemState, isLoading, 0, 0, null);
	}


	/**
	 * Refreshes only version and user fields of the system_data row, keeping the rest through
	 * read-modify-write.
	 */
	@Override
	public void updateMachineVersionAndUserInfo(UserContext userContext, SystemState systemState) throws DbException {
		String columnName = DBUtils.generateRowCompoundName(SYSTEM_DATA_SUPERCOLUMN, SYSTEM_DATA_SUPERCOLUMN, systemState.getMachineId(),
				DbObjectTypeEnum.SYSTEMS_SUMMARY, newRecordHandler(userContext));
		Map<String, String> superColumn = getObjectAsMap(userContext,
				DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), systemState.getMachineId(), columnName);
		addVersionAndUserInfo(systemState, superColumn);
		insertObject(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), columnName, createRowKey(systemState.getMachineId()), superColumn);
	}

	/**
	 * Records the previous machine id in the system_data row under the current machine id, keeping
	 * the other fields.
	 */
	@Override
	public void updateMachineOldId(UserContext userContext, SystemState systemState, String oldMachineId) throws DbException {
		String columnName = DBUtils.generateRowCompoundName(SYSTEM_DATA_SUPERCOLUMN, SYSTEM_DATA_SUPERCOLUMN, systemState.getMachineId(),
				DbObjectTypeEnum.SYSTEMS_SUMMARY, newRecordHandler(userContext));
		Map<String, String> superColumn = getObjectAsMap(userContext,
				DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), systemState.getMachineId(), columnName);
		superColumn.put(NDBUtils.OLD_MACHINE_ID, oldMachineId);
		insertObject(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), columnName, createRowKey(systemState.getMachineId()), superColumn);
	}

	/**
	 * Writes version, machine id and domain flags on every call. User category, user group and the
	 * two domain policies are written only when set, so earlier values remain otherwise.
	 */
	private void addVersionAndUserInfo(SystemState systemState, Map<String, String> superColumn) {
		superColumn.put("IS_SDS", systemState.getSystemIsSDS());
		superColumn.put("version", systemState.getSystemVersionFull());
		superColumn.put(MACHINE_ID, systemState.getMachineId());

		String systemCategory = systemState.getUserCategory();
		if (systemCategory != null)
			superColumn.put("user_category", systemCategory);

		String userGroup = systemState.getUserGroup();
		if (userGroup != null)
			superColumn.put("user_group", userGroup);
		superColumn.put("has_domians", Boolean.toString(systemState.hasDomains()));
		superColumn.put("global_domain_access", Boolean.toString(systemState.hasGlobalDomainAccess()));
		superColumn.put("domians", GeneralOperations.setToString(systemState.getUserDomains()));
		if (systemState.getDomainAccessPolicy() != null) {
			superColumn.put("systems_summary_access_policy", systemState.getDomainAccessPolicy().name());
		}
		if (systemState.getDomainHostManagementPolicy() != null) {
			superColumn.put("systems_summary_host_management_policy", systemState.getDomainHostManagementPolicy().name());
		}
	}

	private void addRecentUpdateTime(SystemState systemState, Map<String, String> superColumn) {
		superColumn.put("recent_update_time", Long.toString(systemState.getRecentUpdateTime()));
	}

	/**
	 * Maps each IP address (without any "/..." suffix) to its machine id, taken from the part of
	 * the object key before the first "~". It reads IP interfaces across systems, with an empty
	 * machine name. Link-local IPv6 and empty addresses are skipped. Any exception ends the scan
	 * silently, leaving the entries gathered so far.
	 */
	@Override
	public Map<String, String> getMachineKeysAndIpAdresses(UserContext userContext) {
		Map<String, String> results = new HashMap<String, String>();
		try {
			Map<String, Map<String, IMsmsParameterValue>> ipsList = readObjects(userContext, "", DbObjectTypeEnum.IPINTERFACE);
			// Entries of the second table replace entries of the first that share a key.
			ipsList.putAll(readObjects(userContext, "", DbObjectTypeEnum.IPINTERFACE_IPS));
			for (String key : ipsList.keySet()) {
				Map<String, IMsmsParameterValue> entry = ipsList.get(key);
				IMsmsParameterValue addrParamValue = entry.get("address");
				String addr = (String)addrParamValue.getValue();
				IMsmsParameterValue addrTypeParamValue = null;
				String addrType = null;
				if (entry.containsKey("address_type")) {
					addrTypeParamValue = entry.get("address_type");
					addrType = (String)addrTypeParamValue.getValue();
				}
				if ((addrType != null && addrType.equals("Link Local IPv6")) ||
						addr == null || Util.isEmpty(addr.toString())) {
					continue;
				}

				// "addr/24" becomes "addr". An address already present is remapped to the later
				// key's machine.
				results.put(addr.toString().replaceFirst("/.*", ""), key.split("~")[0]);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("machine ips: " + results.toString());
			}
		} catch (Exception e) {
		}
		return results;
	}

	@Override
	public TargetsToSystemsMapping getTargetsSummary(UserContext userContext) throws DbException {
		return new NewSystemsTargets(newRecordHandler(userContext)).getTargetSummary();
	}

	@Override
	public String getConnectionsSummary(UserContext userContext) throws DbException {
		return new NewSystemsConnections(newRecordHandler(userContext)).updateConnectionSummary();
	}

	/**
	 * Brings stored managed volumes in line with the system's current list. Stored volumes marked
	 * managed whose id is absent from the response are deleted. Every volume in the response is
	 * then added or overwritten. Each removal and each upsert is also queued for the search
	 * engine.
	 */
	@Override
	public void updateManagedVolumes(SystemResponseData volumes, SystemState system, MsmsMonitor monitor, UserContext userContext) throws MsmsException {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		Map<String, Map<String, String>> managedVolumesOnSystem = volumes.getResponseAsObjects();
		Set<String> managedVolumeIDsOnSystem = new HashSet<String>();
		for (Map<String, String> volume : managedVolumesOnSystem.values()) {
			String volumeId = volume.get("id");
			managedVolumeIDsOnSystem.add(volumeId);
		}

		if (logger.isDebugEnabled())
			logger.debug("Removing managed volumes from system " + system.getMachineId());
		// update DB
		Map<String, Map<String, String>> systemVolumes = recordsHandler.getElements(system.getMachineId(), DbObjectTypeEnum.VOLUME.getDBName());
		for (String volumeKey : systemVolumes.keySet()) {
			Map<String, String> volume = systemVolumes.get(volumeKey);
			String volumeId = volume.get("id");
			String isManaged = volume.get("managed");
			if ("yes".equals(isManaged) && !managedVolumeIDsOnSystem.contains(volumeId)) {
				removeVolume(volumeId, volume, system, recordsHandler);
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Inserting/updating managed volumes on system " + system.getMachineId());
		for (Map<String, String> volume : managedVolumesOnSystem.values()) {
			String volumeId = volume.get("id");
			insertOrUpdateVolume(volumeId, volume, system, recordsHandler);
		}

	}

	@Override
	public void updateLicensingAlert(boolean isCapacityExceeded) throws DbException {
		// Uses the default user context, since the licensing alert is not tied to one user.
		AlertsUtils.updateLicenseCapacityAlert(isCapacityExceeded, newRecordHandler(UserContext.getContext()));
	}

	/**
	 * Deletes the volume's row and queues a REMOVE change so the search index drops it too.
	 */
	private void removeVolume(String volumeId, Map<String, String> volume, SystemState system, IRecordsHandler recordsHandler) throws DbException {
		String tableName = DbObjectTypeEnum.VOLUME.getDBName();
		String systemId = system.getMachineId();

		recordsHandler.deleteRecord(tableName, DBUtils.getColumnName(systemId, volumeId),
				recordsHandler.createRowKey(systemId), System.currentTimeMillis());

		searchEngine.addChange(volume, systemId, tableName, volumeId,
				SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.REMOVE, recordsHandler.getUserContext());
	}

	/**
	 * Stores the volume through addElement, which recomputes its domain info, then queues a CHANGE
	 * for the search engine.
	 */
	private void insertOrUpdateVolume(String volumeId, Map<String, String> volume, SystemState system, IRecordsHandler recordsHandler) throws DbException {
		String tableName = DbObjectTypeEnum.VOLUME.getDBName();
		String systemId = system.getMachineId();

		recordsHandler.addElement(volume, DbObjectTypeEnum.VOLUME, tableName, DBUtils.getColumnName(systemId, volumeId),
				recordsHandler.createRowKey(systemId), System.currentTimeMillis());

		searchEngine.addChange(volume, systemId, tableName, volumeId, 
				SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.CHANGE, recordsHandler.getUserContext());
	}

	/**
	 * Domain-view variant: counts alerting events through the caller's context and writes the
	 * count as an MsmsStringValue.
	 */
	@Override
	public void updateDomainEventsCount(UserContext userContext, String systemId, Map<String, IMsmsParameterValue> map) throws DbException {
		int unclearedEventsCount = getNumberOfObjectsInSystem(systemId, DbObjectTypeEnum.ALERTING_EVENTS, userContext);
		map.put(UNCLEARED_EVENTS_COUNT_SUPERCOLUMN, new MsmsStringValue(String.valueOf(unclearedEventsCount)));
	}

	/**
	 * Rewrites the uncleared-events row with the current count of ALERTING_EVENTS and the machine
	 * id, keeping any other fields of the row.
	 */
	private void updateEventsCount(UserContext userContext, String systemId) throws DbException {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		String columnName = DBUtils.generateRowCompoundName(UNCLEARED_EVENTS_COUNT_SUPERCOLUMN,
				UNCLEARED_EVENTS_COUNT_SUPERCOLUMN,
				systemId, DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
		Map<String, String> superColumn = getObjectAsMap(userContext,
				DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), systemId, columnName);
		int unclearedEventsCount = getNumberOfObjectsInSystem(systemId, DbObjectTypeEnum.ALERTING_EVENTS, userContext);
		superColumn.put(UNCLEARED_EVENTS_COUNT_SUPERCOLUMN, String.valueOf(unclearedEventsCount));
		superColumn.put("machine_id", systemId);
		insertObject(DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), columnName, createRowKey(systemId), superColumn);
	}

	/**
	 * Writes the whole store as one Java-serialized object. Closing the ObjectOutputStream also
	 * closes the caller's stream.
	 */
	@Override
	public void serialize(OutputStream out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(db);
		oos.flush();
		oos.close();
	}

	/**
	 * Replaces the store with the deserialized one and closes the stream. A stream not holding an
	 * MsmsDB fails the cast and leaves the current store in place.
	 */
	public void readFromFile(InputStream in) throws Exception {
		ObjectInputStream ios = new ObjectInputStream(in);
		db = (MsmsDB) ios.readObject();
		ios.close();
	}

	public void convertValue(String key, String value, Map<String, IMsmsParameterValue> objectProperties)
	{
		// Adds the key/value to the property map in client format, as ClientFormatUtils.addValue
		// does.
		ClientFormatUtils.addValue(key, value, objectProperties);
	}

	/**
	 * Get all objects namespace entries and data (the actual object data) from a change object
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getChangeEntries(ChangeObject change) {
		// Each child element of the data element is flattened into the map with an empty starting
		// prefix. DBFormatUtils.handleElement builds the nested keys.
		Element dataElement = change.getObjectData();

		Map<String, String> changeEntriesMap = new HashMap<String, String>();
		List<Element> dataSubElementsList = XMLMachine.getXmlparser().getAllSonElements(dataElement);
		for (Element subElement : dataSubElementsList) {
			DBFormatUtils.handleElement(subElement, changeEntriesMap, "");
		}

		return changeEntriesMap;
	}

	@Override
	public void processObjectDomainMapping(SystemState systemState, Map<String, String> mapping) {
	}
	
	/**
	 * Says whether the named user may see one object. It returns true when the type is null, the
	 * system id is "CROSS_SYSTEM", the type is unknown or the type is not domain-aware. Otherwise
	 * the object is visible only if it can be read under the user's context, and a database error
	 * counts as not visible.
	 */
	public boolean isUserPrivilegedToSeeObject (String userName, String systemId, String changeObjectType, String objectId) {
		boolean userPrivilegedToSeeObject = true;
		if(changeObjectType != null ) {
			
			if("CROSS_SYSTEM".equals(systemId))
				return true;
			
			try {
				DbObjectTypeEnum objType = getChangeObjectType(changeObjectType);
				
				if(objType == null)
					return true;
				
				if (DOMAIN_AWARE_FILTERED_OBJECTS.contains(objType)) {
					IDBObject idbObject = readRawObjects(UserContext.getContext(userName), systemId, objType , objectId);
					userPrivilegedToSeeObject = idbObject != null;
				}
				
			} catch (DbException e) {
				userPrivilegedToSeeObject = false;
			}
			
		}
		
		return userPrivilegedToSeeObject;
	}
	
	/**
	 * Builds a comma-separated list of domain names for an object. "no-domain" comes first when
	 * the object is in the global domain and the user is a global admin, followed by the names of
	 * its domain uids found on the system. Null privileges, or a system with no domain objects,
	 * give "". For example, global plus uids naming A and B gives "no-domain,A,B".
	 */
	@Override
	public String resolveDomainNames(UserOnSystemPrivileges userPrivileges, String machineId, DomainInfo domainInfo)
			throws DbException {

		StringBuilder domains = new StringBuilder();
		if (userPrivileges != null) {
			IRecordsHandler recordsHandler = newRecordHandler(userPrivileges.getUserContext());
			if (recordsHandler.countElements(machineId, DbObjectTypeEnum.DOMAIN.toString(), null) > 0) {
				String prefix = "";
				if (domainInfo.IsInGlobalDomain() && userPrivileges.isGlobalAdmin()) {
					domains.append("no-domain");
					prefix = ",";
				}
				for (String uid : domainInfo.getDomainUids()) {
					Map<String, String> domainData = recordsHandler.getElement(machineId,
							DbObjectTypeEnum.DOMAIN.getDBName(), machineId, uid);
					if (domainData != null) {
						String domainName = domainData.get("name");
						domains.append(prefix).append(domainName);
						prefix = ",";
					}
				}
			}
		}
		return domains.toString();
	}
	
	/**
	 * Same as updateObjectCountByType, but writes into a parameter-value map. On failure it logs
	 * and leaves the key unset.
	 */
	private void updateObjectCount(String systemId, IRecordsHandler recordsHandler,
			Map<String, IMsmsParameterValue> systemData, ObjectsCount countType) {
		try {
			int objectCount = recordsHandler.countElements(createRowKey(systemId),
					countType.getObjectType().getDBName(), countType.getFilter());
			systemData.put(countType.getKeyName(), new MsmsStringValue(String.valueOf(objectCount)));

		} catch (Exception e) {
			logger.error("Failed to update " + countType.getObjectType().name() + " count |" + systemId + "|", e);
		}
	}
	
	/**
	 * The domain counters are counted through a handler bound to the caller's context, so each
	 * count goes through that user's privileges for the system.
	 */
	@Override
	public void updateDomainObjectCounters(String systemId, Map<String, IMsmsParameterValue> systemData, UserContext userContext) {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.POOLS_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.MANAGED_DOMAIN_POOLS_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.VOLUMES_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.MANAGED_VOLUMES_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.SNAPSHOTS_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.HOSTS_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.CG_DOMAIN_COUNT);
		updateObjectCount(systemId, recordsHandler, systemData,
				ObjectsCount.MANAGED_CG_DOMAIN_COUNT);
	}

	/**
	 * Writes compression savings and ratio into the domain map, computed through the caller's
	 * context.
	 */
	@Override
	public void updateDomainAggregatedData(String systemId, Map<String, IMsmsParameterValue> map, UserContext userContext) throws DbException {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		updateCompressionAggregatedData(systemId, recordsHandler, map);
	}


	@Override
	public int getNumberOfObjectsInSystem(String systemId, DbObjectTypeEnum objectType, UserContext userContext) {
		IRecordsHandler recordsHandler = newRecordHandler(userContext);
		try {
			return recordsHandler.countElements(createRowKey(systemId), objectType.getDBName(), null);
		} catch (DbException e) {
			logger.error("Failed to get number of objects |" + systemId + "|", e);
			return 0;
		}
	}
}
