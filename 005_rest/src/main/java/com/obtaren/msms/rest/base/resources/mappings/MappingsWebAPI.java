/*
 * Serves GET endpoints for the volume mappings of one machine address: a page of mappings, and
 * single mappings found by host or by cluster. Each handler binds the request context, validates
 * the call for MappingResource, builds a mapping list and returns its result, releasing the
 * context in finally.
 */
package com.obtaren.msms.rest.base.resources.mappings;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Volume mappings of one system: the list (of one host, cluster or volume, named by a query
 * parameter) and one mapping, ":host:HOST:VOLUME" or ":cluster:CLUSTER:VOLUME".
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/vol_maps")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class MappingsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(MappingsWebAPI.class);

	public static final String GET_MAPPINGS = "getMappings";
	public static final String GET_MAPPING = "getMapping";

	@GET
	public ResponseJSON getMappings(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MappingResource.class, GET_MAPPINGS, auth, log);

			// The query parameters go to the list itself, so the list can be narrowed by them
			// before getList pages it.
			MappingsListResource resource = new MappingsListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Path .../vol_maps/:host:h1:v1 gives host h1 and volume v1; these names match any characters
	// but ':' and '/', so a name containing a colon cannot be reached here.
	@GET
	//@formatter:off
	@Path(":host:{host_name:[^:/]+}:{volume_name:[^:/]+}")
	//@formatter:on
	public ResponseJSON getHostMapping(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("host_name") String host,
			@PathParam("volume_name") String volume)
	{
		try
		{
			WebContextHolder.create(context);

			// Both single lookups share the GET_MAPPING operation name.
			validateAndInit(MappingResource.class, GET_MAPPING, auth, log);

			MappingsListByHostResource resource = new MappingsListByHostResource(
					getUserAuthData(), machineAddress, host, volume);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Like the host form: .../vol_maps/:cluster:c1:v1 asks for the mapping of volume v1 on cluster
	// c1.
	@GET
	//@formatter:off
	@Path(":cluster:{cluster_name:[^:/]+}:{volume_name:[^:/]+}")
	//@formatter:on
	public ResponseJSON getClusterMapping(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("cluster_name") String cluster,
			@PathParam("volume_name") String volume)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MappingResource.class, GET_MAPPING, auth, log);

			// The same list, with the same arguments, that the cluster mapping endpoint of
			// ClustersWebAPI builds.
			MappingsListByClusterResource resource = new MappingsListByClusterResource(
					getUserAuthData(), machineAddress, cluster, volume);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
