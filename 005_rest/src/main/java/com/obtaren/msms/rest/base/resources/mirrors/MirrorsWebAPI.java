/*
 * Serves two GET requests for the remote mirrors of one system: the whole list, paged, and the
 * single mirror of one local peer. Each method creates the web context, calls validateAndInit with
 * MirrorResource and its operation name, builds a MirrorsListResource from the user's credentials
 * and the machine address, and releases the context in finally, even when a step throws.
 */
package com.obtaren.msms.rest.base.resources.mirrors;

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
 * Remote mirrors of one system: the list and the mirror of one local peer. Served under v2 only.
 */
//@formatter:off
@Path("/xiv/{version:v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mirrors")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class MirrorsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(MirrorsWebAPI.class);

	// Operation names handed to validateAndInit: getMirrors passes GET_MIRRORS and getMirror
	// passes GET_MIRROR.
	public static final String GET_MIRRORS = "getMirrors";
	public static final String GET_MIRROR = "getMirror";

	@GET
	public ResponseJSON getMirrors(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MirrorResource.class, GET_MIRRORS, auth, log);

			MirrorsListResource resource = new MirrorsListResource(
					getUserAuthData(), machineAddress);

			// Offset and limit come from the request's query parameters, read only after
			// validateAndInit has run.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// Adds ":name" after /mirrors, using the same pattern as machine_address, so the name must
	// hold at least one letter or digit.
	@GET
	//@formatter:off
	@Path(":{local_peer_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getMirror(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("local_peer_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(MirrorResource.class, GET_MIRROR, auth, log);

			// Passing the peer name narrows the resource to that one mirror, which
			// getSingleElement then returns.
			MirrorsListResource resource = new MirrorsListResource(
					getUserAuthData(), machineAddress, name);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
