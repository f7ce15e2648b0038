/*
 * Holds a fixed registry of field metadata for each consolidated object type and answers lookups
 * against it; each entry records a field's name, its value type and whether the value is
 * calculated. The single instance is created when the class initializes, and its private
 * constructor calls init. init builds one name-to-FieldInfo map per object type from inline arrays
 * and registers it in fieldTypesMap. getFieldInfo reads those maps and, for any object type or
 * field name not registered, falls back to an INSENSITIVE_STRING, non-calculated FieldInfo, so
 * callers always receive a non-null result. Nothing in the shown code changes the maps after init.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.FIELD_TYPE;

import java.util.HashMap;
import java.util.Map;

public class FieldTypesInfo {
	
	/**
	 * Describes one field; all three values are set only by the constructors and exposed through
	 * getters, with no setters.
	 */
	static public class FieldInfo {
		
		private String name;
		private FIELD_TYPE type;
		/**
		 * Held boxed but always assigned from a primitive boolean by the constructors, so
		 * isCalculated() unboxes a non-null value.
		 */
		private Boolean isCalculated;
		
		public String getName() { return name; }
		public FIELD_TYPE getType() { return type; }
		public boolean isCalculated() { return isCalculated; }
		
		public FieldInfo(String name, FIELD_TYPE type, boolean isCalculated) {
			this.name = name;
			this.type = type;
			this.isCalculated = isCalculated;
		}
		
		public FieldInfo(String name, FIELD_TYPE type) {
			this(name, type, false);
		}

		/**
		 * Chains through the two-argument constructor, so FieldInfo("x") is INSENSITIVE_STRING and
		 * not calculated, the same values as the lookup fallback.
		 */
		public FieldInfo(String name) {
			this(name, FIELD_TYPE.INSENSITIVE_STRING);
		}
		
		/**
		 * Puts all three values on one line; the type is printed with the enum's toString.
		 */
		public String toString() {
			return "Field: " + name + ", Type: " + type + ", Is Calculated: " + isCalculated;
		}
	}
	
	/**
	 * Created eagerly during class initialization, so init has already run before instance() can
	 * hand it out; the private constructor allows no other instance.
	 */
	private static FieldTypesInfo instance = new FieldTypesInfo();
	/**
	 * Maps each object type to a field-name map; a single inner map instance may be shared by
	 * several types, as the two mirrored volume snapshot types do.
	 */
	private Map<CONSOLIDATED_OBJECT_TYPE, Map<String, FieldInfo>> fieldTypesMap = new HashMap<>();
	
	/**
	 * Field names are HashMap keys, so if two arrays merged into one map held the same name, the
	 * later put would replace the earlier FieldInfo. The arrays merged for pools and for volumes
	 * currently have disjoint names.
	 */
	private void init() {
		FieldInfo[] poolFields = new FieldInfo[] {
			new FieldInfo("hard_size", FIELD_TYPE.INTEGER),
			new FieldInfo("soft_size", FIELD_TYPE.INTEGER),
			new FieldInfo("empty_space_hard", FIELD_TYPE.INTEGER),
			new FieldInfo("empty_space_soft", FIELD_TYPE.INTEGER),
			new FieldInfo("snapshot_size", FIELD_TYPE.INTEGER),
			new FieldInfo("used_by_volumes", FIELD_TYPE.INTEGER),
			new FieldInfo("used_by_snapshots", FIELD_TYPE.INTEGER),			
			new FieldInfo("POOL_TYPE", FIELD_TYPE.BOOLEAN, true),
			new FieldInfo("POOL_USAGE", FIELD_TYPE.FLOAT, true),
			new FieldInfo("POOL_SNAPSHOT_USAGE", FIELD_TYPE.FLOAT, true),
		};

		// Feeds both the VOLUME and SNAPSHOT maps, so the same FieldInfo instances appear in both.
		FieldInfo[] volumeFields = new FieldInfo[] {
			new FieldInfo("size", FIELD_TYPE.DOUBLE),
			new FieldInfo("capacity", FIELD_TYPE.LONG),
			new FieldInfo("used_capacity", FIELD_TYPE.LONG),
			new FieldInfo("used_capacity_MiB", FIELD_TYPE.LONG),
			new FieldInfo("delete_priority", FIELD_TYPE.INTEGER),
			new FieldInfo("serial", FIELD_TYPE.INTEGER),
			new FieldInfo("msms_lun_id", FIELD_TYPE.INTEGER),
			new FieldInfo("VOLUME_COUPLING_STATUS", FIELD_TYPE.INSENSITIVE_STRING, true),
			new FieldInfo("compressed", FIELD_TYPE.STRING),
			new FieldInfo("saving", FIELD_TYPE.INTEGER),
			new FieldInfo("ratio", FIELD_TYPE.INTEGER),
			new FieldInfo("is_pool_thin", FIELD_TYPE.BOOLEAN, true),
		};
		
		FieldInfo[] cgFields = new FieldInfo[] {
			new FieldInfo("soft_size", FIELD_TYPE.INTEGER),
			new FieldInfo("POOL_USAGE", FIELD_TYPE.FLOAT, true),
		};
		
		// Names with a VOLUME. prefix are keyed exactly as written, so a lookup must pass the
		// prefixed string to match.
		FieldInfo[] hostFields = new FieldInfo[] {
			new FieldInfo("VOLUME.size", FIELD_TYPE.INTEGER),
			new FieldInfo("VOLUME.used_capacity", FIELD_TYPE.INTEGER),
		};
		
		FieldInfo[] clusterFields = new FieldInfo[] {
			new FieldInfo("VOLUME.size", FIELD_TYPE.INTEGER),
			new FieldInfo("VOLUME.used_capacity", FIELD_TYPE.INTEGER),
		};

		FieldInfo[] dataMigrationFields = new FieldInfo[] {
				new FieldInfo("VOLUME.capacity", FIELD_TYPE.LONG),
				new FieldInfo("VOLUME.used_capacity", FIELD_TYPE.LONG),
				new FieldInfo("VOLUME.used_capacity_MiB", FIELD_TYPE.LONG),
				new FieldInfo("VOLUME.size", FIELD_TYPE.INTEGER),
				new FieldInfo("VOLUME.serial", FIELD_TYPE.INTEGER),			
				new FieldInfo("MIGRATION_STATUS_IMAGE", FIELD_TYPE.INTEGER, true),
			};			
		
		FieldInfo[] mirroredVolumesFields = new FieldInfo[] {
				new FieldInfo("capacity", FIELD_TYPE.LONG),
				new FieldInfo("used_capacity", FIELD_TYPE.LONG),
				new FieldInfo("used_capacity_MiB", FIELD_TYPE.LONG),
				new FieldInfo("serial", FIELD_TYPE.INTEGER),
				new FieldInfo("size", FIELD_TYPE.INTEGER),			
				new FieldInfo("msms_mirroring_status_sort_value", FIELD_TYPE.INTEGER),			
				new FieldInfo("MIRROR_REMOTE_VOLUME", FIELD_TYPE.INSENSITIVE_STRING, true),
			};			

		FieldInfo[] mirroredCGsFields = new FieldInfo[] {
				new FieldInfo("msms_mirroring_status_sort_value", FIELD_TYPE.INTEGER),
				new FieldInfo("MIRROR_REMOTE_VOLUME", FIELD_TYPE.INSENSITIVE_STRING, true),
			};			
			
		FieldInfo[] threeWayMirrorFields = new FieldInfo[] {
				new FieldInfo("msms_mirroring_status_sort_value", FIELD_TYPE.INTEGER),
			};			
			
		// Holds the same single entry as threeWayMirrorFields but feeds a separate map, the one
		// for MIRRORED_CG_3_WAY_MIRRORING.
		FieldInfo[] mirroredCGsAndThreeWayMirrorFields = new FieldInfo[] {
				new FieldInfo("msms_mirroring_status_sort_value", FIELD_TYPE.INTEGER),
			};			
		
		FieldInfo[] OLVMFields = new FieldInfo[] {
			new FieldInfo("VOLUME.capacity", FIELD_TYPE.LONG),
			new FieldInfo("VOLUME.used_capacity", FIELD_TYPE.LONG),
			new FieldInfo("VOLUME.used_capacity_MiB", FIELD_TYPE.LONG),
			new FieldInfo("VOLUME.serial", FIELD_TYPE.INTEGER),
			new FieldInfo("VOLUME.size", FIELD_TYPE.INTEGER),			
			new FieldInfo("OLVM_STATUS_IMAGE", FIELD_TYPE.INTEGER, true),
			new FieldInfo("OLVM_PHASE", FIELD_TYPE.INTEGER, true),
		};			
		
		FieldInfo[] PerfClassFields = new FieldInfo[] {
				new FieldInfo("PERF_CLASS_IOPS", FIELD_TYPE.INTEGER, true),
				new FieldInfo("PERF_CLASS_BW", FIELD_TYPE.INTEGER, true),				
			};		


		
		// Every entry here is flagged calculated. Keys match only these exact strings, such as
		// pools_uasage; any other spelling gets the INSENSITIVE_STRING fallback.
		FieldInfo[] domainFields = new FieldInfo[] {
				new FieldInfo("soft_capacity", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_capacity", FIELD_TYPE.INTEGER, true),
				new FieldInfo("free_soft_capacity", FIELD_TYPE.INTEGER, true),
				new FieldInfo("free_hard_capacity", FIELD_TYPE.INTEGER, true),
				new FieldInfo("max_pools", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_pools", FIELD_TYPE.INTEGER, true),
				new FieldInfo("max_volumes", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_volumes", FIELD_TYPE.INTEGER, true),
				new FieldInfo("max_cgs", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_cgs", FIELD_TYPE.INTEGER, true),
				new FieldInfo("max_mirrors", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_mirrors", FIELD_TYPE.INTEGER, true),
				new FieldInfo("max_dms", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_dms", FIELD_TYPE.INTEGER, true),
				new FieldInfo("used_by_volumes", FIELD_TYPE.INTEGER, true),
				new FieldInfo("pools_uasage", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("volumes_uasage", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("cgs_uasage", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("mirrors_uasage", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("dm_uasage", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("pools_free", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("volumes_free", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("cgs_free", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("mirrors_free", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("dm_free", FIELD_TYPE.DOUBLE, true),
				new FieldInfo("domain_aggregated_saving_MiB", FIELD_TYPE.LONG, true)
		};
		
		// Merged only into the VOLUME map; transform_rank is the one entry in the registry typed
		// TRANSFORM_RANK.
		FieldInfo[] volumeTransformFields = new FieldInfo[] {
			new FieldInfo("id", FIELD_TYPE.INTEGER),
			new FieldInfo("name", FIELD_TYPE.STRING),
			new FieldInfo("mode", FIELD_TYPE.STRING),
			new FieldInfo("status", FIELD_TYPE.STRING),
			new FieldInfo("progress", FIELD_TYPE.INTEGER),
			new FieldInfo("estimated_complete_duration", FIELD_TYPE.INTEGER),
			new FieldInfo("position", FIELD_TYPE.INTEGER),
			new FieldInfo("source_volume_id", FIELD_TYPE.INTEGER),
			new FieldInfo("target_volume_id", FIELD_TYPE.INTEGER),
			new FieldInfo("transform_rank", FIELD_TYPE.TRANSFORM_RANK)
		};
		
		// Merged into the POOL map after poolFields; here id and name are typed STRING, whereas an
		// unregistered name would come back as INSENSITIVE_STRING.
		FieldInfo[] poolAggregatedCompressFields = new FieldInfo[] {
				new FieldInfo("creator", FIELD_TYPE.STRING),
				new FieldInfo("creator_category", FIELD_TYPE.STRING),
				new FieldInfo("id", FIELD_TYPE.STRING),
				new FieldInfo("name", FIELD_TYPE.STRING),
				new FieldInfo("size", FIELD_TYPE.DOUBLE),
				new FieldInfo("size_MiB", FIELD_TYPE.DOUBLE),
				new FieldInfo("used_capacity", FIELD_TYPE.DOUBLE),
				new FieldInfo("used_capacity_MiB", FIELD_TYPE.DOUBLE),
				new FieldInfo("saving", FIELD_TYPE.DOUBLE),
				new FieldInfo("saving_ratio", FIELD_TYPE.DOUBLE),
				new FieldInfo("aggregated_saving_MiB", FIELD_TYPE.DOUBLE),
				new FieldInfo("domain_uid", FIELD_TYPE.STRING),
		};
		
		Map<String,FieldInfo> poolTypes = new HashMap<>();
		// The map is registered before it is filled; because the same instance is stored, the puts
		// below are visible through fieldTypesMap.
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.POOL, poolTypes);
		for (FieldInfo fieldInfo : poolFields) {
			poolTypes.put(fieldInfo.getName(), fieldInfo);
		}
			
		for (FieldInfo fieldInfo : poolAggregatedCompressFields) {
			poolTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		Map<String,FieldInfo> volumeTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.VOLUME, volumeTypes);
		for (FieldInfo fieldInfo : volumeFields) {
			volumeTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		for (FieldInfo fieldInfo : volumeTransformFields) {
			volumeTypes.put(fieldInfo.getName(), fieldInfo);
		}

		Map<String,FieldInfo> snapshotTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, snapshotTypes);
		// Only volumeFields is copied, so for SNAPSHOT a lookup of progress or transform_rank
		// falls back to INSENSITIVE_STRING.
		for (FieldInfo fieldInfo : volumeFields) {
			snapshotTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		Map<String,FieldInfo> cgTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, cgTypes);
		for (FieldInfo fieldInfo : cgFields) {
			cgTypes.put(fieldInfo.getName(), fieldInfo);
		}

		Map<String,FieldInfo> hostTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.HOST, hostTypes);
		for (FieldInfo fieldInfo : hostFields) {
			hostTypes.put(fieldInfo.getName(), fieldInfo);
		}

		Map<String,FieldInfo> clusterTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.CLUSTER, clusterTypes);
		for (FieldInfo fieldInfo : clusterFields) {
			clusterTypes.put(fieldInfo.getName(), fieldInfo);
		}

		Map<String,FieldInfo> dataMigrationTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, dataMigrationTypes);
		for (FieldInfo fieldInfo : dataMigrationFields) {
			dataMigrationTypes.put(fieldInfo.getName(), fieldInfo);
		}

		Map<String,FieldInfo> mirroredVolumesTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT, mirroredVolumesTypes);
		for (FieldInfo fieldInfo : mirroredVolumesFields) {
			mirroredVolumesTypes.put(fieldInfo.getName(), fieldInfo);
		}
		// Registers the very same map object for X_MIRRORED_VOLUME_SNAPSHOT, so both types resolve
		// identical fields and a change to one map shows in the other.
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT, mirroredVolumesTypes);

		Map<String,FieldInfo> threeWayMirrorTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING, threeWayMirrorTypes);
		for (FieldInfo fieldInfo : threeWayMirrorFields) {
			threeWayMirrorTypes.put(fieldInfo.getName(), fieldInfo);
		}
	
		Map<String,FieldInfo> mirroredCGsTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG, mirroredCGsTypes);
		for (FieldInfo fieldInfo : mirroredCGsFields) {
			mirroredCGsTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		Map<String,FieldInfo> mirroredCGsAndThreeWayMirrorTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING, mirroredCGsAndThreeWayMirrorTypes);
		for (FieldInfo fieldInfo : mirroredCGsAndThreeWayMirrorFields) {
			mirroredCGsAndThreeWayMirrorTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		Map<String,FieldInfo> OLVMTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.OLVM, OLVMTypes);
		for (FieldInfo fieldInfo : OLVMFields) {
			OLVMTypes.put(fieldInfo.getName(), fieldInfo);
		}
		
		Map<String,FieldInfo> perfClassTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, perfClassTypes);
		for (FieldInfo fieldInfo : PerfClassFields) {
			perfClassTypes.put(fieldInfo.getName(), fieldInfo);
		}		
		
		Map<String,FieldInfo> domainsTypes = new HashMap<>();
		fieldTypesMap.put(CONSOLIDATED_OBJECT_TYPE.DOMAIN, domainsTypes);
		for (FieldInfo fieldInfo : domainFields) {
			domainsTypes.put(fieldInfo.getName(), fieldInfo);
		}
	}
	
	/**
	 * Private, so the static field holds the only instance, and init runs once here.
	 */
	private FieldTypesInfo() {
		init();
	}

	public static FieldTypesInfo instance() {
		return instance;
	}
	
	/**
	 * The view argument is never consulted; only objectType and fieldName decide the result. For
	 * example, VOLUME with "id" returns the INTEGER entry from the transform fields and POOL with
	 * "id" returns the STRING entry. SNAPSHOT with "id", or any type with no map such as
	 * HAS_MORE_CHILDREN, yields the fallback.
	 */
	public FieldInfo getFieldInfo(CONSOLIDATED_REQUEST_TYPE view, CONSOLIDATED_OBJECT_TYPE objectType, String fieldName) {
		FieldInfo res = null;
		// HashMap.get accepts a null key, so a null objectType just finds no map and reaches the
		// fallback.
		Map<String,FieldInfo> fields = fieldTypesMap.get(objectType);
		if (fields != null) {
			res = fields.get(fieldName);
		}
		// The fallback is a new FieldInfo on each call and is not cached, so repeated lookups of
		// an unknown field return distinct objects with the same values. A null fieldName gives a
		// fallback whose name is null.
		if (res == null) {
			res = new FieldInfo(fieldName, FIELD_TYPE.INSENSITIVE_STRING, false);
		}
		return res;
	}
	
}
