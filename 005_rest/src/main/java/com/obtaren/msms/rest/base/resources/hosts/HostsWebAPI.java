/*
 * Serves GET endpoints for the hosts of one machine address and for the volume mappings of one
 * host. Each handler binds the request context with WebContextHolder.create and calls
 * validateAndInit with a resource class and operation name. It then builds a list resource from
 * getUserAuthData() and the path values and returns a page or one element;
 * WebContextHolder.release in finally undoes the binding on every exit. Path names follow a
 * literal colon and match URL characters or %XX escapes with at least one letter or digit.
 */
package com.obtaren.msms.rest.base.resources.hosts;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.mappings.MappingResource;
import com.obtaren.msms.rest.base.resources.mappings.MappingsListByHostResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Hosts of one system: the list (filtered by cluster), one host, and the mappings of one host.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/hosts")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class HostsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(HostsWebAPI.class);

	// Operation names passed to validateAndInit, one per handler below.
	public static final String GET_HOSTS = "getHosts";
	public static final String GET_HOST = "getHost";
	public static final String GET_HOST_MAPPINGS = "getHostMappings";
	public static final String GET_HOST_MAPPING = "getHostMapping";

	@GET
	public ResponseJSON getHosts(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			// Set inside the try so that the finally block runs even when validation or the lookup
			// throws.
			WebContextHolder.create(context);

			validateAndInit(HostResource.class, GET_HOSTS, auth, log);

			// Unlike the cluster and pool lists, the host list also receives the query parameters,
			// so they can narrow the list, while getList still applies offset and limit.
			HostListResource resource = new HostListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// .../hosts/:h1 selects host h1; the list is narrowed to that name and returned as one
	// element.
	@GET
	//@formatter:off
	@Path(":{host_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getHost(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("host_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(HostResource.class, GET_HOST, auth, log);

			HostListResource resource = new HostListResource(
					getUserAuthData(), machineAddress, name);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}

	@GET
	//@formatter:off
	@Path(":{host_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mappings")
	//@formatter:on
	public ResponseJSON getHostMappings(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("host_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			// Validated as MappingResource because the items returned are mappings, not hosts.
			validateAndInit(MappingResource.class, GET_HOST_MAPPINGS, auth, log);

			MappingsListByHostResource resource = new MappingsListByHostResource(
					getUserAuthData(), machineAddress, name);

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Path .../hosts/:h1/mappings/:v1 gives the mapping of volume v1 to host h1, built with the
	// same list and arguments as MappingsWebAPI's .../vol_maps/:host:h1:v1.
	@GET
	//@formatter:off
	@Path(":{host_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mappings/:{volume_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getHostMapping(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("host_name") String name,
			@PathParam("volume_name") String volume)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MappingResource.class, GET_HOST_MAPPING, auth, log);

			MappingsListByHostResource resource = new MappingsListByHostResource(
					getUserAuthData(), machineAddress, name, volume);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
