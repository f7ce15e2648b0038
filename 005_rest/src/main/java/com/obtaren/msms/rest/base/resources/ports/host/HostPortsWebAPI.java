/*
 * Serves GET endpoints for the host ports of one machine address: a page of ports narrowed by
 * query parameters, or one port named by type, host and port name. Each handler binds the request
 * context, validates the call for HostPortResource, builds a HostPortListResource and returns its
 * result, releasing the context in finally.
 */
package com.obtaren.msms.rest.base.resources.ports.host;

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
 * Host ports of one system: the list (of one host, or of one port name, named by a query
 * parameter) and one port, ":TYPE:HOST:PORT" with TYPE fc or iscsi.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/host_ports")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class HostPortsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(HostPortsWebAPI.class);

	public static final String GET_HOST_PORTS = "getHostPorts";
	public static final String GET_HOST_PORT = "getHostPort";

	@GET
	public ResponseJSON getHostPorts(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(HostPortResource.class, GET_HOST_PORTS, auth, log);

			// The query parameters go to the list as well, so they can narrow it before getList
			// pages it.
			HostPortListResource resource = new HostPortListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Host names stop at the first ':' while port names may hold colons:
	// .../host_ports/:iscsi:h1:a:b gives type iscsi, host h1 and port a:b; the type must be fc or
	// iscsi.
	@GET
	//@formatter:off
	@Path(":{port_type:fc|iscsi}:{host_name:[^:/]+}:{port_name:[^/]+}")
	//@formatter:on
	public ResponseJSON getHostPort(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("port_type") String type,
			@PathParam("host_name") String host,
			@PathParam("port_name") String port)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(HostPortResource.class, GET_HOST_PORT, auth, log);

			// The arguments are in the order host, port, type, not the order of the path.
			HostPortListResource resource = new HostPortListResource(
					getUserAuthData(), machineAddress, host, port, type);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
