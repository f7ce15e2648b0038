/*
 * Serves GET requests for the iSCSI ports of one storage system, either as a paged list or as one
 * port by name, under both v1 and v2. Each handler follows the same order. It registers the
 * request context with WebContextHolder and checks the Authorization header through
 * validateAndInit. It then builds an ISCSIPortsListResource from the caller's auth data and the
 * address, and it always releases the context in finally.
 */
package com.obtaren.msms.rest.base.resources.ports.iscsi;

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
 * iSCSI ports of one system: the list and one port.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/iscsi_ports")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class ISCSIPortsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(ISCSIPortsWebAPI.class);

	public static final String GET_ISCSI_PORTS = "getISCSIPorts";
	public static final String GET_ISCSI_PORT = "getISCSIPort";

	@GET
	public ResponseJSON getISCSIPorts(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// ISCSIPortResource and the GET_ISCSI_PORTS key go to validateAndInit. getUserAuthData
			// and getQueryParams are read only after that call.
			validateAndInit(ISCSIPortResource.class, GET_ISCSI_PORTS, auth, log);

			ISCSIPortsListResource resource = new ISCSIPortsListResource(
					getUserAuthData(), machineAddress);

			// The offset and limit come from the request's query parameters, and getList returns
			// that page of the ports.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// The port segment uses the same pattern as machine_address. It is one path segment after a
	// literal colon, has at least one letter or digit, and may contain %XX escapes. For example,
	// "/iscsi_ports/:p1" binds port_name to p1.
	@GET
	//@formatter:off
	@Path(":{port_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getISCSIPort(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("port_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(ISCSIPortResource.class, GET_ISCSI_PORT, auth, log);

			ISCSIPortsListResource resource = new ISCSIPortsListResource(
					getUserAuthData(), machineAddress, name);

			// A single port reads no offset or limit and is answered through getSingleElement.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
