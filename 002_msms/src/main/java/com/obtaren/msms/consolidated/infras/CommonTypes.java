/*
 * Holds the enum catalogs shared by consolidated queries: request kinds, field value kinds,
 * predicate kinds and consolidated object types. Each object type may be tied to a
 * DbObjectTypeEnum or a PersistentDbObjectTypeEnum and carries a multi-system flag. The two static
 * finders map a database type back to its consolidated type by scanning the constants in
 * declaration order.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

public class CommonTypes {
	public static enum CONSOLIDATED_REQUEST_TYPE {
	    STORAGE_POOLS, DOMAINS, VOLUME_BY_POOLS, VOLUME_AND_SNAPSHOTS, CONSISTENCY_GROUPS, VOLUME_BY_HOSTS, HOSTS_AND_CLUSTERS, 
	    QOS_PERFORMANCE_CLASS, HOSTS_CONNECTIVITY, MIRRORING, MIGRATION, OLVM, ISCSI_CONNECTIVITY,
	    USERS, PUSH_NOTIFICATION_PREFERENCE, CROSS_SYSTEM_CGS, MULTI_SYSTEM_SINGLE_OBJECT_TYPE, 
	    SINGLE_OBJECT_TYPE, SINGLE_OBJECT_MAPPED_VOLUMES, XMIRRORING, SINGLE_OBJECT_THREE_WAY, CROSS_SYSTEM_CGS_REST, HARDWARE
	    };
	    
	/**
	 * Several constants share one database type, so the mapping is not one-to-one. Constants
	 * declared with no arguments carry no database type of either kind and a false flag.
	 */
	public static enum CONSOLIDATED_OBJECT_TYPE {
		POOL(DbObjectTypeEnum.POOL),
		VOLUME(DbObjectTypeEnum.VOLUME),
		/**
		 * SNAPSHOT and VOLUME_SNAPSHOTS reuse VOLUME. findTypeByDbObjectType answers
		 * VOLUME_SNAPSHOTS for VOLUME without scanning, so it never returns VOLUME or SNAPSHOT.
		 */
		SNAPSHOT(DbObjectTypeEnum.VOLUME),
		OLVM(DbObjectTypeEnum.OLVM),
		HOST(DbObjectTypeEnum.HOST),
		CLUSTER(DbObjectTypeEnum.CLUSTER),
		CONSISTENCY_GROUP(DbObjectTypeEnum.CONSISTENCY_GROUP),		
		SNAPSHOT_GROUP(DbObjectTypeEnum.SNAPSHOT_GROUP),
		PORT(DbObjectTypeEnum.PORT),
		FC_PORT(DbObjectTypeEnum.FC_PORT),
		IPINTERFACE(DbObjectTypeEnum.IPINTERFACE),
		VOLUME_SNAPSHOTS(DbObjectTypeEnum.VOLUME),
		/**
		 * Reverse lookup of REMOTE_MIRROR returns MIRROR, the first of the four constants that use
		 * it.
		 */
		MIRROR(DbObjectTypeEnum.REMOTE_MIRROR, true),
		DATA_MIGRATION(DbObjectTypeEnum.DATA_MIGRATION),
		PERF_CLASS(DbObjectTypeEnum.PERF_CLASS),
		MAP(DbObjectTypeEnum.MAP),
		USER(DbObjectTypeEnum.USER),
		USER_GROUP(DbObjectTypeEnum.USER_GROUP),
		TARGET(DbObjectTypeEnum.TARGET),
		SCHEDULE(DbObjectTypeEnum.SCHEDULE),
		RULE(DbObjectTypeEnum.RULE),
		INTERNAL_RULE(DbObjectTypeEnum.INTERNAL_RULE),
		SMTP_GW(DbObjectTypeEnum.SMTPGW),
		SMS_GW(DbObjectTypeEnum.SMSGW),
		DESTINATION(DbObjectTypeEnum.DEST),
		DESTINATION_GROUP(DbObjectTypeEnum.DESTINATION_GROUP),
		PKI(DbObjectTypeEnum.PKI),
		CONNECTION(DbObjectTypeEnum.CONNECTION),
		TARGET_PORT(DbObjectTypeEnum.TARGET_PORT),
		HOST_CONNECTIVITY(DbObjectTypeEnum.HOST_CONNECTIVITY),
		MIRRORED_VOLUME_SNAPSHOT(DbObjectTypeEnum.REMOTE_MIRROR),
		MIRRORED_CG(DbObjectTypeEnum.REMOTE_MIRROR, true),
		KEY_SERVER(DbObjectTypeEnum.KEY_SERVER),
		PUSH_NOTIFICAITON_PREFERENCE(DbObjectTypeEnum.PUSH_NOTIFICATION_PREFERENCE),
		
		/**
		 * These use the persistent constructor, so their DbObjectTypeEnum is null and only
		 * findTypeByPersistentType can find them.
		 */
		CS_CONS_GROUP(PersistentDbObjectTypeEnum.CS_CONS_GROUP, true),
		CS_SNAP_GROUP(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, true),
		CS_CONS_GROUP_CG(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, false),
		CS_SNAP_GROUP_SG(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG, false),

		LICENSE_USAGE_HISTORY(PersistentDbObjectTypeEnum.LICENSE_USAGE_HISTORY, false),
		LICENSE(PersistentDbObjectTypeEnum.LICENSES, true),
		SYSTEM_HAVING_VOLUMES_WITHOUT_CG,
		SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER,
		SYSTEM_HAVING_HOSTS_WITHOUT_PERF_CLASS,
		SYSTEM_HAVING_USER_WITHOUT_GROUP,
		DUMMY_CG_VOLUMES_SET,
		DUMMY_SYSTEM_VOLUMES_SET,
		DUMMY_PERF_CLASS_HOSTS_SET,
		DUMMY_PERF_CLASS_POOLS_SET,
		DUMMY_PERF_CLASS_DOMAINS_SET,
		HAS_MORE_CHILDREN,
		DOMAIN(DbObjectTypeEnum.DOMAIN),
		GLOBAL_DOMAIN(DbObjectTypeEnum.GLOBAL_DOMAIN),
		/**
		 * The cast picks the DbObjectTypeEnum constructor, since a bare null would match both
		 * two-argument constructors. Both mappings stay null while the flag is true.
		 */
		SYSTEM_HAVING_CG_WITHOUT_CSCG((DbObjectTypeEnum)null, true),
		DUMMY_CSCG_CGS_SET((DbObjectTypeEnum)null, true),
		DUMMY_SYSTEM_CGS_SET((DbObjectTypeEnum)null, true),
		XMIRRORS(DbObjectTypeEnum.XMIRROR),
		X_MIRRORED_VOLUME_SNAPSHOT(DbObjectTypeEnum.REMOTE_MIRROR),
		/**
		 * THREE_WAY_MIRROR is shared with X_3WAY_MIRRORING_MULTI, and reverse lookup returns this
		 * constant.
		 */
		X_3WAY_MIRRORING(DbObjectTypeEnum.THREE_WAY_MIRROR,true),
		GROUP_POOL(DbObjectTypeEnum.GROUP_POOL),
		MIRRORED_VOLUMES_ORPHAN_HOLDER((DbObjectTypeEnum)null, true),
		X_3WAY_MIRRORING_MULTI(DbObjectTypeEnum.THREE_WAY_MIRROR, true),
		MIRRORED_CG_3_WAY_MIRRORING,

		VOL_TRANSFORM(DbObjectTypeEnum.VOLUME_TRANSFORM),
		VOL_COMPRESSTIMATE(DbObjectTypeEnum.VOL_COMPRESSTIMATE),
		POOL_COMPRESS_AGGREGATION(DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION),

		HARDWARE_MODULE(DbObjectTypeEnum.MODULE),
		DUMMY_HARDWARE_DISKS_SET,
		DUMMY_HARDWARE_PORTS_SET,
		DUMMY_HARDWARE_SSDS_SET,
		HARDWARE_DISK(DbObjectTypeEnum.DISK),
		HARDWARE_PORT(DbObjectTypeEnum.ETHERNET_PORT),
		HARDWARE_SSD(DbObjectTypeEnum.SSD)
	;
		/**
		 * These defaults hold for the no-argument constructor; each other constructor sets at most
		 * one of the two type fields.
		 */
		private DbObjectTypeEnum dbObjectType = null;
		private boolean isMultiSystemsObject = false;
		private PersistentDbObjectTypeEnum persistentDbObjectType = null;
		
	    CONSOLIDATED_OBJECT_TYPE(){
	    }
	    CONSOLIDATED_OBJECT_TYPE(DbObjectTypeEnum dbObjectType){
	        this.dbObjectType = dbObjectType;
	        this.persistentDbObjectType = null;
	    }
	    /**
	     * Leaves persistentDbObjectType at its null default.
	     */
	    CONSOLIDATED_OBJECT_TYPE(DbObjectTypeEnum dbObjectType, boolean isMultiSystemsObject){
	        this.dbObjectType = dbObjectType;
	        this.isMultiSystemsObject = isMultiSystemsObject;
	    }
	    CONSOLIDATED_OBJECT_TYPE(PersistentDbObjectTypeEnum persistentDbObjectType, boolean isMultiSystemsObject){
	    	this.dbObjectType = null;
	        this.persistentDbObjectType = persistentDbObjectType;
	        this.isMultiSystemsObject = isMultiSystemsObject;
	    }
	    
	    /**
	     * Null for persistent-only and argument-less constants.
	     */
	    public DbObjectTypeEnum getDBObjectType(){
	    	return this.dbObjectType;
	    }
	    public PersistentDbObjectTypeEnum getPersistentDBObjectType(){
	    	return this.persistentDbObjectType;
	    }
	    
	    public boolean isMultiSystemsObject() {
	    	return this.isMultiSystemsObject;
		}
	    
	    /**
	     * Returns null for a null argument or for a type no constant uses. For VOLUME it answers
	     * VOLUME_SNAPSHOTS directly; otherwise the first match in declaration order wins.
	     */
	    public static CONSOLIDATED_OBJECT_TYPE findTypeByDbObjectType(DbObjectTypeEnum dbObjType){
	    	CONSOLIDATED_OBJECT_TYPE res = null;
	    	if (dbObjType == null){
	    		return res;
	    	}else if(DbObjectTypeEnum.VOLUME.equals(dbObjType)) {
	    		return CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS;
	    	}
	    
	    	CONSOLIDATED_OBJECT_TYPE[] values = CONSOLIDATED_OBJECT_TYPE.values();
	    	for (CONSOLIDATED_OBJECT_TYPE type : values) {
				if (dbObjType.equals(type.getDBObjectType())){
					res = type;
					break;
				}
			}	    	
	    	return res;
	    }
	    /**
	     * Each persistent type used here belongs to a single constant, so the first match is the
	     * only one. A null or unused type gives null.
	     */
	    public static CONSOLIDATED_OBJECT_TYPE findTypeByPersistentType(PersistentDbObjectTypeEnum objType){
	    	CONSOLIDATED_OBJECT_TYPE res = null;
	    	if (objType == null){
	    		return res;
	    	}
	    
	    	CONSOLIDATED_OBJECT_TYPE[] values = CONSOLIDATED_OBJECT_TYPE.values();
	    	for (CONSOLIDATED_OBJECT_TYPE type : values) {
				if (objType.equals(type.getPersistentDBObjectType())){
					res = type;
					break;
				}
			}	    	
	    	return res;
	    }
	}
	
	
	public static enum FIELD_TYPE {
	    STRING, INSENSITIVE_STRING, LONG, INTEGER,FLOAT,DOUBLE, TRANSFORM_RANK, BOOLEAN
	}
	public static enum PREDICATE_TYPE {
	    INSENSITIVE_CONTAINS_STRING,
	    EQUALS_AS_STRING,
	    NOT_EQUALS_AS_STRING, 
	    INSENSITIVE_EQUALS_AS_STRING, 
	    INSENSITIVE_NOT_EQUALS_AS_STRING, 
	    INSENSITIVE_STARTS_WITH_STRING,
	    CSV_INSENSITIVE_CONTAINS_AS_STRING, 
	    TRUE, FALSE
	}
	public static enum SET_PREDICATE_TYPE {
	    CONTAINS, NOT_CONTAINS
	}
}
