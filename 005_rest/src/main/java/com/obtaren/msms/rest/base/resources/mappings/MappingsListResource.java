/*
 * Backs the volume-mapping list: it turns query parameters into a mapped-volumes request with one
 * name filter, records which kind of lookup was chosen, and wraps each result as a
 * MappingResource. The chosen kind drives the sort keys, and an existence validator for the named
 * host, cluster or volume is returned by getResourcesValidator. For delete actions a separate
 * validator list is built from the update request, covering the volume, the host or cluster, and
 * the mapping between them. Subclasses use the two-argument constructor and set request, filters
 * and sort keys themselves.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.ResourceExistenceValidators;
import com.obtaren.msms.rest.common.configuration.ActionDescriptor;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.IRequestFieldResolver;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.List;

public class MappingsListResource extends AbstractResourceList<MappingResource>
{
    private ResourceExistenceValidators existanceValidator = null;

    /**
     * Set by the query-parameter constructor and by the delete validator, and read by
     * getSortingKeys.
     */
    private enum MappingType
    {
        BY_HOST,
        BY_CLUSTER,
        BY_VOLUME
    };
    /**
     * Stays null after the two-argument constructor; the subclasses that use it override
     * getSortingKeys.
     */
    private MappingType mappingType = null;
    
    /**
     * Parameter names read from delete update requests; CLUSTER_TYPE is the only map_type value
     * that selects a cluster mapping.
     */
    private static final String MAP_TYPE = "map_type";
    private static final String NAME = "host_cluster_name";
    private static final String VOLUME = "volume";
    private static final String CLUSTER_TYPE = "cluster";
    
    public MappingsListResource(IUserAuthData authData, String machineAddress, QueryParams params)
    {
        super(authData, machineAddress);
        
        String host = params.getValueAsString ("host");
        String cluster = params.getValueAsString ("cluster");
        String volume = params.getValueAsString ("volume");
        
        // At least one of host, cluster or volume must be given, and only one is accepted, checked
        // host first, then volume, then cluster. Example: host=h1&volume=v1 is rejected at the
        // host check, and volume=v1&cluster=c1 at the volume check.
        if ((null == host) && (null == cluster) && (null == volume))
        {
            throw new RESTfulWebException (ResponseJSON.badRequest ("No parameters provided."));
        }
        
        if (null != host)
        {
            if (null != cluster || null != volume)
            {
                String text = "Illegal parameters.";
                throw new RESTfulWebException (ResponseJSON.badRequest (text));
            }            
            
            // Whitespace-only values are rejected as well, since trim() leaves an empty string.
            if (0 == host.trim().length())
            {
                String text = "Illegal value of host parameter.";
                throw new RESTfulWebException (ResponseJSON.badRequest (text));
            }

            setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS));
            addFilter("HOST.name", host);

            mappingType = MappingType.BY_HOST;
            existanceValidator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, "name", host);

            // Returning here means the cluster branch below runs only when host and volume are
            // both null, so cluster is non-null there.
            return;
        } 

        if (null != volume)
        {
            if (null != cluster)
            {
                String text = "Illegal parameters";
                throw new RESTfulWebException (ResponseJSON.badRequest (text));
            }
            
            if (0 == volume.trim().length())
            {
                String text = "Illegal value of volume parameter";
                throw new RESTfulWebException (ResponseJSON.badRequest (text));
            }

            setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_HOSTS_AND_CLUSTERS));
            addFilter("name", volume);

            mappingType = MappingType.BY_VOLUME;
            
            existanceValidator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, "name", volume);
            
            return;
        }
        
        if (0 == cluster.trim().length())
        {
            String text = "Illegal value of cluster parameter";
            throw new RESTfulWebException (ResponseJSON.badRequest (text));
        }
        
        setRequest(new MappedVolumesRequest(MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS));
        addFilter("CLUSTER.name", cluster);

        mappingType = MappingType.BY_CLUSTER;
        existanceValidator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, "name", cluster);
    }

    @Override
    protected List<SingleObjectTypeRequest> getResourcesValidator()
    {
        if (null == existanceValidator)
        {
            return null;
        }
        
        return existanceValidator.getValidators();
    }
    
    /**
     * Only delete actions get checks here; any other action, a null request or a null action
     * yields null.
     */
    @Override
    protected List<SingleObjectTypeRequest> getResourcesValidator(UpdateRequest request, ActionDescriptor descriptor, IRequestFieldResolver resolver)
    {
        if (null == request)
        {
            return null;
        }

        String action = request.getAction();
        if (null == action)
        {
            return null;
        }
        
        if (!action.equals(WebAPIBase.Action.DELETE.getActionName()))
        {
            return null;
        }

        // Each value is taken from the request parameters first and falls back to the action
        // descriptor when the parameter is absent.
        String type = request.getParameter (MAP_TYPE);
        if (null == type)
        {
            type = descriptor.resolve(MAP_TYPE);
        }

        String name = request.getParameter (NAME);
        if (null == name)
        {
            name = descriptor.resolve(NAME);
        }

        String volume = request.getParameter (VOLUME);
        if (null == volume)
        {
            volume = descriptor.resolve(VOLUME);
        }

        CommonTypes.CONSOLIDATED_OBJECT_TYPE byType = null;

        MappedVolumesRequest.REQUEST_SUB_TYPE mappingRequestType = null;
        String filterPropertyName = null;
        
        // Overwrites the instance's mappingType, so later getSortingKeys calls follow the delete's
        // map type. Any type other than "cluster", e.g. "host", selects host.
        mappingType = type.equals(CLUSTER_TYPE) ? MappingType.BY_CLUSTER : MappingType.BY_HOST;

        if (mappingType == MappingType.BY_CLUSTER)
        {
            byType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER;
            mappingRequestType = MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS;
            filterPropertyName = "CLUSTER.name";
        }
        else
        {
            byType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST;
            mappingRequestType = MappedVolumesRequest.REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS;
            filterPropertyName = "HOST.name";
        }
        
        // Three checks: the volume exists, the host or cluster exists, and a mapped-volumes query
        // filtered on both names (e.g. HOST.name = h1 and name = v1) finds the mapping itself.
        ResourceExistenceValidators validator = new ResourceExistenceValidators (CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, "name", volume);
        validator.addDescriptor(byType, "name", name);
        
        MappedVolumesRequest req = new MappedVolumesRequest(mappingRequestType);
        req.addFilterAfterModify(new FieldFilterDescriptor(filterPropertyName, name, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING));
        req.addFilterAfterModify(new FieldFilterDescriptor("name", volume, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING));
        
        validator.addDescriptor(req);

        return validator.getValidators();
    }

    @Override
    protected ResourceConfiguration getSerializationConfig()
    {
        // Uses MappingResource's configuration, so the list serializes with the same property
        // display names its items use.
        return ConfigurationManager.getConfiguration(MappingResource.class);
    }
    
    public MappingsListResource(IUserAuthData authData, String machineAddress)
    {
        super(authData, machineAddress);
    }

    @Override
    protected void addItem(String systemAddress, ConsolidatedObject result)
    {
        // items is inherited; each result becomes one MappingResource, which computes its ref in
        // its constructor.
        items.add(new MappingResource(systemAddress, result));
    }
    
    /**
     * Every key set starts with the volume name; the host and cluster variants add the owner name
     * as a second key.
     */
    protected static final String[] sortKeysByCluster = new String[] {"name", "CLUSTER.name"};
    protected static final String[] sortKeysByHost = new String[] {"name", "HOST.name"};
    protected static final String[] sortKeysByVolume = new String[] {"name"};
    
    @Override
    protected String[] getSortingKeys()
    {
        switch (mappingType)
        {
            case BY_VOLUME:
                return sortKeysByVolume;
            case BY_CLUSTER:
                return sortKeysByCluster;
            case BY_HOST:
                return sortKeysByHost;
            default:
                return null;
        }
    }
}
