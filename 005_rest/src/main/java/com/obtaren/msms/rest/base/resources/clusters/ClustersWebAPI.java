/*
 * Serves read-only GET endpoints for the clusters of one machine address and for their volume
 * mappings. Every handler runs the same steps: it binds the request context with
 * WebContextHolder.create and calls validateAndInit with a resource class and operation name. It
 * then builds a list resource from getUserAuthData() and the path values and returns a page or a
 * single element, with WebContextHolder.release in finally. Path names follow a literal colon and
 * consist of URL characters or %XX escapes with at least one letter or digit. XML is offered at
 * quality 0.9, so JSON wins when a client accepts both.
 */
package com.obtaren.msms.rest.base.resources.clusters;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.mappings.MappingResource;
import com.obtaren.msms.rest.base.resources.mappings.MappingsListByClusterResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Clusters of one system: the list, one cluster, and the mappings of one cluster.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/clusters")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class ClustersWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(ClustersWebAPI.class);

	// Operation names passed to validateAndInit, one per handler below.
	public static final String GET_CLUSTERS = "getClusters";
	public static final String GET_CLUSTER = "getCluster";
	public static final String GET_CLUSTER_MAPPINGS = "getClusterMappings";
	public static final String GET_CLUSTER_MAPPING = "getClusterMapping";

	// GET on .../clusters returns a page of all clusters of the machine, cut by the offset and
	// limit from getQueryParams().
	@GET
	public ResponseJSON getClusters(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			// Set inside the try, so the finally block releases the holder on every exit,
			// including when validateAndInit or the lookup throws.
			WebContextHolder.create(context);

			validateAndInit(ClusterResource.class, GET_CLUSTERS, auth, log);

			ClusterListResource resource = new ClusterListResource(
					getUserAuthData(), machineAddress);

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	@GET
	//@formatter:off
	@Path(":{cluster_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getCluster(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("cluster_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(ClusterResource.class, GET_CLUSTER, auth, log);

			ClusterListResource resource = new ClusterListResource(
					getUserAuthData(), machineAddress, name);

			// The list is narrowed to the cluster name, and getSingleElement returns that one
			// element without paging; e.g. .../clusters/:c1 asks for cluster c1.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}

	@GET
	//@formatter:off
	@Path(":{cluster_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mappings")
	//@formatter:on
	public ResponseJSON getClusterMappings(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("cluster_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			// Checked against MappingResource, not ClusterResource, because what comes back is
			// mappings.
			validateAndInit(MappingResource.class, GET_CLUSTER_MAPPINGS, auth, log);

			MappingsListByClusterResource resource = new MappingsListByClusterResource(
					getUserAuthData(), machineAddress, name);

			// Paged like the cluster list, with the same offset and limit.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Both names come after colons: .../clusters/:c1/mappings/:v1 asks for the mapping of volume
	// v1 on cluster c1.
	@GET
	//@formatter:off
	@Path(":{cluster_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mappings/:{volume_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getClusterMapping(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("cluster_name") String name,
			@PathParam("volume_name") String volume)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MappingResource.class, GET_CLUSTER_MAPPING, auth, log);

			MappingsListByClusterResource resource = new MappingsListByClusterResource(
					getUserAuthData(), machineAddress, name, volume);

			// One mapping, found by narrowing the cluster's mappings to the volume.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
