/*
 * Lists volume mappings to one cluster, optionally narrowed to one volume, by setting the
 * inherited mapped-volumes request and its name filters. Only the two-name form registers
 * existence checks for the cluster and the volume. The one-name form leaves the validator null, so
 * getResourcesValidator returns null. Results are sorted by volume name, then cluster name.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;

import java.util.List;

public class MappingsListByClusterResource extends MappingsListResource {
    public MappingsListByClusterResource(IUserAuthData authData, String machineAddress, String clusterName)
    {
        super(authData, machineAddress);
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS));
        addFilter("CLUSTER.name", clusterName);
    }

    public MappingsListByClusterResource(IUserAuthData authData, String machineAddress, String clusterName, String volumeName)
    {
        super(authData, machineAddress);
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS));
        addFilter("CLUSTER.name", clusterName);
        addFilter("name", volumeName);
        
        // This assignment is kept because the field's null initializer runs right after super(...)
        // returns and before this body.
        existanceValidator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, "name", clusterName);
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
        return sortKeysByCluster;
    }
}
