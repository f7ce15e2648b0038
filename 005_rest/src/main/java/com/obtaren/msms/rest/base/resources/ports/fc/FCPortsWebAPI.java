/*
 * Serves GET endpoints for the FC ports of one machine address: a page of ports or one port by
 * wwpn. Each handler binds the request context and validates the call for FCPortResource under its
 * operation name. It then builds an FCPortsListResource and returns its result, releasing the
 * context in finally.
 */
package com.obtaren.msms.rest.base.resources.ports.fc;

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
 * FC ports of one system: the list and one port (by wwpn).
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/fc_ports")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class FCPortsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(FCPortsWebAPI.class);

	public static final String GET_FC_PORTS = "getFCPorts";
	public static final String GET_FC_PORT = "getFCPort";

	@GET
	public ResponseJSON getFCPorts(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			// Inside the try, so the finally block releases it even when validation or the lookup
			// throws.
			WebContextHolder.create(context);

			validateAndInit(FCPortResource.class, GET_FC_PORTS, auth, log);

			FCPortsListResource resource = new FCPortsListResource(
					getUserAuthData(), machineAddress);

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// The wwpn follows a literal colon and uses the same pattern as other names, so it needs at
	// least one letter or digit.
	@GET
	//@formatter:off
	@Path(":{wwpn:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getFCPort(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("wwpn") String wwpn)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(FCPortResource.class, GET_FC_PORT, auth, log);

			FCPortsListResource resource = new FCPortsListResource(
					getUserAuthData(), machineAddress, wwpn);

			// One element, narrowed by wwpn, with no paging.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
