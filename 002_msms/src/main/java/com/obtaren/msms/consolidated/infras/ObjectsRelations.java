/*
 * Holds a fixed table of parent-child links between consolidated object types. Each link names the
 * child attribute, the parent attribute it matches, and an orphan value. The private constructor
 * fills the table once, and the shared instance is reached through instance(). Callers then look
 * up a link by its child and parent type. Keys are strings built by getKey, so registration and
 * lookup both go through it and must pass the types in the same child-then-parent order.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;

import java.util.HashMap;
import java.util.Map;

public class ObjectsRelations {
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing ObjectsRelations. Its
	 * id is the same child~parent key under which it is stored in the map.
	 */
	public class ObjectsRelationInfo {
		private String id = null;
		private String childAttrName = null;
		private String parentAttrName = null;
		private String orphanValue = null;
		
		public ObjectsRelationInfo ( CONSOLIDATED_OBJECT_TYPE child, CONSOLIDATED_OBJECT_TYPE parent, String childAttrName, String parentAttrName, String orphanValue ) {
			this.id = getKey(child, parent);
			this.childAttrName = childAttrName;
			this.parentAttrName = parentAttrName;
			this.orphanValue = orphanValue;
		}
		
		public String getChildAttrName() {
			return childAttrName;
		}
		public String getParentAttrName() {
			return parentAttrName;
		}
		public String getOrphanValue() {
			return orphanValue;
		}
		
		/**
		 * Equality and hash use only the id, so two entries for the same type pair compare equal
		 * even when their attribute names or orphan values differ.
		 */
		public boolean equals(Object other) {
			if (other instanceof ObjectsRelationInfo) {
		    	return this.id.equals(((ObjectsRelationInfo)other).id);
		    }
			return false;
		}

		public int hashCode() {
			return this.id.hashCode();
		}	
	}
	
	/**
	 * Created during class initialization, before keySeparator in text order. That works only
	 * because keySeparator is a compile-time constant; giving it a non-constant initializer would
	 * leave it null while this constructor builds its keys.
	 */
	private static ObjectsRelations intance = new ObjectsRelations();
	private static final String keySeparator = "~";
	private Map<String, ObjectsRelationInfo> objectsRelationsMap = new HashMap <>();
	
	public static ObjectsRelations instance(){ return intance; }
	
	/**
	 * Joins the string forms of the two types with a tilde. Swapping child and parent yields a
	 * different key, so a lookup with the types swapped would miss.
	 */
	private static String getKey(CONSOLIDATED_OBJECT_TYPE child, CONSOLIDATED_OBJECT_TYPE parent) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(child).append (keySeparator).append(parent);
		return stringBuilder.toString();
	}
	
	/**
	 * Returns null for any pair not registered in the constructor, including a registered pair
	 * given in reverse order.
	 */
	public ObjectsRelationInfo getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE child, CONSOLIDATED_OBJECT_TYPE parent) {
		String key = getKey(child, parent);
		return objectsRelationsMap.get(key);
	}
	
	private ObjectsRelations() {
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, 			
				CONSOLIDATED_OBJECT_TYPE.VOLUME, 				"master_id", 			"id", "0"); 
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, 			
				CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, 		"sg_name", 				"name", ""); 
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME,				
				CONSOLIDATED_OBJECT_TYPE.POOL, 					"pool", 				"id");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME, 			
				CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 	"cg_id", 				"id", "0");
		// VOLUME_SNAPSHOTS has several parents (consistency group, host and cluster). Each is a
		// separate entry because the key includes the parent type.
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, 	
				CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 	"cg_id", 				"id", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, 	
				CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP,		"cg", 					"name", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HOST, 				
				CONSOLIDATED_OBJECT_TYPE.CLUSTER,				"cluster_id", 			"id", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.PORT, 				
				CONSOLIDATED_OBJECT_TYPE.HOST,					"host", 				"name", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, 		
				CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE,		"msms_module_compoent_id", "component_id", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, 		
				CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE,		"module_id", 			"component_id", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, 		
				CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE,		"msms_module_compoent_id", "component_id", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT,
								CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG, 		"MIRRORED_VOLUME_MERGED_CG_ID","MIRRORED_CG_MERGED_ID", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT,
								CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING,	"xmirror_gid",				"id", null);
		// The host and cluster links share the same child and parent attribute names and differ
		// only by parent type.
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS,
								CONSOLIDATED_OBJECT_TYPE.HOST,				"msms_mapping_id",		 	"map_id", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS,
								CONSOLIDATED_OBJECT_TYPE.CLUSTER,			"msms_mapping_id",			"map_id", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HOST,
								CONSOLIDATED_OBJECT_TYPE.PERF_CLASS,		"perf_class",				"name", "none");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.POOL,
								CONSOLIDATED_OBJECT_TYPE.PERF_CLASS,		"perf_class",				"name", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.DOMAIN,
								CONSOLIDATED_OBJECT_TYPE.PERF_CLASS,		"perf_class",				"name", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.USER,
							    CONSOLIDATED_OBJECT_TYPE.USER_GROUP, 		"group", 					"name", "");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP,
								CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP,		"CSCG_CGS_PARENT_ID_ATTR", "id");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP,
								CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP,		"cssg_id",					"id", "0");
		addObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP,
								CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP,		"cscg_id",					"id");
	}
		
	/**
	 * A second registration of the same pair would replace the first through put.
	 */
	private void addObjectsRelationInfo (CONSOLIDATED_OBJECT_TYPE child, CONSOLIDATED_OBJECT_TYPE parent, String childAttrName, String parentAttrName, String orphanValue) {
		String key = getKey(child, parent);
		ObjectsRelationInfo value = new ObjectsRelationInfo(child, parent, childAttrName, parentAttrName, orphanValue);
		objectsRelationsMap.put(key, value);
	}
	
	/**
	 * Stores a null orphan value, as used for the volume-to-pool link and the two CS group links.
	 */
	private void addObjectsRelationInfo (CONSOLIDATED_OBJECT_TYPE child, CONSOLIDATED_OBJECT_TYPE parent, String childAttrName, String parentAttrName) {
		addObjectsRelationInfo (child, parent, childAttrName, parentAttrName, null);
	}
}
