/*
 * Declares one shared fetcher per consolidated object type as public static constants and indexes
 * them by type for lookup. A static block reflects over the public fields and keeps those whose
 * declared type is exactly SingleObjectFetcher, PersistentObjectFetcher or
 * CrossSystemPersistentObjectFetcher. It puts each one into a map keyed by the fetcher's own
 * consolidated type. getSingleObjectFetcher reads that map, except for the multi three-way
 * mirroring type, which gets a new ThreeWayMirroringsFetcher on every call. Registration relies on
 * declaration order: all constants must be initialized before the static block runs.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.views.mirroring.ThreeWayMirroringsFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SingleObjectFetchersCollection
{
	private static final Logger logger = Logger.getLogger(SingleObjectFetchersCollection.class);
    /**
     * Volume and snapshot rows both come from the VOLUME table. This fetcher keeps rows whose
     * master_id equals "0", while SNAPSHOT_FETCHER uses the opposite predicate on the same field
     * and value.
     */
    public final static SingleObjectFetcher VOLUME_FETCHER = new PartialSingletObjectFetcher(CONSOLIDATED_OBJECT_TYPE.VOLUME,  DbObjectTypeEnum.VOLUME, new ObjectFilterByField("master_id", new APredicate.EqualsPredicate("0")));
    public final static SingleObjectFetcher SNAPSHOT_FETCHER = new PartialSingletObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, DbObjectTypeEnum.VOLUME, new ObjectFilterByField("master_id", new APredicate.NotEqualsPredicate("0")));
    /**
     * Reads the same VOLUME table with no extra field filter, so it is not split by master_id.
     */
    public final static SingleObjectFetcher VOLUME_SNAPSHOT_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, DbObjectTypeEnum.VOLUME);
    public final static SingleObjectFetcher POOL_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.POOL, DbObjectTypeEnum.POOL);
    public final static SingleObjectFetcher HOST_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.HOST, DbObjectTypeEnum.HOST);
    public final static SingleObjectFetcher CLUSTER_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CLUSTER, DbObjectTypeEnum.CLUSTER);
    public final static SingleObjectFetcher CG_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, DbObjectTypeEnum.CONSISTENCY_GROUP);
    public final static SingleObjectFetcher SNAPSHOT_GROUP_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, DbObjectTypeEnum.SNAPSHOT_GROUP);
    public final static SingleObjectFetcher PORT_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.PORT, DbObjectTypeEnum.PORT);
    public final static SingleObjectFetcher FC_PORT_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.FC_PORT, DbObjectTypeEnum.FC_PORT);
    public final static SingleObjectFetcher MIRROR_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.MIRROR, DbObjectTypeEnum.REMOTE_MIRROR);
    public final static SingleObjectFetcher DM_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, DbObjectTypeEnum.DATA_MIGRATION);
    public final static SingleObjectFetcher PERF_CLASS_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, DbObjectTypeEnum.PERF_CLASS);
    public final static SingleObjectFetcher MAP_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.MAP, DbObjectTypeEnum.MAP);
    public final static SingleObjectFetcher USER_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.USER, DbObjectTypeEnum.USER);
    public final static SingleObjectFetcher USER_GROUP_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.USER_GROUP, DbObjectTypeEnum.USER_GROUP);
    public final static SingleObjectFetcher TARGET_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.TARGET, DbObjectTypeEnum.TARGET);
    public final static SingleObjectFetcher SCHEDULE_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SCHEDULE, DbObjectTypeEnum.SCHEDULE);
    public final static SingleObjectFetcher OLVM_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.OLVM, DbObjectTypeEnum.OLVM);

    public final static SingleObjectFetcher RULE_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.RULE, DbObjectTypeEnum.RULE);
    public final static SingleObjectFetcher INTERNAL_RULE_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.INTERNAL_RULE, DbObjectTypeEnum.INTERNAL_RULE);
    /**
     * These gateway, destination and PKI fetchers take their DB type from the consolidated type's
     * own getDBObjectType() rather than naming an enum constant directly.
     */
    public final static SingleObjectFetcher SMTP_GW_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SMTP_GW, CONSOLIDATED_OBJECT_TYPE.SMTP_GW.getDBObjectType());
    public final static SingleObjectFetcher SMS_GW_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SMS_GW, CONSOLIDATED_OBJECT_TYPE.SMS_GW.getDBObjectType());
    public final static SingleObjectFetcher DESTINATION_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.DESTINATION, CONSOLIDATED_OBJECT_TYPE.DESTINATION.getDBObjectType());
    public final static SingleObjectFetcher DESTINATION_GROUP_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.DESTINATION_GROUP, CONSOLIDATED_OBJECT_TYPE.DESTINATION_GROUP.getDBObjectType());
	public final static SingleObjectFetcher PKI_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.PKI, CONSOLIDATED_OBJECT_TYPE.PKI.getDBObjectType());
	public final static SingleObjectFetcher CONNECTION_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CONNECTION, DbObjectTypeEnum.CONNECTION);
	public final static SingleObjectFetcher TARGET_PORT_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.TARGET_PORT, DbObjectTypeEnum.TARGET_PORT);
	public final static SingleObjectFetcher IPINTERFACE_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, DbObjectTypeEnum.IPINTERFACE);
	public final static SingleObjectFetcher MODULE_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, DbObjectTypeEnum.MODULE);
	public final static SingleObjectFetcher DISK_FETCHER  = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, DbObjectTypeEnum.DISK);
	public final static SingleObjectFetcher HARDWARE_PORT_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, DbObjectTypeEnum.ETHERNET_PORT);
	public final static SingleObjectFetcher HARDWARE_SSD_FETCHER = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, DbObjectTypeEnum.SSD);
	public final static SingleObjectFetcher DOMAIN_FETCHER  = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.DOMAIN, DbObjectTypeEnum.DOMAIN);
	public final static SingleObjectFetcher GLOBAL_DOMAIN_FETCHER  = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.GLOBAL_DOMAIN, DbObjectTypeEnum.GLOBAL_DOMAIN);
	/**
	 * Registered under X_3WAY_MIRRORING; the MULTI variant has no field and is handled in
	 * getSingleObjectFetcher.
	 */
	public final static SingleObjectFetcher THREE_WAY = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING,DbObjectTypeEnum.THREE_WAY_MIRROR);

	/**
	 * Declared as CrossSystemPersistentObjectFetcher, so the static block registers these without
	 * the system-column check that applies to PersistentObjectFetcher fields.
	 */
	public final static CrossSystemPersistentObjectFetcher CSCG = new CrossSystemPersistentObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, PersistentDbObjectTypeEnum.CS_CONS_GROUP);
	public final static CrossSystemPersistentObjectFetcher CSSG = new CrossSystemPersistentObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, PersistentDbObjectTypeEnum.CS_SNAP_GROUP);
	public final static CrossSystemPersistentObjectFetcher LICENSE = new CrossSystemPersistentObjectFetcher(CONSOLIDATED_OBJECT_TYPE.LICENSE, PersistentDbObjectTypeEnum.LICENSES);

	/**
	 * Registered only if the persistent table for their type reports a system column. Otherwise an
	 * error is logged and lookups for that type return null.
	 */
	public final static PersistentObjectFetcher CSCG_CG = new PersistentObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP_CG, PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
	public final static PersistentObjectFetcher CSSG_SG = new PersistentObjectFetcher(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP_SG, PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);

	public final static SingleObjectFetcher VOL_TRANSFORM = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.VOL_TRANSFORM, DbObjectTypeEnum.VOLUME_TRANSFORM);

    /**
     * Filled once by the static block and only read afterwards. Keys come from each fetcher's
     * getType(), so two fields with the same type would leave just one entry, and getFields()
     * gives no defined order that says which one.
     */
    private static Map<CONSOLIDATED_OBJECT_TYPE, AbstractObjectFetcher> fetchers = new HashMap<>();
	
    /**
     * Runs after every field above is initialized, because static initializers execute in text
     * order. A fetcher field declared below this block would still be null here. The cast would
     * pass, the getType() call would throw, and the catch would log it and move on to the next
     * field.
     */
    static
    {
        // getFields() returns only public fields, so a private fetcher constant would never be
        // registered; the private logger and map are skipped for the same reason.
        Field[] declaredFields = SingleObjectFetchersCollection.class.getFields();
        for (Field field : declaredFields)
        {
			try
			{
				// Matches the declared field type, not the runtime class. VOLUME_FETCHER and
				// SNAPSHOT_FETCHER are declared as SingleObjectFetcher but built as
				// PartialSingletObjectFetcher, so they still land in this branch.
				if (field.getType() == SingleObjectFetcher.class)
				{
				    // Static fields are read with a null receiver.
				    Object object = field.get(null);
					SingleObjectFetcher singleObjectFetcher = (SingleObjectFetcher) object;
					fetchers.put(singleObjectFetcher.getType(), singleObjectFetcher);
				}
				else if (field.getType() == PersistentObjectFetcher.class)
				{
				    Object object = field.get(null);
					PersistentObjectFetcher persistentObjectFetcher = (PersistentObjectFetcher) object;
					// Goes from consolidated type to persistent DB type to table, so it can test
					// whether that table has a system column.
					PersistentDbObjectTypeEnum dbObjectTypeEnum = persistentObjectFetcher.getType().getPersistentDBObjectType();
					APersistentDBTable dbTable = dbObjectTypeEnum.getTable();
					if(dbTable.getSystemColumn() != null){
						fetchers.put(persistentObjectFetcher.getType(), persistentObjectFetcher);
					}else{
						logger.error("Non-cross system persistent object " + dbObjectTypeEnum + " should contain system column");
					}
				}else if(field.getType()==CrossSystemPersistentObjectFetcher.class){
					Object object = field.get(null);
					CrossSystemPersistentObjectFetcher persistentObjectFetcher = (CrossSystemPersistentObjectFetcher) object;
					fetchers.put(persistentObjectFetcher.getType(), persistentObjectFetcher);
				}	
			}
			catch (Exception e)
			{
				// A failure on one field is logged and skipped, so the remaining fetchers still
				// register.
				logger.error("failed to add fetcher to map.", e);
			}
        }
    }

	/**
	 * Returns the shared fetcher for the type, or null when none was registered, either because no
	 * field declares it or because the system-column check rejected it. For X_3WAY_MIRRORING_MULTI
	 * it builds a new ThreeWayMirroringsFetcher on every call, so no instance is shared between
	 * calls.
	 */
	public static AbstractObjectFetcher getSingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE consolidatedObjectType)
	{
		if(consolidatedObjectType == CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING_MULTI){
			return new ThreeWayMirroringsFetcher();
		}
		return fetchers.get(consolidatedObjectType);
	}
}
