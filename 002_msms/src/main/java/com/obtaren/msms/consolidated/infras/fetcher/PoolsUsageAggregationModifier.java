/*
 * Enriches a domain object with capacity totals drawn from its system's pools and compression
 * records, and with free-count fields. On each call it reads all pools and all compression
 * aggregation rows of the object's system. It keeps those whose domain_uid equals the domain's uid
 * and writes their sums as extra fields. A failed read is logged and that part is skipped. It then
 * writes five "free" fields, each as max minus used.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;

import org.apache.log4j.Logger;

public class PoolsUsageAggregationModifier implements IObjectModifier {
    private AbstractObjectFetcher.IDBAccess idbAccessor = null;

    public PoolsUsageAggregationModifier(AbstractObjectFetcher.IDBAccess idbAccessor) {
        super();
        this.idbAccessor = idbAccessor;
    }

    private static Logger log = Logger.getLogger(PoolsUsageAggregationModifier.class);

    @Override
    public void modifyObject(ConsolidatedObject object) {
        // The uid must end up non-null, because it is the receiver of equals below; a null would
        // throw NullPointerException.
        String domainUid = object.getFieldValue("id");
        /*
         * for a global domain the id field holds the global id of the domain, so the backup id,
         * which holds the unique id of the domain, is used instead
         */
        if (object.getType().equals(CommonTypes.CONSOLIDATED_OBJECT_TYPE.GLOBAL_DOMAIN)) {
            domainUid = object.getFieldValue("msms_backup_id_attr");
        }

        // Each call performs two reads for the whole system, so the cost repeats for every domain
        // modified.
        Collection<IDBObject> pools = getObjectsFromDB(object.getSystemId(), DbObjectTypeEnum.POOL);
        Collection<IDBObject> aggregatedData = getObjectsFromDB(object.getSystemId(), DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION);

        int usedByVolumes = 0;
        int usedBySnapshots = 0;
        Long compressionSaving = null;

        if (pools != null) {
            // calculate pool used by volumes sum
            for (IDBObject pool : pools) {
                if (domainUid.equals(pool.getFieldValue("domain_uid"))) {
                    String poolUsedByVol = pool.getFieldValue("used_by_volumes");
                    if (poolUsedByVol != null) {
                        usedByVolumes += Integer.parseInt(poolUsedByVol);
                    }

                    String poolUsedBySnapshot = pool.getFieldValue("used_by_snapshots");
                    if (poolUsedBySnapshot != null) {
                        usedBySnapshots += Integer.parseInt(poolUsedBySnapshot);
                    }
                }
            }
            // One field holds volumes plus snapshots: matching pools using 100 and 20 by volumes
            // and 5 by snapshots give "125". It is written as "0" when no pool matches and omitted
            // only when the pool read failed.
            object.setAdditionalFieldValue("used_by_volumes", Integer.toString(usedByVolumes + usedBySnapshots));
        }

        // The saving field is written only when aggregation rows exist; if rows exist but none
        // match this domain, it is "0".
        if (aggregatedData != null && !aggregatedData.isEmpty()) {
            // go over all aggregation records columns
            compressionSaving = (long) 0;
            for (IDBObject data : aggregatedData) {
                if (domainUid.equals(data.getFieldValue("domain_uid"))) {
                    String compressionSavingString = data.getFieldValue("saving_MiB");
                    if (compressionSavingString != null) {
                        // Values are parsed with Long.parseLong, so a non-numeric value throws
                        // NumberFormatException out of modifyObject.
                        compressionSaving += Long.parseLong(compressionSavingString);
                    }
                }
            }
            object.setAdditionalFieldValue("domain_aggregated_saving_MiB", Long.toString(compressionSaving));
        }

        getFreeValue(object, "cgs_free", object.getFieldValue("max_cgs"), object.getFieldValue("used_cgs"));
        getFreeValue(object, "volumes_free", object.getFieldValue("max_volumes"), object.getFieldValue("used_volumes"));
        getFreeValue(object, "pools_free", object.getFieldValue("max_pools"), object.getFieldValue("used_pools"));
        getFreeValue(object, "mirrors_free", object.getFieldValue("max_mirrors"), object.getFieldValue("used_mirrors"));
        getFreeValue(object, "dm_free", object.getFieldValue("max_dms"), object.getFieldValue("used_dms"));
    }

    /**
     * Example: max "10" and used "3" give "7". If either side is null the field is "0", and if
     * used exceeds max the negative difference is written as is.
     */
    private void getFreeValue(ConsolidatedObject object, String key, String max, String used) {
        String free = "0";
        if (max != null && used != null) {
            free = Integer.toString(Integer.parseInt(max) - Integer.parseInt(used));
        }
        object.setAdditionalFieldValue(key, free);
    }

    private Collection<IDBObject> getObjectsFromDB(String systemId, DbObjectTypeEnum objectType) {
        Collection<IDBObject> objects = null;

        try {
            objects = idbAccessor.getObjectsFromDB(systemId, objectType);
        } catch (Exception e) {
            log.error("Failed getting object " + objectType + " from  database.", e);
        }
        return objects;
    }
}
