/*
 * Lists volume mappings to one host, optionally narrowed to one volume, by setting the inherited
 * mapped-volumes request and its name filters. Only the two-name form registers existence checks
 * for the host and the volume. The one-name form leaves the validator null, so
 * getResourcesValidator returns null. Results are sorted by volume name, then host name.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;

import java.util.List;

public class MappingsListByHostResource extends MappingsListResource {
    public MappingsListByHostResource(IUserAuthData authData, String machineAddress, String hostName)
    {
        super(authData, machineAddress);
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS));
        addFilter("HOST.name", hostName);
    }

    public MappingsListByHostResource(IUserAuthData authData, String machineAddress, String hostName, String volumeName)
    {
        super(authData, machineAddress);
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS));
        addFilter("HOST.name", hostName);
        addFilter("name", volumeName);
        // The field's null initializer runs after super(...) and before this body, so this value
        // is not overwritten.
        existanceValidator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, "name", hostName);
        existanceValidator.addDescriptor (CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, "name", volumeName);
    }


    private ResourceExistenceValidators existanceValidator = null;
    @Override
    protected List<SingleObjectTypeRequest> getResourcesValidator()
    {
        if (null == existanceValidator)
        {
            return null;
        }
        
        return existanceValidator.getValidators();
    }

    @Override
    protected String[] getSortingKeys()
    {
        return sortKeysByHost;
    }
}
