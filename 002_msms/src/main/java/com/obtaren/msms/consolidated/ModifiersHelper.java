/*
 * Builds the modifier chains that add fields to consolidated volumes, snapshots, consistency
 * groups, migrations, mirrors, ports and group pools, using rows the supplied IDBAccess reads for
 * one system id. Each create method takes that system id and accessor and returns either one
 * modifier or a MultiObjectModifier filled in a fixed order. Callers reach the helper through the
 * single eagerly built instance. The nested TransformFieldsModifier adds transform fields to a
 * volume and then derives a numeric transform_rank from its transform or compression state. The
 * group pool chain ends with a computed saving_sort key built from aggregated saving and potential
 * figures.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.FieldConstants;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.AddAggrigatedFieldsModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AddFieldsByIDModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AddFieldsModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AddVolumeFieldsModifier;
import com.obtaren.msms.consolidated.infras.fetcher.CompresstimateAggregationModifier;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;
import com.obtaren.msms.consolidated.infras.fetcher.GroupPoolModifier;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ModifiersHelper
{
    /**
     * Scales a MiB count to decimal gigabytes, since a MiB is 1,048,576 bytes and a GB here is
     * 10^9 bytes; for example 1000 MiB becomes 1.048576.
     */
    public static final double MIB_TO_GB = 0.001048576;
    private static Logger log = Logger.getLogger(ModifiersHelper.class);

    /**
     * Created once when the class loads and returned by every instance() call; the helper has no
     * instance fields, so every caller shares it without per-call state.
     */
    private static ModifiersHelper instance = new ModifiersHelper();

    /**
     * These field name lists are static and reach the modifiers through Arrays.asList, which is
     * backed by the array, so changing an element affects every chain built afterwards.
     */
    private static String[] dataMigrationFieldsToAdd = {"remote_volume_lun"};
    private static String[] remoteMirrorFieldsToAdd = {"local_is_master", "current_role"};
    private static String[] domainFieldsToAdd = {"name"};
    private static String[] remoteMirrorVolumeIds = {"local_peer_id", "local_volume_id"};
    private static String[] poolFieldsToAddToCG = {"hard_size", "soft_size", "empty_space_hard", "used_by_volumes"};

    private static String[] volumesFieldsAddedToMigration = {"pool_name", "creator", "serial", "capacity", "used_capacity", "used_capacity_MiB",
            "size"};
    private static String[] volumesFieldsAddedToMirroring = {"name", "pool_name", "cg_id", "cg_name", "serial", "capacity", "used_capacity",
            "used_capacity_MiB", "size", "snapshot_time", "snapshot_time_on_master"};
    private static String[] cgsFieldsAddedToMirroring = {"name", "pool_id", "pool"};
    private static String[] volumesFieldsAddedToOLVM = {"pool_name", "creator", "serial", "capacity", "used_capacity", "used_capacity_MiB",
            "size"};

    private static String[] connectionFieldsToAddToPort = {"local_fc_port", "local_iscsi_port", "module"};

    public static ModifiersHelper instance()
    {
        return instance;
    }

    /**
     * The compresstimate modifier is added before the two transform modifiers, whose ranking reads
     * compresstimate_ratio; the transform fields are added twice, once matched through the target
     * attributes and once through the source attributes.
     */
    public IObjectModifier createVolumesOrSnapshotModifier(String systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE objType, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier dataMirgationModifier =
                new AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, "local_volume_id", "id", Arrays.asList(dataMigrationFieldsToAdd),
                        "", systemId, dbAccesor);
        res.addModifier(dataMirgationModifier);


        IObjectModifier remoteMirrorModifier =
                new AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRROR, FieldConstants.REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY, "id",
                        Arrays.asList(remoteMirrorFieldsToAdd), "", systemId, dbAccesor);
        res.addModifier(remoteMirrorModifier);


        res.addModifier(new AddVolumeFieldsModifier(systemId, dbAccesor));


        // Compresstimate fields are added under the "compresstimate_" prefix, which is the name
        // the transform ranking looks up.
        res.addModifier(new AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOL_COMPRESSTIMATE, FieldConstants.COMPRESSTIMATE_VOL_UID, "id", Arrays.asList(FieldConstants.COMPRESSTIMATE_FIELDS),
                "compresstimate_", systemId, dbAccesor));

        IObjectModifier transformStatusModifier =
                new TransformFieldsModifier(FieldConstants.TRANSFORM_TARGET, systemId, dbAccesor);
        res.addModifier(transformStatusModifier);

        // The second instance matches through the source attributes and, like the first, computes
        // and writes transform_rank on its own.
        transformStatusModifier =
                new TransformFieldsModifier(FieldConstants.TRANSFORM_SOURCE, systemId, dbAccesor);
        res.addModifier(transformStatusModifier);

        return res;
    }

    /**
     * Adds VOL_TRANSFORM fields under the "transform_" prefix and then ranks the volume; it keeps
     * its own accessor and system id because its helpers query the volume transform list, single
     * volumes and the system state directly.
     */
    private class TransformFieldsModifier extends AddFieldsModifier
    {
        private AbstractObjectFetcher.IDBAccess dbAccesor;
        private String systemId;

        public TransformFieldsModifier(String[] joinField, String systemId, AbstractObjectFetcher.IDBAccess dbAccesor)
        {
            super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOL_TRANSFORM, joinField, "id", Arrays.asList(FieldConstants.TRANSFORM_FIELDS), "transform_", systemId, dbAccesor);
            this.dbAccesor = dbAccesor;
            this.systemId = systemId;
        }

        // Computes a numeric rank of the volume's transform / compression state into "transform_rank"
        @Override
        public void modifyObject(ConsolidatedObject object)
        {
            // The base step runs before any field is read, since the ranking below reads the
            // transform_ prefixed values.
            super.modifyObject(object);
            // Starting value 12 stays when there is no transform status and the compressed flag is
            // missing or neither "yes" nor "no"; the branches give failed 1, running 2 plus
            // progress/100, suspended 4, pending 5 plus position/queue, compressed 7 plus
            // ratio/100, uncompressed with an estimate 9 plus estimate/100, and otherwise 11 or 12
            // by the system compression setting.
            double transformRank = 12.0;
            String transformStatus = object.getFieldValue("transform_status");

            if (transformStatus != null)
            {
                if ("failed".equalsIgnoreCase(transformStatus))
                {
                    transformRank = 1.0;
                }
                else if ("running".equalsIgnoreCase(transformStatus))
                {
                    String transformProgress = object.getFieldValue("transform_progress");
                    // Example: progress 40 gives 2.4, or 2.401 when the volume name contains '#'.
                    transformRank = 2.0 + ((double)Integer.parseInt(transformProgress) / 100) + getDiffForTemporaryVolumeIfNeeded(object);
                    // A failure while loading the source ratio is only logged, and the rank
                    // computed above is still written.
                    try
                    {
                        updateObjectFromTransform(object);
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
                else if ("suspended".equalsIgnoreCase(transformStatus))
                {
                    transformRank = 4.0;
                }
                else if ("pending".equalsIgnoreCase(transformStatus))
                {
                    String transformPosition = object.getFieldValue("transform_position");
                    int queueSize = -1;
                    try
                    {
                        // The queue length counts every volume transform row of the system,
                        // whatever its status, and is also stored as transform_queue_length.
                        queueSize = dbAccesor.getObjectsFromDB(systemId, DbObjectTypeEnum.VOLUME_TRANSFORM).size();
                        object.setAdditionalFieldValue("transform_queue_length", Integer.toString(queueSize));
                        addPendingReason(object);
                        updateObjectFromTransform(object);
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    // Example: position 3 in a queue of 6 gives 5.5, and 5.501 for a name
                    // containing '#'.
                    transformRank = 5.0 + (Double.parseDouble(transformPosition) / queueSize)  + getDiffForTemporaryVolumeIfNeeded(object);
                }
            }
            else
            {
                String isCompressed = object.getFieldValue("compressed");
                String compressionRatio = object.getFieldValue("ratio");

                if (isCompressed != null)
                {
                    // Example: compressed "yes" with ratio 45 gives 7.45; a "yes" with a missing
                    // or empty ratio keeps 12.
                    if ("yes".equalsIgnoreCase(isCompressed) && compressionRatio != null && !compressionRatio.isEmpty())
                    {
                        transformRank = 7.0 + ((double)Integer.parseInt(compressionRatio) / 100);
                    }
                    else if ("no".equalsIgnoreCase(isCompressed))
                    {
                        String potential = object.getFieldValue("compresstimate_ratio");
                        // Example: an estimate of 30 gives 9.3; a missing or non-integer estimate
                        // falls back to whether compression is enabled for the system.
                        if (Util.isValidInteger(potential))
                        {
                            transformRank  = 9.0 + ((double)Integer.parseInt(potential) / 100);
                        }
                        else
                        {
                            SystemState state = dbAccesor.getSystemBySystemID(systemId);
                            if (state.isCompressEnabled())
                            {
                                transformRank = 11.0;
                            }
                            else
                            {
                                transformRank = 12.0;
                            }
                        }
                    }
                }
            }

            // The rank is stored as its Double.toString text, so 5.5 is kept as "5.5".
            object.setAdditionalFieldValue("transform_rank", Double.toString(transformRank));
        }

        /**
         * The 0.001 offset gives a temporary volume a rank distinct from another volume at the
         * same progress or position.
         */
        private double getDiffForTemporaryVolumeIfNeeded(ConsolidatedObject object)
        {
            return isCompressionTemporaryVolume(object) ? 0.001 : 0.0;
        }

        /**
         * Sets transform_pending_reason from the first transform in the list that is suspended or
         * running: the word "suspended" for a suspended one, the transform's mode for a running
         * one. Rows with other statuses are skipped, and if none qualifies the field stays unset,
         * so the result depends on the order of the collection the accessor returns.
         */
        private void addPendingReason(ConsolidatedObject object) throws Exception
        {
            Collection<IDBObject> volumeTransformList = dbAccesor.getObjectsFromDB(systemId, DbObjectTypeEnum.VOLUME_TRANSFORM);

            for (IDBObject volumeTransform : volumeTransformList)
            {
                String status = volumeTransform.getFieldValue("status");
                if ("suspended".equalsIgnoreCase(status))
                {
                    object.setAdditionalFieldValue("transform_pending_reason", status);
                    break;
                }
                else if ("running".equalsIgnoreCase(status))
                {
                    object.setAdditionalFieldValue("transform_pending_reason", volumeTransform.getFieldValue("mode"));
                    break;
                }
            }
        }

        /**
         * For each transform whose target_volume_id equals this object's id, loads the source
         * volume and copies its ratio into transform_original_ratio; if several match, the last
         * one visited wins, and if none match nothing is set.
         */
        private void updateObjectFromTransform(ConsolidatedObject object) throws Exception
        {
            Collection<IDBObject> volumeTransformList = dbAccesor.getObjectsFromDB(systemId, DbObjectTypeEnum.VOLUME_TRANSFORM);

            for (IDBObject volumeTransform : volumeTransformList)
            {
                if (object.getObjectId().equals(volumeTransform.getFieldValue("target_volume_id")))
                {
                    IDBObject srcObj = dbAccesor.getObjectFromDB(systemId, DbObjectTypeEnum.VOLUME, volumeTransform.getFieldValue("source_volume_id"));
                    String compressionRatio = srcObj.getFieldValue("ratio");

                    object.setAdditionalFieldValue("transform_original_ratio", compressionRatio);
                }
            }
        }

        /**
         * A volume counts as temporary when its name contains '#'.
         */
        private boolean isCompressionTemporaryVolume(ConsolidatedObject object)
        {
            if (object.getFieldValue("name").contains("#"))
            {
                return true;
            }
            return false;
        }

    }

    /**
     * Consistency groups get pool capacity and usage fields, matched through the group's pool_id,
     * with no name prefix.
     */
    public IObjectModifier createConsistencyGroupsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier additionalFieldsModifier =
                new AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, "pool_id", Arrays.asList(poolFieldsToAddToCG), "", systemId, dbAccesor);

        res.addModifier(additionalFieldsModifier);
        return res;
    }

    /**
     * Migration rows get volume fields under the "VOLUME." prefix, matched through
     * local_volume_id.
     */
    public IObjectModifier createDataMigrationModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();
        IObjectModifier additionalFieldsModifier =
                new AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, "local_volume_id",
                        Arrays.asList(ModifiersHelper.volumesFieldsAddedToMigration), "VOLUME.", systemId, dbAccesor);
        res.addModifier(additionalFieldsModifier);
        return res;
    }

    /**
     * Same volume fields and "VOLUME." prefix as the migration chain, but matched through
     * related_vol_uid.
     */
    public IObjectModifier createOLVMModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier additionalFieldsModifier =
                new AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, "related_vol_uid", Arrays.asList(volumesFieldsAddedToOLVM),
                        "VOLUME.", systemId, dbAccesor);
        res.addModifier(additionalFieldsModifier);
        return res;
    }

    /**
     * Mirror rows get volume fields, including snapshot times, matched through the mirrored object
     * id attributes, with no prefix.
     */
    public IObjectModifier createMirroringByVolumesModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier additionalFieldsModifier =
                new AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, FieldConstants.REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY,
                        Arrays.asList(ModifiersHelper.volumesFieldsAddedToMirroring), "", systemId, dbAccesor);
        res.addModifier(additionalFieldsModifier);
        return res;
    }


    /**
     * Like the volume mirroring chain, but the same id attributes are matched against consistency
     * groups for their name and pool.
     */
    public IObjectModifier createMirroringByCGsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier additionalFieldsModifier =
                new AddFieldsByIDModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, FieldConstants.REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY,
                        Arrays.asList(ModifiersHelper.cgsFieldsAddedToMirroring), "", systemId, dbAccesor);
        res.addModifier(additionalFieldsModifier);
        return res;
    }

    /**
     * Returns a single modifier rather than a chain; host connectivity fields are matched from
     * host_port to port_name, and "," is passed as the separator for aggregated values.
     */
    public IObjectModifier createPortsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        IObjectModifier modifier =
                new AddAggrigatedFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST_CONNECTIVITY, "host_port", "port_name",
                        Arrays.asList(ModifiersHelper.connectionFieldsToAddToPort), "", ",", systemId, dbAccesor);
        return modifier;
    }

    /**
     * Chain order is group pool, pool compresstimate aggregation, the pool compression aggregation
     * (built early but added third) and last the saving_sort computation, which reads the
     * aggregated_ and compresstimate_ fields.
     */
    public IObjectModifier createGroupPoolsModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccesor) throws Exception
    {
        MultiObjectModifier res = new MultiObjectModifier();

        IObjectModifier modifier = new GroupPoolModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.GROUP_POOL, systemId, dbAccesor);
        res.addModifier(modifier);

        IObjectModifier poolCompressionAggregation =
                new AddFieldsModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL_COMPRESS_AGGREGATION, "msms_backup_id_attr", "id", Arrays.asList(FieldConstants.POOL_COMPRESSION_FIELDS),
                        "aggregated_", systemId, dbAccesor);

        res.addModifier(new CompresstimateAggregationModifier(dbAccesor, "pool"));

        IObjectModifier poolCompressionSort = new ComputedSortAttModifier(new ComputedSortAttModifier.IComputedSortAtt()
        {

            @Override
            public String computeValue(ConsolidatedObject object)
            {
                // Missing values count as 0; only the two MiB fields are scaled by MIB_TO_GB,
                // while saving and snapshot values are added as stored.
                String savingRaw = object.getFieldValue("aggregated_saving");
                String volumesRaw = object.getFieldValue("aggregated_used_capacity_MiB");
                String snapshotsRaw = object.getFieldValue("used_by_snapshots");

                double saving = 0.0;
                double volumes = 0.0;
                double snapshots = 0.0;
                double total = 0.0;

                if (savingRaw != null)
                {
                    saving = Double.parseDouble(savingRaw);
                }

                if (volumesRaw != null)
                {
                    volumes = Double.parseDouble(volumesRaw) * MIB_TO_GB;
                }

                if (snapshotsRaw != null)
                {
                    snapshots = Double.parseDouble(snapshotsRaw);
                }

                total = saving + volumes + snapshots;

                // A pool whose total is 0 gets ratio 0 rather than a division by zero.
                double savingRatio = total == 0.0 ? 0.0 : (saving / total);
                int savingRatioInt = (int)Math.floor(savingRatio * 100);

                double potential = 0.0;
                String potentialMib = object.getFieldValue("compresstimate_saving_MiB");
                if (potentialMib != null)
                {
                    potential = Double.parseDouble(potentialMib) * MIB_TO_GB;
                }

                // Example: saving 25, snapshots 75 and no volumes give total 100 and saving
                // percent 25; a potential scaling to 10 gives (10 + 25) / 100, so 35.
                int potentialRatioInt = total == 0.0 ? 0 : (int)Math.floor(((potential + saving) / total) * 100);

                String savingRatioRaw = ratioToString(savingRatioInt);
                String potentialRatioRaw = ratioToString(potentialRatioInt);

                // The key puts the saving percent before the dot and the combined potential
                // percent after it, as in "25.35".
                String savingSort = savingRatioRaw + "." + potentialRatioRaw;
                // saving_ratio keeps the unfloored fraction, 0.25 in the example, beside the key.
                object.setAdditionalFieldValue("saving_ratio", Double.toString(savingRatio));

                return savingSort;
            }

            private String ratioToString(int ratio)
            {
                // Pads single digits so 5 becomes "05"; values of 100 or more stay three digits.
                return ratio < 10 ? "0" + Integer.toString(ratio) : Integer.toString(ratio);
            }
        }, "saving_sort");

        res.addModifier(poolCompressionAggregation);
        res.addModifier(poolCompressionSort);
        return res;
    }
}
