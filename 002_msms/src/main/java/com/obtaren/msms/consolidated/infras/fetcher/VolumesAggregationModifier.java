/*
 * Sums volume sizes and used capacities per mapping and writes those totals onto hosts and
 * clusters as extra fields. Objects arrive one at a time through modifyObject: each volume adds
 * its "size" and "used_capacity" to the totals of its msms_mapping_id, each host copies the totals
 * of its map_id and registers that map id under its cluster_id, and each cluster combines its own
 * mapping's totals with those of its hosts' mappings. All state lives in the three maps and is
 * never cleared, so volumes must be handled before hosts and hosts before clusters; anything seen
 * earlier gets zeros or partial sums.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class VolumesAggregationModifier implements IObjectModifier {

	private static Logger log = Logger.getLogger(VolumesAggregationModifier.class);
	public static final String[] VOLUME_AGGRIGATED_VALUES = {"size", "used_capacity"};
	public static final String[] HOST_RES_AGGRIGATED_VALUES = {"VOLUME.size", "VOLUME.used_capacity"};
	public static final String[] CLUSTER_RES_AGGRIGATED_VALUES = {"VOLUME.size", "VOLUME.used_capacity"};
	
	/**
	 * Per-volume values keyed by volume object id, in the same order as VOLUME_AGGRIGATED_VALUES;
	 * handleCluster reads them to add a single volume without double counting. A volume seen under
	 * several mappings keeps the values from its last call.
	 */
	private Map<String, int[]> volumesValues = new HashMap<String, int[]>();
	/**
	 * Running totals and member volume ids per mapping id, filled by handleVolume and read by
	 * hosts and clusters.
	 */
	private Map<String, MappingVolumesInfo> mappingVolumesInfoByMapId = new HashMap<String, MappingVolumesInfo>();
	/**
	 * Host map ids grouped by the host's cluster_id, filled by handleHost and read by
	 * handleCluster.
	 */
	private Map<String, Set<String>> hostMapIdByClusterId = new HashMap<String, Set<String>>();
	
	private class MappingVolumesInfo {
		private Set<String> mappingVolumeIDs = new HashSet<String>();
		/**
		 * Running sums, index-aligned with VOLUME_AGGRIGATED_VALUES; each starts at 0.
		 */
		private int[] mappingAggrigatedValues = new int[VOLUME_AGGRIGATED_VALUES.length];
		
		public Set<String> getMappingVolumeIDs() {
			return mappingVolumeIDs;
		}
		
		public int[] getMappingAggrigatedValues() {
			return mappingAggrigatedValues;
		}
		
		/**
		 * Records the volume id, adds each parsable field to the running sums and returns this
		 * volume's own values. A field that is missing or not an integer stays 0 in both the
		 * result and the sums.
		 */
		public int[] addVolume(ConsolidatedObject volume) {
			int[] currentVolumeValues = new int[VOLUME_AGGRIGATED_VALUES.length];
			mappingVolumeIDs.add(volume.getObjectId());
			for (int i = 0; i < VOLUME_AGGRIGATED_VALUES.length; i++) {
				String fieldValueAsString = volume.getFieldValue(VOLUME_AGGRIGATED_VALUES[i]);
				try {
					int fieldValue = Integer.parseInt(fieldValueAsString);
					currentVolumeValues[i] = fieldValue;
					mappingAggrigatedValues[i] += fieldValue; 
				} catch (Exception e) {
					if (log.isDebugEnabled()) {
						log.debug("Volume " + volume.getObjectId() + " field " + VOLUME_AGGRIGATED_VALUES[i] + " is expected to be integer but got " + fieldValueAsString + ".");
					}
				}
			}
			
			return currentVolumeValues;
		}
	}
	
	/**
	 * Creates the mapping's entry on first use, so every volume is counted under its mapping id
	 * even if no host or cluster refers to it.
	 */
	public void handleVolume(ConsolidatedObject volume) {
		String mappingId = volume.getFieldValue("msms_mapping_id");

		MappingVolumesInfo mappingVolumesInfo = mappingVolumesInfoByMapId.get(mappingId);
		if (mappingVolumesInfo == null) {
			mappingVolumesInfo = new MappingVolumesInfo();
			mappingVolumesInfoByMapId.put(mappingId, mappingVolumesInfo);
		}
		int[] volumeValues = mappingVolumesInfo.addVolume(volume);
		volumesValues.put(volume.getObjectId(), volumeValues);
	}
	
	public void handleHost(ConsolidatedObject host) {
		String mappingId = host.getFieldValue("map_id");
		
		int[] aggValuesToSet = new int[]{0,0};
		MappingVolumesInfo volumesMappedToThisHost = mappingVolumesInfoByMapId.get(mappingId);
		if (volumesMappedToThisHost != null) {
			// The host fields are set from the live sums at this moment, so volumes handled later
			// are not reflected on this host.
			aggValuesToSet = volumesMappedToThisHost.getMappingAggrigatedValues();
		}
		for (int i = 0; i < aggValuesToSet.length; i++) {
			host.setAdditionalFieldValue(HOST_RES_AGGRIGATED_VALUES[i], Integer.toString(aggValuesToSet[i]));
		}
		
		// Grouped by cluster_id, but handleCluster looks up by the cluster's object id, so the two
		// must match for the host's volumes to reach the cluster.
		String clusterId = host.getFieldValue("cluster_id");
		Set<String> clusterHosts = hostMapIdByClusterId.get(clusterId);
		if (clusterHosts == null) {
			clusterHosts = new HashSet<String>();
			hostMapIdByClusterId.put(clusterId, clusterHosts);
		}
		String hostMapId = host.getFieldValue("map_id");
		clusterHosts.add(hostMapId);
	}
	
	public void handleCluster(ConsolidatedObject cluster) {
		Set<String> handledVolumeIds = new HashSet<String>();
		int[] aggValuesToSet = new int[]{0,0};
		// Clusters carrying a "non-domain" field get no aggregated fields at all.
		if (cluster.getFieldValue("non-domain") != null) {
			return;
		}
		
		String clusterMappingId = cluster.getFieldValue("map_id");
		if (clusterMappingId == null) {
			log.error("No mapping id found for cluster " + cluster.getObjectId() + ".");
		}
		MappingVolumesInfo volumesMappedToThisCluster = mappingVolumesInfoByMapId.get(clusterMappingId);
		if (volumesMappedToThisCluster != null) {
			// Cloned because the host volumes are added into this array below, which would
			// otherwise change the mapping's shared totals.
			aggValuesToSet = volumesMappedToThisCluster.getMappingAggrigatedValues().clone();
			handledVolumeIds = new HashSet<String>(volumesMappedToThisCluster.getMappingVolumeIDs());
		}
		// Add volumes mapped to the cluster's hosts, counting each volume once
		Set<String> clusterHostMapIds = hostMapIdByClusterId.get(cluster.getObjectId());
		if (clusterHostMapIds != null) {
			for (String hostMapId : clusterHostMapIds) {
				MappingVolumesInfo hostVolumesInfo = mappingVolumesInfoByMapId.get(hostMapId);
				if (hostVolumesInfo != null) {
					for (String volumeId : hostVolumesInfo.getMappingVolumeIDs()) {
						// Counts each volume once: if volume A (size 10) is mapped to the cluster
						// and also to a host, and volume B (size 5) only to the host, the cluster
						// size is 10 + 5 = 15, not 25.
						if (!handledVolumeIds.contains(volumeId)) {
							int[] volumeAggValues = volumesValues .get(volumeId);
							if (volumeAggValues != null) {
								for (int i = 0; i < volumeAggValues.length; i++) {
									aggValuesToSet[i] += volumeAggValues[i];
								}
							}
							handledVolumeIds.add(volumeId);
						}
					}
				}
			}
		}
		
		for (int i = 0; i < aggValuesToSet.length; i++) {
			cluster.setAdditionalFieldValue(CLUSTER_RES_AGGRIGATED_VALUES[i], Integer.toString(aggValuesToSet[i]));
		}
	}
	
	@Override
	public void modifyObject(ConsolidatedObject object) {
		if (object.getType() == CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS) {
			handleVolume(object);
		} else if (object.getType() == CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST) {
			handleHost(object);
		} else if (object.getType() == CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER) {
			handleCluster(object);
		}
	}
}
