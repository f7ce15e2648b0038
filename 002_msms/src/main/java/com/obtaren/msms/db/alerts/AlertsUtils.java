/*
 * Builds, compares and stores alert rows through an IRecordsHandler for components, storage pools,
 * inter-system connectivity, system status, temperature, licensing and default admin passwords.
 * Most update methods build a fresh Alert, or null when the condition no longer holds, and pass it
 * to handleNewAlert. handleNewAlert looks up the stored row under system id, the handler's row-key
 * separator and a partial key, then inserts, rewrites or deletes that row. Per-object updates
 * instead collect every alert from the component's alert metas, carry stored timestamps forward,
 * delete the object's matching rows and write the new set. The lookup, insert and delete helpers
 * log a DbException instead of throwing it. Row keys come from getAlertKey and getKey, so changing
 * either formula changes which stored rows later updates and deletes will match.
 */
package com.obtaren.msms.db.alerts;

import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DBUtils.IRecordsHandler;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.actions.SimpleObjectActions.ObjectAlertType;
import com.obtaren.msms.db.alerts.AlertsMetaData.AlertSeverity;
import com.obtaren.msms.db.alerts.AlertsMetaData.AlertType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AlertsUtils {
	/**
	 * Sentinel returned by getSystemTemperature when no reading exists; temperature alerts are
	 * evaluated only for values strictly above it.
	 */
	private static final int ABSOLUTE_ZERO = -274;
	public static final String TEMPERATURE_PARAM = "temperature";
	/**
	 * Used as both component id and name for the system-wide alerts built below (temperature,
	 * licensing, default password).
	 */
	private static final String DUMMY_SYSTEM_COMPONENT_ID ="1:System: ";
	
	static final Logger log = Logger.getLogger(AlertsUtils.class);
	
	public static final String CONNECTIVITY_PERMISSIONS = "CONNECTIVITY_PERMISSIONS";
	public static final String SYSTEM_TEMPERATURE_LOW = "SYSTEM_TEMPERATURE_LOW";
	public static final String SYSTEM_TEMPERATURE_HIGH = "SYSTEM_TEMPERATURE_HIGH";
	public static final String LICENSE_CAPACITY_EXCEEDED = "LICENSE_CAPACITY_EXCEEDED";
	public static final String USING_DEFAULT_ADMIN_PASSWORD_CODE = "DEFAULT_ADMIN_PASSWORD";
	
	/**
	 * Returns an empty list when no component type can be found or no metas exist for it; a meta
	 * whose getAlert returns null adds nothing, so the list holds only the conditions currently
	 * active.
	 */
	public static List<Alert> getAllAlertsForObject(String system, final Map<String, String> componentAttributes, IRecordsHandler recordsHandler, ObjectAlertType objectType) {
		
		List<Alert> alerts = new LinkedList<Alert>();
		
		String componentType = objectType == null ? null : objectType.getObjectName();
		if(componentType == null) {
			if(!componentAttributes.containsKey("component_id")) {
				return alerts;
			}
			// Without an object type, the type is the second colon-separated field of
			// component_id, e.g. "1:Fan:3" gives "Fan"; an id with no colon throws
			// ArrayIndexOutOfBoundsException here.
			componentType = componentAttributes.get("component_id").split(":")[1];
		}
		
		List<AlertMeta> metas = AlertsMetaData.getInstance().getAlertMetasForComponent(componentType);
		
		if (metas == null) {
			return alerts;
		}
		
		for (AlertMeta meta : metas) {
			Alert currentAlert = meta.getAlert(system, componentAttributes, recordsHandler);
			if (currentAlert != null)
				alerts.add(currentAlert);
		}
		
		return alerts;

	}

	/**
	 * Returns the full row key, machineName plus separator plus poolName plus alertCode. This
	 * matches what handleNewAlert stores, because parameters carry poolName and code but no id, so
	 * getKey resolves to poolName + code.
	 */
	public static String updateUtilizationAlert(String machineName, String alertCode, String severityStr, String poolName, String poolUid, double poolUtilization, IRecordsHandler  recordsHandler) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("poolName", poolName);
		// Math.round on a double gives a long, so 87.5 is stored as "88".
		parameters.put("usage", Long.toString(Math.round(poolUtilization)));
		parameters.put("code", alertCode);
		parameters.put("poolUid", poolUid);
		
		// severityStr is an ordinal into AlertSeverity.values(), e.g. "0" picks the first
		// constant; a non-number throws NumberFormatException and an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		AlertSeverity severity = AlertSeverity.values()[Integer.parseInt(severityStr)];
		AlertMeta meta = AlertsMetaData.getInstance().getAlertMeta(alertCode);
		String description = meta.getDefaultDescription(parameters);
		handleNewAlert(new Alert(machineName ,poolName, poolName, null, AlertType.POOL_UTILIZATION, alertCode, parameters, severity, description, poolUid), AlertType.POOL_UTILIZATION, machineName, parameters, recordsHandler);
		return getAlertKey(machineName, poolName + alertCode, recordsHandler);
	}
	
	/**
	 * Keeps the text before the first colon, e.g. "a:b" gives "a"; an id without a colon is
	 * returned unchanged.
	 */
	private static String getMachineNameFromId(String systemId) {
		return systemId.contains(":") ? systemId.split(":")[0] : systemId;
	}

	/**
	 * key holds two system ids joined by "~" (fewer than two parts throws at systems[1]). A
	 * mirrored pair of critical CONNECTION_IS_DOWN_MERGED alerts is stored, one under each system.
	 * Each is keyed by its otherSystem parameter, since getKey finds no id or pool. The two full
	 * row keys are returned joined by a comma.
	 */
	public static String updateConnectivityAlert(String key, Map<String, String> alertData, IRecordsHandler  recordsHandler) {
		String[] systems = key.split("~");
		int main = -1;
		int secondary = -1;
		// The lexically greater id becomes main, e.g. "b~a" gives main 0; this is the same
		// ordering createConnectivityPermissionsAlerts uses.
		if (systems[0].compareTo(systems[1]) > 0) {
			main = 0;
			secondary = 1;
		} else {
			main = 1;
			secondary = 0;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		String firstSystem = getMachineNameFromId(systems[main]);
		String secondSystem = getMachineNameFromId(systems[secondary]);
		parameters.put("system", firstSystem);
		parameters.put("otherSystem", secondSystem);
		String id = firstSystem + " ~@~ " + secondSystem;
		Alert alert1 = new Alert(systems[main], id, id, alertData, AlertType.CONNECTIVITY,
                "CONNECTION_IS_DOWN_MERGED", parameters,
                AlertSeverity.CRITICAL,
                AlertsMetaData.getInstance().getAlertMeta("CONNECTION_IS_DOWN_MERGED")
                                .getDefaultDescription(parameters), null);
		handleNewAlert(alert1, AlertType.CONNECTIVITY, alert1.getSystemId(), parameters, recordsHandler);
		// The map is cleared and refilled only after alert1 was handled, because handleNewAlert
		// derived alert1's key from otherSystem in this same map.
		parameters.clear();
		parameters.put("system", secondSystem);
		parameters.put("otherSystem", firstSystem);
		id = secondSystem + " ~@~ " + firstSystem;
		Alert alert2 = new Alert(systems[secondary], id, id, alertData, AlertType.CONNECTIVITY,
                "CONNECTION_IS_DOWN_MERGED", parameters,
                AlertSeverity.CRITICAL,
                AlertsMetaData.getInstance().getAlertMeta("CONNECTION_IS_DOWN_MERGED")
                                .getDefaultDescription(parameters), null);
		handleNewAlert(alert2, AlertType.CONNECTIVITY, alert2.getSystemId(), parameters, recordsHandler);
		
		// Each returned key pairs a full system id with the other system's machine name, the same
		// values handleNewAlert used as system and key.
		return getAlertKey(alert1.getSystemId(), secondSystem, recordsHandler) + "," + getAlertKey(alert2.getSystemId(), firstSystem, recordsHandler);
	}
	
	/**
	 * When getAlertByCode returns null, handleNewAlert deletes the stored row whose key is derived
	 * from systemSummary, clearing a resolved alert.
	 */
	public static void updateUnclearedEventsAlert(String machineName, Map<String, String> systemSummary, IRecordsHandler recordsHandler) {
		handleNewAlert(getAlertByCode(machineName, "ALERTING_EVENTS", systemSummary, recordsHandler), AlertType.ALERTING_EVENTS, machineName, systemSummary, recordsHandler);
	}
	
	private static Alert getStatusAlert(String machineName, String code, Map<String, String> systemSummary, IRecordsHandler recordsHandler) {
		return AlertsUtils.getAlertByCode(machineName, code, systemSummary, recordsHandler);
	}

	public static void updateStatusAlert(String machineName, Map<String, String> systemSummary, IRecordsHandler recordsHandler) {
		Alert alert = getStatusAlert(machineName, "SYSTEM_STATUS", systemSummary, recordsHandler);
		if (alert == null) {
			// the alert is null, either because no SYSTEM_STATUS alert was found or because it was not a SYSTEM_STATUS alert.
			//sending the SYSTEM_STATUS_PROGRESS alert to clear the possible alert.
			//will return Null if there is not SYSTEM_STATUS_PROGRESS alert
			alert = getStatusAlert(machineName, "SYSTEM_STATUS_PROGRESS", systemSummary, recordsHandler);
		}
		// A null alert here means neither status code applies, and handleNewAlert then deletes the
		// stored SYSTEM_STATUS row.
		handleNewAlert(alert, AlertType.SYSTEM_STATUS, machineName, systemSummary, recordsHandler);
	}
	
	/**
	 * The code must have a registered meta; otherwise getAlertMeta's result is dereferenced as
	 * null and throws.
	 */
	public static Alert getAlertByCode(String machineName, String code, Map<String, String> attributes, IRecordsHandler recordsHandler) {
		return AlertsMetaData.getInstance().getAlertMeta(code).getAlert(machineName, attributes, recordsHandler);
	}
	
	/**
	 * Steps run in a fixed order: build the current alerts, copy stored timestamps onto them, then
	 * replace the object's stored rows. Hardware objects use component_id as the secondary id and
	 * other objects repeat id.
	 */
	public static void updateAlertsForObject(String system, final Map<String, String> componentAttributes, IRecordsHandler recordsHandler, ObjectAlertType objectType) {
		List<Alert> newAlerts = getAllAlertsForObject(system, componentAttributes, recordsHandler, objectType);
		
		updateTimestamps(newAlerts, system, componentAttributes, recordsHandler);

       	String id = componentAttributes.get("id");
       	String componentId = ObjectAlertType.HARDWARE_ALRET == objectType ? componentAttributes.get("component_id") : id;
		
		// If id or the secondary id is missing the partial key is null, and updateObjectAlerts
		// neither deletes nor inserts anything.
		String alertsPartialKey = getAlertPartialKeyForObject(id, componentId);
		
		updateObjectAlerts(system, alertsPartialKey, newAlerts, recordsHandler);
	}
	
	/**
	 * Deletes every stored alert row of the object by running the replace path with no new alerts.
	 */
	public static void deleteAlertsForObject(String system, final Map<String, String> componentAttributes, IRecordsHandler recordsHandler, boolean isHardware) {
		String id = componentAttributes.get("id");
       	String componentId =  isHardware ? componentAttributes.get("component_id") : id;
       	
       	String alertsPartialKey = getAlertPartialKeyForObject(id, componentId);
		deleteAlertsForObject(system, alertsPartialKey, recordsHandler);
	}

	/**
	 * Plain concatenation, e.g. id "7" and component id "1:Fan:3" give "71:Fan:3"; null when
	 * either part is missing.
	 */
	public static String getAlertPartialKeyForObject(String id, String secondaryId) {
		return (id!=null && secondaryId!=null) ? id + secondaryId : null;
	}
	
	/**
	 * Keys of the new alerts are gathered before deleting so that deleteAlerts can mark which of
	 * them already existed. A DbException from deleteAlerts skips the insert step. A null list
	 * means delete only, which also picks the log message.
	 */
	private static void updateObjectAlerts(String system, String alertsPartialKey, List<Alert> newAlerts, IRecordsHandler recordsHandler ) {
		if (alertsPartialKey != null) {
			try {
				Set<String> insertedAlertsKeys = getInsertedAlertsKeys(newAlerts, recordsHandler);
				
				deleteAlerts(system, alertsPartialKey, insertedAlertsKeys, recordsHandler); // delete the old alerts
				
				if(newAlerts != null) {
					insertAlerts(newAlerts, insertedAlertsKeys, recordsHandler); // insert new alerts
				}
			} catch (DbException e) {
				if (newAlerts == null)
					log.error("Failed while deleting old alerts ", e);
				else 
					log.error("Failed while updating alerts ", e);
			}
		}
	}

	private static void deleteAlertsForObject(String system, String alertsPartialKey, IRecordsHandler recordsHandler) {
		updateObjectAlerts(system, alertsPartialKey, null, recordsHandler);
	}
	
	/**
	 * Each key is the full row key of an alert, built from its own system id and key, the form
	 * deleteAlerts compares against.
	 */
	private static Set<String> getInsertedAlertsKeys(List<Alert> newAlerts, IRecordsHandler recordsHandler) {
		Set<String> insertedAlertsKeys = new HashSet<String>();
		if(newAlerts != null) {
			for (Alert alert : newAlerts) {
				String key = getAlertKey(alert.getSystemId(), alert.getKey(), recordsHandler);
				insertedAlertsKeys.add(key);
			}
		}
		return insertedAlertsKeys;
	}

	/**
	 * Keys that deleteAlerts removed from the set were already stored and are logged as updates;
	 * the rest are logged as inserts. Every alert is written either way.
	 */
	private static void insertAlerts(List<Alert> newAlerts, Set<String> insertedAlertsKeys, IRecordsHandler recordsHandler) {
		for (Alert alert : newAlerts) {
				String key = getAlertKey(alert.getSystemId(), alert.getKey(), recordsHandler);
				if (insertedAlertsKeys.contains(key)) {
					log.info("Inserting alert :" + key);
				} else {
					log.info("Updating alert :" + key);
				}
				insert(alert, alert.getKey(), recordsHandler);
		}
		
	}

	/**
	 * Matching is on system plus separator plus partial key plus the row's code, and matching rows
	 * are deleted even when they are about to be rewritten. Keys removed from the set are existing
	 * rows. Keys still left in the set afterwards are logged as fresh inserts by insertAlerts.
	 */
	private static void deleteAlerts(String system, String alertsPartialKey, Set<String> insertedAlertsKeys, IRecordsHandler recordsHandler) throws DbException {
		// Reads every alert row of the system, so the cost grows with that system's alert count,
		// not with the object's.
		Map<String, Map<String, String>> alertsForSystem = recordsHandler.getElements(system, DbObjectTypeEnum.ALERT.getDBName());
		if (alertsForSystem != null) {
			for (String alertkey : alertsForSystem.keySet()) {
				// A row matches when its key equals system plus separator plus partial key plus
				// the row's own code, e.g. partial key "71:Fan:3" and code "FAN_FAILED" give
				// "S<sep>71:Fan:3FAN_FAILED" for system "S".
				if (alertkey.equals(getAlertKey(system, alertsPartialKey + alertsForSystem.get(alertkey).get(Alert.CODE), recordsHandler))) {
					if(!insertedAlertsKeys.remove(alertkey)){
						log.info("Deleting alert key:" + alertkey);
					}
					delete(system, alertkey, recordsHandler);
				}
			}
		}
		
		
	}

	/**
	 * Looks up each new alert's stored copy under the system id; any comparison result other than
	 * not keeps the stored timestamp, so a repeated alert keeps its first time.
	 */
	private static void updateTimestamps(List<Alert> newAlerts , String system, Map<String, String> componentAttributes, IRecordsHandler recordsHandler) {
		for (Alert alert : newAlerts) {
			Alert oldAlert = getAlertFromDb(alert.getKey(), system, componentAttributes, recordsHandler);
			
			if (!(alert.isIdentical(oldAlert).equals(Alert.AlertIdenticalType.not))) //the alerts are at least partially identical
				alert.setTimestamp(oldAlert.getTimestamp()); 
		}
		
	}

	/**
	 * Public entry for single alerts; newAlert may be null to clear the stored row for the key
	 * derived from type and componentAttributes.
	 */
	public static void handleNewAlert(Alert newAlert, AlertType type, String system, Map<String, String> componentAttributes, IRecordsHandler recordsHandler) {
		Alert oldAlert = getAlertFromDb(newAlert, system, type, componentAttributes, recordsHandler);
		handleNewAlert(newAlert, oldAlert, type, system, componentAttributes, recordsHandler);
		
	}

	/**
	 * The key comes from the attributes, falling back to the alert's partial key. The system id is
	 * the alert's own when an alert is given and the system argument otherwise. Rows are read only
	 * from the system argument's alerts.
	 */
	private static Alert getAlertFromDb(Alert alert, String system, AlertType type, Map<String, String> componentAttributes, IRecordsHandler recordsHandler) {
		String key = getKey(alert, type, componentAttributes);
		String systemId = getSystemId(alert, system, componentAttributes);
		
		try {
			Map<String, String> oldAlert = null;
			Map<String, Map<String, String>> alertsForSystem = recordsHandler.getElements(system, DbObjectTypeEnum.ALERT.getDBName());
			if (alertsForSystem != null)
				oldAlert = alertsForSystem.get(getAlertKey(systemId, key, recordsHandler));
			
			if (oldAlert == null)
				return null;
			
			// Rebuilds an Alert from the stored flat map so it can be compared with isIdentical.
			return new Alert(oldAlert);
		} catch (DbException e) {
			log.error("Failed while fetching old alert: " + getAlertKey(systemId, key, recordsHandler), e);
			return null;
		}
	}
	
	/**
	 * Reads alert rows of all systems, then picks the system's map; systemId always equals system
	 * here, since no alert is passed.
	 */
	private static Alert getAlertFromDb(String alertKey, String system, Map<String, String> componentAttributes, IRecordsHandler recordsHandler) {
		String systemId = getSystemId(null, system, componentAttributes);
		
		try {
			Map<String, String> oldAlert = null;
			Map<String, Map<String, Map<String, String>>> allAlerts = 
				recordsHandler.getElements(DbObjectTypeEnum.ALERT.getDBName());
			
			if (allAlerts != null) {
			    Map<String, Map<String, String>> alertsForSystem = allAlerts.get(systemId);
			    if (alertsForSystem != null) {
                    oldAlert = alertsForSystem.get(getAlertKey(systemId, alertKey, recordsHandler));
			    }
			}
			
			if (oldAlert == null)
				return null;
			
			return new Alert(oldAlert);
		} catch (DbException e) {
			log.error("Failed while fetching old alert: " + getAlertKey(systemId, alertKey, recordsHandler), e);
			return null;
		}
	}

	/**
	 * componentAttributes plays no part in the result.
	 */
	private static String getSystemId(Alert alert, String system, Map<String, String> componentAttributes) {
		if (alert != null)
			return alert.getSystemId();
		return system;
	}

	/**
	 * component_id falls back to id. The alert's partial key is used only when attributes are null
	 * or yield no key at all.
	 */
	private static String getKey(Alert alert, AlertType type, Map<String, String> attributes) {		
		String component = null;
		if(attributes!=null)
		{
			String id = attributes.get("id");
			String componentId = attributes.get("component_id");
			componentId = componentId==null ? id : componentId;
			component = getKey(id, componentId, attributes.get("poolName"), attributes.get("code"), attributes.get("otherSystem"), type==null ? null : type.name());
		}
		return (alert!=null && component==null) ? alert.getPartialKey() : component;
	}
	
	/**
	 * Priority: the object key when no pool or other system is given, then poolName + code, then
	 * otherSystem, then the type name. Temperature parameters (id "temperature", component_id the
	 * machine id) give "temperature" followed by the machine id. Empty license or password
	 * attributes give "LICENSING" or "SECURITY".
	 */
	public static String getKey(String id, String componentId, String poolName, String code, String otherSystem, String type) {
		String key = getAlertPartialKeyForObject(id, componentId);
		if(key!=null && poolName==null && otherSystem==null)
		{
			return key;
		}
		if( poolName!= null && code != null) { 
			return poolName + code;
		}
		
		return (otherSystem != null ? otherSystem : type);
	}
	
	/**
	 * A null new alert deletes the row under the system argument. A missing stored row leads to a
	 * plain insert. Otherwise only not and partial rewrite the row, and partial keeps the stored
	 * timestamp, so any other comparison result leaves the stored row untouched.
	 */
	private static void handleNewAlert(Alert newAlert, Alert oldAlert, AlertType type, String system, Map<String, String> componentAttributes, IRecordsHandler recordsHandler) {
		String key = getKey(null, type, componentAttributes);
		
		if (newAlert == null) { // no alert
			delete(system, getAlertKey(system,getKey(null, type, componentAttributes), recordsHandler), recordsHandler);
			return;
		}
		
		if (newAlert != null && oldAlert == null) {
			log.info("Inserting alert :" + getAlertKey(newAlert.getSystemId(), key, recordsHandler));
			insert(newAlert, key, recordsHandler);
			return;
		}
		
		Alert.AlertIdenticalType isItentical = newAlert.isIdentical(oldAlert);
		switch (isItentical) {
		case not:
		case partial:
			if (isItentical.equals(Alert.AlertIdenticalType.partial))
				newAlert.setTimestamp(oldAlert.getTimestamp());			
			insert(newAlert, key, recordsHandler);
		}
	}
	
	/**
	 * Writes the alert's flat map under its system id plus separator plus key, stamped with the
	 * current time; a failure is logged and the alert is not stored.
	 */
	private static void insert(Alert alert, String key, IRecordsHandler handler) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Inserting alert :" + getAlertKey(alert.getSystemId(), key, handler));
			}
			handler.addElement(alert.toFlatMap(), DbObjectTypeEnum.ALERT, DbObjectTypeEnum.ALERT.getDBName(), getAlertKey(alert.getSystemId(), key, handler), 
					alert.getSystemId(), System.currentTimeMillis());
		} catch (DbException e) {
			log.error("Failed while inserting: " + getAlertKey(alert.getSystemId(), key, handler), e);
		}
	}
	
	/**
	 * Full row key, e.g. system "MSMS_SYSTEMS" and key "LICENSING" give "MSMS_SYSTEMS" + separator
	 * + "LICENSING".
	 */
	public static String getAlertKey(String system, String key, IRecordsHandler handler) {
		return system + handler.getRowKeySeparator() + key;
	}

	/**
	 * The row is addressed by both the full key and the system id, with the current time as the
	 * change time.
	 */
	private static void delete(String systemId, String alertKey, IRecordsHandler handler) {
		try {
			if (log.isDebugEnabled())
				log.debug("Deleting Alert:" + alertKey);
			
			handler.deleteRecord(DbObjectTypeEnum.ALERT.getDBName(), alertKey, systemId, System.currentTimeMillis());
		} catch (DbException e) {
			log.error("Failed while deleting: " + alertKey, e);
		}
	}

	/**
	 * Deletes the stored alerts of the given type whose full row key is not in validAlerts, so
	 * validAlerts must hold full keys such as those returned by updateConnectivityAlert. A null
	 * systemId repeats the pass for every system that has alerts.
	 */
	public static void removeAllNonValidAlerts(String systemId, List<String> validAlerts, AlertType type, IRecordsHandler recordsHandler) {
		try {
			Map<String, Map<String, Map<String, String>>> allAlerts =
				recordsHandler.getElements(DbObjectTypeEnum.ALERT.getDBName());
			
			if (allAlerts == null)
				return;
			
			if (systemId != null) {
				if(allAlerts.get(systemId)!= null)
				{
					for (String alertKey : allAlerts.get(systemId).keySet()) {
						if (allAlerts.get(systemId).get(alertKey) != null) {
							if (allAlerts.get(systemId).get(alertKey).get("type") != null) {
								// Rows are selected by their stored "type" column matching the
								// enum name; rows without that column are never deleted here.
								if (allAlerts.get(systemId).get(alertKey).get("type").equals(type.name())) {
									if (!validAlerts.contains(alertKey)) {
										log.info("delete alert key:" + alertKey);
										delete(systemId, alertKey, recordsHandler);
									}
								}
							}
						}
					}
				}
			} else { 
				for (String system : allAlerts.keySet()) {
					if (system != null) {
						 removeAllNonValidAlerts(system, validAlerts, type, recordsHandler);
					}
				}
			}
		} catch (DbException e) {
			log.error("Failed while removing non-valid alerts of type: " + type.name(), e);
		} catch (NullPointerException e) {
			log.error("Failed while removing non-valid alerts of type: " + type.name(), e);
		}
	}
	
	/**
	 * countField holds "module:count" pairs, e.g. "1:2,2:3". Each component of componentType takes
	 * its module from the third colon field of component_id, and its alerts are rebuilt when that
	 * module's count exists and differs from threshold. With threshold 3, module "1" is rebuilt
	 * and module "2" is skipped. Any exception, including a missing summary or a malformed pair,
	 * is logged.
	 */
	public static void updateCountRelatedAlerts(String machineName, IRecordsHandler recordsHandler, String componentType, int threshold, String countField) {
		try {
			Map<String, Map<String, String>> systemSummarys = recordsHandler.getElements(machineName, DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName());
			if (systemSummarys.isEmpty()) {
				return;
			}
			// Picks the single system_data row of this machine from the summary rows.
			String columnName = DBUtils.generateRowCompoundName("system_data", "system_data", machineName, DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
			Map<String, String> systemSummary = systemSummarys.get(columnName);
			
			Map<String, Integer> countPerModule = new HashMap<String, Integer>();
			
			//Parse system summary to understand how many components of each module are currently in good condition
			String okComponentsCount = systemSummary.get(countField);
			if (okComponentsCount == null || okComponentsCount.isEmpty()) {
				return;
			}
			for (String s : okComponentsCount.split(",")) {
				countPerModule.put(s.split(":")[0], Integer.parseInt(s.split(":")[1]));
			}
		
			//get the components of the given type
			Map<String, Map<String, String>> fans = recordsHandler.getElements(machineName, componentType);
			for (Map<String, String> fan : fans.values()) {
				String moduleId = fan.get("component_id").split(":")[2];
				// The null check skips modules absent from the summary. The comparison unboxes the
				// Integer, so it compares values.
				if (countPerModule.get(moduleId) != null && countPerModule.get(moduleId) != threshold)
					updateAlertsForObject(machineName, fan, recordsHandler, null);
			}
		}catch(Exception e)
		{
			log.error("Could not find SYSTEM_SUMMARY for system="+machineName,e);
		}
	}
	
	/**
	 * Builds the mirrored pair of major CONNECTIVITY_PERMISSIONS alerts without storing them. The
	 * lexically greater id is main, and on equal ids the remote id is. Element 0 belongs to the
	 * main system and element 1 to the secondary.
	 */
	public static Alert[] createConnectivityPermissionsAlerts(String localSystemId, String remoteSystemId) {
		Alert[] result = new Alert[2];
		
		String mainSystemId = localSystemId;
		String secondarySystemId = remoteSystemId;
		if (localSystemId.compareTo(remoteSystemId) <= 0) {
			mainSystemId = remoteSystemId;
			secondarySystemId = localSystemId;
		}
		String mainSystemName = AlertsUtils.getMachineNameFromId(mainSystemId);
		String secondarySystemName = AlertsUtils.getMachineNameFromId(secondarySystemId);

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("system", mainSystemName);
		parameters.put("otherSystem", secondarySystemName);
		String alertId = mainSystemName + " ~@~ " + secondarySystemName;
		result[0] = new Alert(mainSystemId, alertId, alertId, null, AlertType.CONNECTIVITY,
				AlertsUtils.CONNECTIVITY_PERMISSIONS, parameters,
				AlertSeverity.MAJOR,
				AlertsMetaData.getInstance().getAlertMeta(AlertsUtils.CONNECTIVITY_PERMISSIONS)
				.getDefaultDescription(parameters), null, -1L);

		alertId = secondarySystemName + " ~@~ " + mainSystemName;
		parameters.clear();
		parameters.put("system", secondarySystemName);
		parameters.put("otherSystem", mainSystemName);
		result[1] = new Alert(secondarySystemId, alertId, alertId, null, AlertType.CONNECTIVITY,
				AlertsUtils.CONNECTIVITY_PERMISSIONS, parameters,
				AlertSeverity.MAJOR,
				AlertsMetaData.getInstance().getAlertMeta(AlertsUtils.CONNECTIVITY_PERMISSIONS)
				.getDefaultDescription(parameters), null, -1L);
		return result;
	}
	
	/**
	 * Skipped for systems that don't support temperature, when no reading exists (the sentinel)
	 * and when thresholds are empty; none of these cases clears a stored alert. A missing
	 * threshold key fails on unboxing and is only logged.
	 */
	public static void updateSystemTemperatureAlerts(SystemState system, IRecordsHandler recordsHandler) {
		try {
			if (DbObjectTypeEnum.SYSTEM_TEMPERATURE.supports(system)) {
				int systemTemperature = getSystemTemperature(system, recordsHandler);
				
				Map<String, Integer> thresholds = system.getTemperatureThresholds();
				if (systemTemperature > ABSOLUTE_ZERO &&
						thresholds != null && !thresholds.isEmpty()) {
					// System temperature > absolute zero => supported
					int warning = thresholds.get("warning_temp_threshold");
					int major = thresholds.get("major_temp_threshold");
					int critical = thresholds.get("critical_temp_threshold");
					int lowMajor = thresholds.get("major_low_temp_threshold");

					Alert alert = null;
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put(TEMPERATURE_PARAM, Integer.toString(systemTemperature));
					parameters.put("id", TEMPERATURE_PARAM);
					parameters.put("component_id", system.getMachineId());
					String alertCode = null;
					AlertSeverity alertSeverity = null;
					
					// Low is tested first, then high from most to least severe. With warning 40,
					// major 45, critical 50 and low 5: 47 gives HIGH/MAJOR, 3 gives LOW/MAJOR, 30
					// gives no code.
					if (systemTemperature <= lowMajor) {
						alertCode = SYSTEM_TEMPERATURE_LOW;
						alertSeverity = AlertsMetaData.AlertSeverity.MAJOR;
					} else if (systemTemperature >= critical) {
						alertCode = SYSTEM_TEMPERATURE_HIGH;
						alertSeverity = AlertsMetaData.AlertSeverity.CRITICAL;
					} else if (systemTemperature >= major) {
						alertCode = SYSTEM_TEMPERATURE_HIGH;
						alertSeverity = AlertsMetaData.AlertSeverity.MAJOR;
					} else if (systemTemperature >= warning) {
						alertCode = SYSTEM_TEMPERATURE_HIGH;
						alertSeverity = AlertsMetaData.AlertSeverity.WARNING;
					}

					if (alertCode != null) {
						String desc = AlertsMetaData.getInstance().getAlertMeta(alertCode).
								getDefaultDescription(parameters);
						alert = new Alert(system.getMachineId(), DUMMY_SYSTEM_COMPONENT_ID,
								DUMMY_SYSTEM_COMPONENT_ID, null, 
								AlertsMetaData.AlertType.HARDWARE, alertCode, parameters,		
								alertSeverity, desc, null);
					}
					// When no threshold is crossed the alert stays null, so the stored temperature
					// row keyed "temperature" plus machine id is deleted.
					AlertsUtils.handleNewAlert(alert, AlertsMetaData.AlertType.HARDWARE, system.getMachineId(), parameters, recordsHandler);
				}
			}
		}catch(Exception e) {
			log.error("Failed to retrieve system version ", e);
		}
	}
	
	/*****
	 * @param system
	 * @return return the system temperature, -274 - as absolute zero temperature
	 */
	protected static int getSystemTemperature(SystemState system, IRecordsHandler recordsHandler)
	{
		// Only the first temperature row of the machine is read, whichever the map yields first. A
		// non-numeric value throws NumberFormatException, which is not caught here.
		int systemTemperature = ABSOLUTE_ZERO; //absolute_zero
		try {
			String temperatureStr = null;
			Map<String, Map<String, Map<String, String>>> teperatureBySystem = 
					recordsHandler.getElements(DbObjectTypeEnum.SYSTEM_TEMPERATURE.getDBName());
			
			if(teperatureBySystem!=null && !teperatureBySystem.isEmpty()){
				Map<String, Map<String, String>> temperatureForSystem = 
						teperatureBySystem.get(system.getMachineId());
				if(temperatureForSystem!=null && !temperatureForSystem.isEmpty()){
					temperatureStr = temperatureForSystem.values().iterator().next().get("system_temp");
				}
			}
			
			if(temperatureStr!=null && !temperatureStr.isEmpty()){
				systemTemperature = Integer.parseInt(temperatureStr);
			}
			
		} catch (DbException e) {
			log.error("Failed to fetch system temperature ", e);
		}
		return systemTemperature;
	}
	
	/**
	 * Always stored under the system "MSMS_SYSTEMS" with key "LICENSING", since attributes are
	 * empty; false deletes that row, true creates or refreshes it.
	 */
	public static void updateLicenseCapacityAlert(boolean capacityExceeded, IRecordsHandler recordsHandler) {
		Map<String, String> attributes = new HashMap<String, String>();
		
		String desc = AlertsMetaData.getInstance().getAlertMeta(LICENSE_CAPACITY_EXCEEDED).
				getDefaultDescription(attributes);
		Alert alert = null;
		if (capacityExceeded)
			alert = new Alert("MSMS_SYSTEMS", DUMMY_SYSTEM_COMPONENT_ID,
					DUMMY_SYSTEM_COMPONENT_ID, null, 
					AlertsMetaData.AlertType.LICENSING, LICENSE_CAPACITY_EXCEEDED, attributes,		
					AlertsMetaData.AlertSeverity.CRITICAL, desc, null);
		
		AlertsUtils.handleNewAlert(alert, AlertsMetaData.AlertType.LICENSING, "MSMS_SYSTEMS", attributes, recordsHandler);
	}
	
	/**
	 * Only SDS systems are checked. A null or false flag passes a null alert, which deletes the
	 * row keyed "SECURITY" under the machine id.
	 */
	public static void updateAdminDefaultPasswordAlerts(SystemState system, IRecordsHandler recordsHandler) {
		try {
			if (system != null && system.isSDS()) {
				Boolean usingAdminDefaultPassword = system.getUsingAdminDefaultPassword();
				Alert alert = null;
				Map<String, String> parameters = new HashMap<String, String>();
				
				if (usingAdminDefaultPassword != null && usingAdminDefaultPassword.booleanValue()) {
					String alertCode = USING_DEFAULT_ADMIN_PASSWORD_CODE;
					AlertSeverity alertSeverity = AlertsMetaData.AlertSeverity.MINOR;
					String desc = AlertsMetaData.getInstance().getAlertMeta(alertCode).
							getDefaultDescription(parameters);
					alert = new Alert(system.getMachineId(), DUMMY_SYSTEM_COMPONENT_ID,
							DUMMY_SYSTEM_COMPONENT_ID, null, 
							AlertsMetaData.AlertType.SECURITY, alertCode, parameters,		
							alertSeverity, desc, null);
				}
		
				AlertsUtils.handleNewAlert(alert, AlertsMetaData.AlertType.SECURITY, system.getMachineId(), parameters, recordsHandler);
			}
		} catch (Exception e) {
			log.error("Failed to retrieve system version ", e);
		}
	}
}
