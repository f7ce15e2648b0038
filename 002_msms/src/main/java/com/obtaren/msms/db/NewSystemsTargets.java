/*
 * Finds, for each system, which of its XIV targets lead to exactly one known system. Lookups from
 * FC wwpn, IP interface address and configured iSCSI name to machine id are built once. Each
 * system's target ports are then folded per target id into a TargetInfo. Only targets whose ports
 * all resolve to the same system, with a consistent iSCSI name, are added to the
 * TargetsToSystemsMapping. A failure inside one system is logged and that system skipped; a
 * failure while loading the shared data makes the method return null.
 */
package com.obtaren.msms.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class NewSystemsTargets {

	private DBUtils.IRecordsHandler recordsHandler = null;
	private static Logger log=Logger.getLogger(NewSystemsTargets.class);
	
	public NewSystemsTargets(DBUtils.IRecordsHandler recordsHandler) {
		this.recordsHandler = recordsHandler;
	}

	/**
	 *  return TargetsToSystemsMapping holding (via addTarget) every target whose ports all map
	 *  to the same system, or null on failure
	 */
	public TargetsToSystemsMapping getTargetSummary() {

		if (log.isDebugEnabled()) {
			log.debug("Update of targets to system IDs mapings started.");
		}
		
		try {
			TargetsToSystemsMapping targetsMapping = new TargetsToSystemsMapping();
			
			Map<String, Map<String, Map<String, String>>> allTargets = recordsHandler
			.getElements(DbObjectTypeEnum.TARGET.getDBName());
			
			// load configurations
			Map<String, Map<String, String>> machineConfigs = DBUtils.filterByFieldValue(
					recordsHandler.getElements(DbObjectTypeEnum.CONFIG.getDBName()), null, null);
			
			// map: iSCSI name from the config -> machine id
			Map<String, String> systemIdByIscsiAddress = createSystemIdByIscsiNameMap(machineConfigs);
			// map: fc_wwpn -> machine id
			Map<String, String> systemIdByFcPort = createSystemIdByFcPortMap();
			// map: ip interface -> machine id
			Map<String, String> systemIdByIpInterface = createSystemIdByIpInterfaceMap();
			// load all target ports 
			Map<String, Map<String, Map<String, String>>> targetPortsList = recordsHandler.getElements(DbObjectTypeEnum.TARGET_PORT.getDBName());

			// Iterates systems that have target port rows; if such a system has no target rows,
			// systemTargets is null, the lookup below throws, and the inner catch skips only that
			// system.
			for (String systemId : targetPortsList.keySet()) {
				Map<String, Map<String, String>> systemTargetPortsMap = targetPortsList.get(systemId);
				Collection<Map<String, String>> systemTargetPorts = systemTargetPortsMap.values();
				Map<String, Map<String, String>> systemTargets = allTargets.get(systemId);
				try {
					// each TargetInfo describes one target ID: if all its ports
					// are mapped to the same system => add target to mapping
					Map<String, TargetInfo> targetInfoByTargetID = getSystemTargetInfoPerTargetId(systemId, systemTargetPorts, systemTargets, systemIdByFcPort, systemIdByIpInterface, systemIdByIscsiAddress);
					for(String targetId : targetInfoByTargetID.keySet()) {
						TargetInfo targetInfo = targetInfoByTargetID.get(targetId);
						if(isTargetMatched(targetInfo)) {
							targetsMapping.addTarget(systemId, targetInfo.systemId, targetId);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update targets to system IDs mappings for system " + systemId, e);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Targets to system iDs mapings finished.");
			}
			return targetsMapping;
		} catch (Exception e) {
			log.error("Failed to update targets to system IDs mappings.", e);
			return null;
		}
	}
	
	/**
	 * Keeps only targets marked xiv_target "yes", keyed by id; a later row with the same id
	 * replaces an earlier one.
	 */
	private Map<String, Map<String, String>> getXivTargetsByTargetId(
			Map<String, Map<String, String>> systemTargets) {
		Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();
		for(Map<String, String> target: systemTargets.values()) {
			String targetId = target.get("id");
			String isXivTarget = target.get("xiv_target");
			if ("yes".equals(isXivTarget)) {
				res.put(targetId, target);
			}
		}
		return res;
	}

	/** 
	 * @return map: target_id -> TargetInfo 
	 */
	private Map<String, TargetInfo> getSystemTargetInfoPerTargetId(String srcSystemId,
			Collection<Map<String, String>> targetPortsList, Map<String, Map<String, String>> systemTargets, Map<String, String> systemIdByFcPort, Map<String, String> systemIdByIpInterface, Map<String, String> systemIdByIScsiName) {

		if (log.isDebugEnabled()) {
			log.debug("Detecting system " + srcSystemId + " targets");
		}
		
		Map<String, TargetInfo> targetInfoByTargetID = new HashMap<String, TargetInfo>();
		Map<String, Map<String,String>> xivTargetsById = getXivTargetsByTargetId(systemTargets);
		// The first resolved system becomes systemId, a later different system sets
		// differentSystemsFound, and an unresolved port sets notMappedPortFound. For example,
		// ports of T resolving to B and B give systemId B and a match, while B then C flags a
		// conflict.
		for(Map<String, String> targetPort: targetPortsList) {
			String targetID = targetPort.get("target");
			Map<String, String> target = xivTargetsById.get(targetID);
			if (target == null) {
				//not a XIV target
				continue;
			}
 			TargetInfo targetInfo = targetInfoByTargetID.get(targetID);
			if (targetInfo == null){
				targetInfo = new TargetInfo();
				targetInfoByTargetID.put(targetID, targetInfo);
			}
			
			String targetPortType = targetPort.get("scsi_type");
			String targetSystemID;
			// Any scsi_type other than "iSCSI" is treated as FC and resolved by fc_wwpn.
			if (targetPortType.equals("iSCSI")) {				
				String iScsiAddr = targetPort.get("iscsi_ip_addr");
				targetSystemID = systemIdByIpInterface.get(iScsiAddr);
				// Once a mismatch is seen the check is skipped; a port with no known system leaves
				// this flag false but still sets notMappedPortFound.
				if (!targetInfo.iScsiNameNotMatch){
					//the system owning the port address must be the one owning the target's iSCSI name
					String targetIScsiName = target.get("iscsi_name");
					String systemWithIScsiName = systemIdByIScsiName.get(targetIScsiName);					
					targetInfo.iScsiNameNotMatch = targetSystemID != null && !targetSystemID.equals(systemWithIScsiName);
				}
			} else {
				String fcPort = targetPort.get("fc_wwpn");
				targetSystemID = systemIdByFcPort.get(fcPort);
			}
			if (targetSystemID != null) {
				if (targetInfo.systemId == null){
					targetInfo.systemId = targetSystemID;
				} else if(!targetSystemID.equals(targetInfo.systemId)){
					targetInfo.differentSystemsFound = true;
				} 
			} else {
				targetInfo.notMappedPortFound = true;
			}
		}			
		
		if (log.isDebugEnabled()) {
			log.debug("System " + srcSystemId + " has the fololowing targets: " + targetInfoByTargetID.keySet());
		}
		
		return targetInfoByTargetID;
	}

	/**
	 * Maps each FC port wwpn to the machine part of its row key; rows without a wwpn are skipped,
	 * and a repeated wwpn keeps the last machine read.
	 */
	private Map<String, String> createSystemIdByFcPortMap() throws DbException {
		Map<String, Map<String, String>> fcPorts = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.FC_PORT.getDBName()), null, null);
		
		Map<String, String> machineByFcPort = new HashMap<String, String>(); 
		for(String machineKey : fcPorts.keySet()) {
			Map<String, String> fcPort = fcPorts.get(machineKey);
			String fcPortWwpn = fcPort.get("wwpn");
			if (fcPortWwpn != null) {
				machineByFcPort.put(fcPortWwpn, machineId_part(machineKey));
			}
		}
		return machineByFcPort;
	}

	/**
	 * Built the same way from IP interfaces of every type, keyed by address.
	 */
	private Map<String, String> createSystemIdByIpInterfaceMap() throws DbException {
		Map<String, Map<String, String>> ipInterfaces = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.IPINTERFACE.getDBName()), null, null);
		
		Map<String, String> machineByIpInterface = new HashMap<String, String>();
		for(String machineKey : ipInterfaces.keySet()) {
			Map<String, String> ipinterface = ipInterfaces.get(machineKey);
			String addressFromIpInterface = ipinterface.get("address");
			if (addressFromIpInterface != null) {
				machineByIpInterface.put(addressFromIpInterface, machineId_part(machineKey));
			}
		}
		return machineByIpInterface;
	}

	/**
	 * Uses only config rows named "iscsi_name", mapping their value to the machine.
	 */
	private Map<String, String> createSystemIdByIscsiNameMap(
			Map<String, Map<String, String>> machineConfigs) throws DbException {
		Map<String, String> machineIdByIscsiAddress = new HashMap<String, String>();
		for (String machineKey : machineConfigs.keySet()) {
			Map<String, String> machineConfig = machineConfigs.get(machineKey);
			if ("iscsi_name".equals(machineConfig
					.get("name"))) {
				String iscsiName = machineConfig.get("value");
				machineIdByIscsiAddress.put(iscsiName, machineId_part(machineKey));
			}
		}
		return machineIdByIscsiAddress;
	}

	/**
	 * Takes the text before the first row key separator, which String.split treats as a regular
	 * expression.
	 */
	protected String machineId_part(String key) {
		return key.split(recordsHandler.getRowKeySeparator())[0];
	}
	
	/**
	 * A target matches only when some port resolved and no conflict, unmapped port or iSCSI name
	 * mismatch was seen.
	 */
	private boolean isTargetMatched(TargetInfo targetInfo) {
		return targetInfo.systemId != null && 
					   !targetInfo.differentSystemsFound && 
					   !targetInfo.notMappedPortFound &&
					   !targetInfo.iScsiNameNotMatch;
	}

	/**
	 * Per-target flags accumulated over its ports; each starts clear and is only ever set, and
	 * systemId is assigned once.
	 */
	private class TargetInfo {
		boolean notMappedPortFound = false;
		boolean differentSystemsFound = false;
		boolean iScsiNameNotMatch = false;
		String systemId = null;
	}
}
