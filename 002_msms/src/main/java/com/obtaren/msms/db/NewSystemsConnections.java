/*
 * Builds a connectivity summary for each pair of machines from stored port, target and connection
 * rows. mapPhysicalPortToMachine resolves port identifiers to PhysicalDevice entries, and
 * getOneWayMirroringConnections groups links to XIV targets under "localMachine~remoteMachine".
 * findSymmetricConnections then turns those groups into one row per pair carrying
 * is_mirroring_possible. findRedundantConnections must run after it, because it reads that flag on
 * every row, and it adds is_multipath. The rows replace the previous summary, and connectivity
 * alerts are updated for pairs where mirroring is not possible.
 */
package com.obtaren.msms.db;

import com.obtaren.msms.ParsingUtils;
import com.obtaren.msms.db.alerts.AlertsMetaData;
import com.obtaren.msms.db.alerts.AlertsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class NewSystemsConnections extends SystemSummaryAddOn {

	/**
	 * A wwpn for which mapPhysicalDevice does not log an error when two different devices share
	 * it.
	 */
	public static final String MODULE_DOWN_FC_PORT = "0000000000000000";

	public NewSystemsConnections(DBUtils.IRecordsHandler recordsHandler) {
		// Registers this add-on under the connectivity subtype, the same value used when naming
		// the recorded summary entries.
		super(recordsHandler, CONNECTIVITY_SUBTYPE);
	}
	
	private static final Logger log = Logger.getLogger(NewSystemsConnections.class);
	
	
	public static final String CONNECTIVITY_SUBTYPE = "connectivity";

	/**
	 * One link from a local port to an XIV target, resolved to devices at both ends; up is true
	 * when the stored "up" field is "yes", and protocol is the target's scsi_type.
	 */
	static class ConnectionParams {
		boolean     up;
		PhysicalDevice remote;
		PhysicalDevice local;
		String      protocol;
		String      targetId;
	}
	
	/**
	 * A module of a machine; equality, hashing and ordering all use machineId and module together,
	 * and the toString form, e.g. "m1[3]", is what countLocal and countRemote deduplicate on.
	 */
	static class PhysicalDevice implements Comparable<PhysicalDevice> {
		String machineId;
		String module;
		public PhysicalDevice(String machineId, String module) {
			this.machineId = machineId;
			this.module = module;
		}
		@Override
		public String toString() {
			return machineId + "[" + module + "]";
		}
		@Override
		public int compareTo(PhysicalDevice o) {
			int a = machineId.compareTo(o.machineId);
			if(a != 0) {
				return a;
			}
			return module.compareTo(o.module);
		}
		@Override
		public boolean equals(Object obj) {
			if(obj == null || !(obj instanceof PhysicalDevice)) {
				return false;
			}
			PhysicalDevice other = (PhysicalDevice)obj;
			return machineId.equals(other.machineId) && module.equals(other.module);
		}
		
		@Override
		public int hashCode() {
			return machineId.hashCode() ^ module.hashCode(); 
		}
	}
	
	/**
	 * Recomputes the whole connectivity summary and returns the pair map as text; because twoWay
	 * is a TreeMap, rows are recorded, alerts updated and the string printed in key order.
	 */
	public String updateConnectionSummary() throws DbException {
		Map<String, Collection<ConnectionParams>> oneway = getOneWayMirroringConnections();

		Map<String, Map<String, String>> twoWay = new TreeMap<String, Map<String, String>>();
		
		findSymmetricConnections(oneway, twoWay);
		findRedundantConnections(oneway, twoWay);
		
		// Get previous data before dropping
		Map<String,Map<String,String>> previousConnectionSummary = getPrevSubTypeSummary();
		dropOldConnections(previousConnectionSummary, twoWay);
		recordConnectionSummary(twoWay);

		// update alerts also
		List<String> validAlerts = new LinkedList<String>();
		// Only pairs without an up link in both directions get an alert; one-way pairs have no
		// second_target_id, so it is left out of their alert data.
		for (String key : twoWay.keySet()) {
			if(twoWay.get(key).get("is_mirroring_possible").equals("false")) {
				String[] endpoints = getConnectionEndpoints(key);
				Map<String,String> alertData = new HashMap<String,String>();
				alertData.put("first_machine_id",endpoints[0]);
				alertData.put("second_machine_id",endpoints[1]);
				alertData.put("first_target_id",twoWay.get(key).get("first_target_id"));
				String second_target_id = twoWay.get(key).get("second_target_id");
				if(second_target_id != null) alertData.put("second_target_id",second_target_id);
				// The first two comma-separated parts of the returned string are kept as valid
				// alert keys for this pair.
				String[] keys = AlertsUtils.updateConnectivityAlert(key,alertData,recordsHandler).split(",");
				validAlerts.add(keys[0]);
				validAlerts.add(keys[1]);
			}
		}
		// Receives every key collected above, which is an empty list when all pairs can mirror.
		AlertsUtils.removeAllNonValidAlerts(null,validAlerts,AlertsMetaData.AlertType.CONNECTIVITY, recordsHandler);
		
		return twoWay.toString();
	}

	private void dropOldConnections(Map<String, Map<String, String>> previousConnectionSummary, Map<String, Map<String, String>> twoway) throws DbException {
		dropOldSummaryRows(previousConnectionSummary, twoway);
	}

	/**
	 * Writes one SYSTEMS_SUMMARY element per pair, named from the pair key and the connectivity
	 * subtype and stamped with the current time.
	 */
	private void recordConnectionSummary(Map<String, Map<String, String>> twoway) throws DbException {
		for (String key : twoway.keySet()) {
			String[] endpoints = getConnectionEndpoints(key);
			recordsHandler.addElement(getConnectionSummary(endpoints[0], endpoints[1], twoway.get(key)), DbObjectTypeEnum.SYSTEMS_SUMMARY,
					DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName(), ParsingUtils.getSystemSummaryEntryName(key,CONNECTIVITY_SUBTYPE), "", System.currentTimeMillis());
		}
	}
	
	/**
	 * Copies the summary fields of a pair; second_target_id exists only for pairs seen in both
	 * directions, so it is added only when present.
	 */
	private Map<String, String> getConnectionSummary(String firstMachine, String secondMachine, Map<String, String> attrs) {
		Map<String, String> connectionSummary = new HashMap<String, String>();
		connectionSummary.put("first_machine_id", firstMachine);
		connectionSummary.put("second_machine_id", secondMachine);
		connectionSummary.put("protocol", attrs.get("protocol"));
		connectionSummary.put("is_mirroring_possible", attrs.get("is_mirroring_possible"));
		connectionSummary.put("is_multipath", attrs.get("is_multipath"));
		connectionSummary.put("first_target_id", attrs.get("first_target_id"));
		String second_target_id = attrs.get("second_target_id"); 
		if(second_target_id != null) connectionSummary.put("second_target_id", second_target_id);
		return connectionSummary;
	}

	/**
	 * A pair flagged as able to mirror has both direction keys in oneway, because only then is the
	 * flag true. Multipath needs more than one distinct up local module and more than one distinct
	 * up remote module in each direction. For example, way1 links m1[1]->m2[4] and m1[2]->m2[5],
	 * plus way2 links m2[4]->m1[1] and m2[6]->m1[2], all up, give counts 2,2,2,2 and true.
	 */
	private static void findRedundantConnections(Map<String, Collection<ConnectionParams>> oneway, Map<String, Map<String, String>> twoway) {
		for (String key : twoway.keySet()) {
			boolean multipath = false;
			if(twoway.get(key).get("is_mirroring_possible").equals("true")) {
				String[] endpoints = getConnectionEndpoints(key);
				String reverse = makeReverseKey(endpoints[0], endpoints[1]);
				
				Collection<ConnectionParams> way1 = oneway.get(key);
				Collection<ConnectionParams> way2 = oneway.get(reverse);
				
				int redundantLocalInitiator  = countLocal(way1);
				int redundantRemoteInitiator = countLocal(way2);
				int redundantLocalTarget     = countRemote(way1);
				int redundantRemoteTarget    = countRemote(way2);
				
				multipath = redundantLocalInitiator > 1 && redundantLocalTarget > 1 && 
				            redundantRemoteInitiator > 1 && redundantRemoteTarget > 1;
			}
			
			twoway.get(key).put("is_multipath", Boolean.toString(multipath));
		}
	}

	/**
	 * Counts distinct local devices among up links only.
	 */
	private static int countLocal(Collection<ConnectionParams> cps) {
		Set<String> locals = new HashSet<String>();
		for(ConnectionParams cp : cps)  {
			if(cp.up) {
				locals.add(cp.local.toString());
			}
		}
		return locals.size();
	}

	private static int countRemote(Collection<ConnectionParams> cps) {
		Set<String> remotes = new HashSet<String>();
		for(ConnectionParams cp : cps)  {
			if(cp.up) {
				remotes.add(cp.remote.toString());
			}
		}
		return remotes.size();
	}

	/**
	 * A pair seen both ways yields one row, kept under the key whose first machine id sorts first.
	 * For "A~B" and "B~A", "B~A" is skipped, and "A~B" stores its own first link's target as
	 * first_target_id and the first link of "B~A" as second_target_id. A key with no reverse
	 * yields a row with mirroring false and only first_target_id.
	 */
	private static void findSymmetricConnections(Map<String, Collection<ConnectionParams>> oneway, Map<String, Map<String, String>> twoway) {
		for (String key : oneway.keySet()) {
			// Protocol comes from the first link in the group; groups are never empty because
			// addConnection creates a list only when adding to it.
			String protocol = oneway.get(key).iterator().next().protocol;
			String[] endpoints = getConnectionEndpoints(key);
			String reverse = makeReverseKey(endpoints[0], endpoints[1]);
			if (oneway.containsKey(reverse)) {
				// A self-pair such as "A~A" is its own reverse and compares equal, so it is kept,
				// with both target ids taken from the same group.
				if(endpoints[0].compareTo(endpoints[1]) > 0) {
					continue;
				}
				Collection<ConnectionParams> cons = oneway.get(key);
				Collection<ConnectionParams> revCons = oneway.get(reverse);
				boolean firstUp = false;
				boolean secondUp = false;
				for(ConnectionParams cp : cons) {
					if(cp.up) {
						firstUp = true;
					}
				}
				// The reverse direction is checked only when the first has an up link, since
				// secondUp alone cannot make the result true.
				if(firstUp) {
					for(ConnectionParams cp : revCons) {
						if(cp.up) {
							secondUp = true;
						}
					}
				}
				ConnectionParams conParam = cons.iterator().next();
				ConnectionParams reverseCons = revCons.iterator().next();
				twoway.put(key, setupConnectionAttributes(firstUp && secondUp, protocol));
				twoway.get(key).put("first_target_id", conParam.targetId);
				twoway.get(key).put("second_target_id", reverseCons.targetId);
			} else {
				ConnectionParams conParam = oneway.get(key).iterator().next();
				twoway.put(key, setupConnectionAttributes(false, protocol));
				twoway.get(key).put("first_target_id", conParam.targetId);
			}
		}
	}

	private static String makeReverseKey(String endpoint1, String endpoint2) {
		return endpoint2 + "~" + endpoint1;
	}

	/**
	 * Yields the two machine ids of a pair key as long as neither contains "~".
	 */
	private static String[] getConnectionEndpoints(String key) {
		return key.split("~");
	}

	private static Map<String, String> setupConnectionAttributes(boolean isMirroringPossible, String protocol) {
		Map<String, String> connAttributes = new HashMap<String, String>();
		connAttributes.put("is_mirroring_possible", Boolean.toString(isMirroringPossible));
		connAttributes.put("protocol", protocol);
		return connAttributes;
	}

	/**
	 * Return key is machine_id~machine_id.
	 */
	public Map<String, Collection<ConnectionParams>> getOneWayMirroringConnections() throws DbException {
		Map<String, Collection<ConnectionParams>> map = new HashMap<String, Collection<ConnectionParams>>();

		Map<String, PhysicalDevice> machineByPort = mapPhysicalPortToMachine();
		
		// load Targets
		Map<String, Map<String, String>> xivTargets = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.TARGET.getDBName()), "xiv_target", "yes");	
		
		// load CONNECTIONS
		Map<String, Map<String, String>> allConnections = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.CONNECTION.getDBName()), null, null);

		// construct target_id map
		Map<String, String> xivTargetIds = new HashMap<String, String>();
		// Maps target id to scsi_type, which becomes the link protocol; targets with the same id
		// on different machines share one entry, and the last one read wins.
		for (Map<String, String> target : xivTargets.values()) {
			xivTargetIds.put(target.get("id"), target.get("scsi_type"));
		}
		if (log.isDebugEnabled()) {
			debug("xivTargetIds: " + xivTargetIds);
		}

		// Only connections to XIV targets are kept; links whose local or remote end does not
		// resolve to a device are skipped after a debug message.
		for (String key : allConnections.keySet()) {
			Map<String, String> conn = allConnections.get(key);
			String targetKey = conn.get("target_id");
			if (xivTargetIds.containsKey(targetKey)) {
				String localPortName = getLocalPort(conn);
				String remotePort    = getRemotePort(conn);
				String up            = getUp(conn);
				ConnectionParams c = new ConnectionParams();
				c.targetId           = targetKey;
				// The local port is looked up by the machine-scoped "~machine~port" key, matching
				// devKey2 in mapPhysicalPortToMachine, so the same port name on two machines
				// resolves separately; the remote end uses the raw wwpn or IP address, matching
				// devKey1.
				c.local              = machineByPort.get("~" + machineId_part(key) + "~" + localPortName); 
				if(c.local == null) {
					if (log.isDebugEnabled()) {
						debug("local port is not in list: " + localPortName);
					}
					continue;
				}
				c.remote             = machineByPort.get(remotePort);
				c.up                 = up.equals("yes");
				c.protocol           = xivTargetIds.get(targetKey);
				if(c.remote == null) {
					if (log.isDebugEnabled()) {
						debug("connection: " + c.local + " : [unknown] : " + up);
					}
					continue;
				}
				if (log.isDebugEnabled()) {
					debug("connection: " + c.local + " : " + c.remote + " : " + up);
				}
				addConnection(map, c);
			}
		}

		return map;
	}

	private void debug(String string) {
		log.debug(string);
	}

	/**
	 * Groups links under "localMachine~remoteMachine"; LinkedList keeps read order, so the first
	 * link read supplies the pair's target id.
	 */
	private void addConnection(Map<String, Collection<ConnectionParams>> map, ConnectionParams c) {
		String key = c.local.machineId + "~" + c.remote.machineId;
		if (!map.containsKey(key)) {
			map.put(key, new LinkedList<ConnectionParams>());
		}
		map.get(key).add(c);
	}

	private String getUp(Map<String, String> conn) {
		return conn.get("up");
	}

	private String getLocalPort(Map<String, String> conn) {
		String localIpPort = conn.get("local_ip_port"); // can be null or empty
		if (localIpPort != null && localIpPort.length() > 0) {
			return localIpPort;
		}
		return conn.get("local_fc_port"); // some physical FC port
	}

	private String getRemotePort(Map<String, String> conn) {
		return conn.get("remote_port_address");
	}

	/**
	 * Registers one device under both its global port id and its machine-scoped name. On a clash
	 * with a different device an error is logged, except for MODULE_DOWN_FC_PORT on the first key,
	 * and the new device replaces the old one.
	 */
	private void mapPhysicalDevice(Map<String, PhysicalDevice> map, String devKey1, String devKey2, String machine, String module) {
		PhysicalDevice physicalDevice = new PhysicalDevice(machine, module);
		if (map.containsKey(devKey1)) {
			PhysicalDevice existingDev = map.get(devKey1);
			if(!existingDev.equals(physicalDevice)) {
				if(!MODULE_DOWN_FC_PORT.equals(devKey1)) {
					log.error("Two physical devices: " + physicalDevice + " and " + existingDev + " have identical port " + devKey1);
				}
			}
		}
		if (map.containsKey(devKey2)) {
			PhysicalDevice existingDev = map.get(devKey2);
			if(!existingDev.equals(physicalDevice)) {
				log.error("Two physical devices: " + physicalDevice + " and " + existingDev + " are mapped to the same key " + devKey2);
			}
		}
		map.put(devKey1, physicalDevice);
		map.put(devKey2, physicalDevice);
	}
	
	/**
	 * FC ports are added before iSCSI interfaces, so on a shared key the iSCSI entry wins; only
	 * interfaces of type iSCSI are included.
	 */
	private Map<String, PhysicalDevice> mapPhysicalPortToMachine() throws DbException {
		Map<String, PhysicalDevice> map = new HashMap<String, PhysicalDevice>();
		
		// all possible FC ports
		Map<String, Map<String, String>> fcPorts = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.FC_PORT.getDBName()), null, null);
		
		// all iSCSI IP interfaces
		Map<String, Map<String, String>> iscsiPorts = DBUtils.filterByFieldValue(
				recordsHandler.getElements(DbObjectTypeEnum.IPINTERFACE.getDBName()), "type", "iSCSI");
		
		for(String key : fcPorts.keySet()) {
			String machine = machineId_part(key);
			String module = fcPorts.get(key).get("module");
			String devKey1 = fcPorts.get(key).get("wwpn");
			String devKey2 = "~" + machine + "~" + fcPorts.get(key).get("component_id");
			mapPhysicalDevice(map, devKey1, devKey2, machine, module);
		}
		
		for(String key : iscsiPorts.keySet()) {
			String machine = machineId_part(key);
			String module = iscsiPorts.get(key).get("module");
			String devKey1 = iscsiPorts.get(key).get("address");
			String devKey2 = "~" + machine + "~" + iscsiPorts.get(key).get("name");
			mapPhysicalDevice(map, devKey1, devKey2, machine, module);
		}
		
		return map;
	}

	@Override
	protected String getMachineNameFromKey(String key) {
		return "";
	}

}
