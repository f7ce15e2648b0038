/*
 * Lists volumes of one machine, or of all, as VolumeResource items. Each constructor installs the
 * same consolidated VOLUME request, which also aggregates several VOL_TRANSFORM fields onto every
 * volume. Optional name or pool filters narrow the list. A pool filter also registers an existence
 * check for that pool, which the base list exposes through getResourcesValidator. Each result row
 * is wrapped by addItem, serialized with VolumeResource's configuration, and sorted by volume
 * name.
 */
package com.obtaren.msms.rest.base.resources.volumes;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.AddAggrigatedFieldsModifierDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Arrays;
import java.util.List;

public class VolumesListResource extends AbstractResourceList<VolumeResource>
{
    private static final String POOL_PARAM                  = "pool";

    private static final String DB_VOLUME_NAME_PROPERTY     = "name";
    private static final String DB_VOLUME_POOL_PROPERTY     = "pool_name";
    private static final String DB_POOL_NAME_PROPERTY       = "name";

    /**
     * Set only when a pool query parameter is given. It stays null otherwise, and
     * getResourcesValidator then reports no validators.
     */
    private ResourceExistenceValidators existanceValidator = null;

    public VolumesListResource(IUserAuthData authData)
    {
        super (authData);
        setRequest(buildVolumeRequest());
    }

    public VolumesListResource(IUserAuthData authData, String machineAddress)
    {
        super (authData, machineAddress);
        setRequest(buildVolumeRequest());
    }

    /**
     * Narrows the list to the volume whose name equals volumeName, so at most the matching volume
     * of that machine is returned.
     */
    public VolumesListResource(IUserAuthData authData, String machineAddress, String volumeName)
    {
        this(authData, machineAddress);

        addFilter(DB_VOLUME_NAME_PROPERTY, volumeName);
    }

    /**
     * Repeats the two-argument setup rather than chaining to it. When the "pool" parameter is
     * present, it adds a filter on the volume's pool_name and checks that a POOL object with that
     * name exists. An absent parameter leaves the list unfiltered.
     */
    public VolumesListResource(IUserAuthData authData, String machineAddress, QueryParams queryParams)
    {
        super (authData, machineAddress);
        setRequest(buildVolumeRequest());

        String pool = queryParams.getValueAsString(POOL_PARAM);
        if (pool != null)
        {
            addFilter(DB_VOLUME_POOL_PROPERTY, pool);

            existanceValidator = new ResourceExistenceValidators(
                        CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, DB_POOL_NAME_PROPERTY, pool);
        }
    }

    /**
     * Returns null when no pool filter was requested. Otherwise it returns the pool existence
     * validators built in the query constructor.
     */
    @Override
    protected List<SingleObjectTypeRequest> getResourcesValidator()
    {
        if (existanceValidator == null)
        {
            return null;
        }

        return existanceValidator.getValidators();
    }


    /**
     * Items are VolumeResource objects, so the list serializes with that class's configuration,
     * not its own.
     */
    @Override
    protected ResourceConfiguration getSerializationConfig()
    {
        return ConfigurationManager.getConfiguration(VolumeResource.class);
    }

    /**
     * Each consolidated row becomes one VolumeResource. That constructor derives the ref,
     * pool_ref, cg_ref and compress_status fields.
     */
    @Override
    protected void addItem(String systemAddress, ConsolidatedObject result)
    {
        VolumeResource resource = new VolumeResource(systemAddress, result);
        items.add(resource);
    }

    /**
     * Sorting uses only the volume name.
     */
    private static final String[] sortKeys =
    {
            DB_VOLUME_NAME_PROPERTY
    };
    @Override
    protected String[] getSortingKeys()
    {
        return sortKeys;
    }

    /**
     * Builds the VOLUME request shared by all constructors. The modifier joins VOL_TRANSFORM
     * objects to volumes by name, on both sides. It copies the five listed fields onto each volume
     * under the "rtc_" prefix, with "," as the last argument. This is where VolumeResource's
     * rtc_status comes from.
     */
    private static SingleObjectTypeRequest buildVolumeRequest()
    {
        String[] volTransfromFields = new String[] {

                "status",
                "mode",
                "position",
                "progress",
                "estimated_complete_duration"
        };

        SingleObjectTypeRequest request = new SingleObjectTypeRequest(
                CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME,
                null,
                0,
                Integer.MAX_VALUE
        );

        AddAggrigatedFieldsModifierDescriptor modifierDescriptor =
                new AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOL_TRANSFORM,
                    DB_VOLUME_NAME_PROPERTY,
                    DB_VOLUME_NAME_PROPERTY,
                    Arrays.asList(volTransfromFields), "rtc_", ",");      // prefix

        request.addModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, modifierDescriptor);

        return request;
    }

}
