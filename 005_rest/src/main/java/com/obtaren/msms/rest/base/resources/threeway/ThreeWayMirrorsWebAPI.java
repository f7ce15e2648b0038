/*
 * Serves the 3-way mirrors of one system: two GET handlers that read and one POST that applies an
 * update request. Every handler registers the request context, authenticates through
 * validateAndInit, builds a ThreeWayMirrorListResource for the address, and releases the context
 * in finally. The GETs return getList with the request's offset and limit. The POST first checks
 * the request body with validateUpdateRequests and then hands its first element to
 * processUpdateRequest.
 */
package com.obtaren.msms.rest.base.resources.threeway;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * 3-way mirrors of one system: the list and the 3-way mirror of one name; a POST creates one with
 * this system as the master (the configured "create" action). Served under v2 only.
 */
//@formatter:off
@Path("/xiv/{version:v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/3_way_mirrors")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class ThreeWayMirrorsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(ThreeWayMirrorsWebAPI.class);

	// This single key is shared by both GET handlers.
	public static final String GET_THREE_WAYS = "getThreeWays";

	@GET
	public ResponseJSON getThreeWayMirrors(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// ThreeWayMirrorListResource, rather than a single-element resource class, is the
			// class given to validation here.
			validateAndInit(ThreeWayMirrorListResource.class, GET_THREE_WAYS, auth, log);

			ThreeWayMirrorListResource resource = new ThreeWayMirrorListResource(
					getUserAuthData(), machineAddress);

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// For example, "/3_way_mirrors/:m1" binds name to m1. The path parameter is called name, not a
	// type-specific name.
	@GET
	//@formatter:off
	@Path(":{name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getThreeWayMirror(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			// The same class and key as the list are used, so both GETs are checked alike.
			validateAndInit(ThreeWayMirrorListResource.class, GET_THREE_WAYS, auth, log);

			ThreeWayMirrorListResource resource = new ThreeWayMirrorListResource(
					getUserAuthData(), machineAddress, name);

			// The name narrows the resource, but the reply is built by getList with offset and
			// limit. It therefore has the same list shape as the unnamed GET.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	@POST
	public ResponseJSON updateThreeWayMirrors(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			List<UpdateRequest> requests)
	{
		try
		{
			WebContextHolder.create(context);

			// The two-argument validateAndInit is used, so no operation key is checked for the
			// POST.
			validateAndInit(auth, log);
			// The body is checked only after authentication has succeeded.
			validateUpdateRequests(requests, true);

			// The resource is built without a name, so the address's system is where the update
			// runs.
			ThreeWayMirrorListResource resource = new ThreeWayMirrorListResource(
					getUserAuthData(), machineAddress);

			// Only the first element of the request list is processed.
			return resource.processUpdateRequest(requests.get(0));
		} finally
		{
			WebContextHolder.release();
		}
	}
}
