/*
 * Lists the host and cluster mappings of one volume by filtering the mapped-volumes request on the
 * volume name, sorted by volume name alone.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.interfaces.IUserAuthData;

public class MappingsListByVolumeResource extends MappingsListResource {
    public MappingsListByVolumeResource(IUserAuthData authData, String machineAddress, String volumeName)
    {
        super(authData, machineAddress);
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_HOSTS_AND_CLUSTERS));
        addFilter("name", volumeName);
    }

    @Override
    protected String[] getSortingKeys()
    {
        return sortKeysByVolume;
    }
}
