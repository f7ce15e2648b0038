/*
 * Serves the collection of three-way mirror relationships over REST, as a list or narrowed to one
 * source name. Each GET binds the request context to the current thread, authorizes the caller
 * through validateAndInit, builds a ThreeWayMirrorListResource for that user and returns the page
 * chosen by the offset and limit query parameters. The context is always released in a finally
 * block, so it does not leak onto a reused thread when validation or the listing throws.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.threeway.ThreeWayMirrorListResource;
import com.obtaren.msms.rest.base.resources.threeway.ThreeWayMirrorResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

//@formatter:off
@Path("/xiv/{version:v2}/3_way_mirrors/")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class AllThreeWayMirrorsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(AllThreeWayMirrorsWebAPI.class);

	// Operation name passed to validateAndInit for authorization and logging; both endpoints share
	// it.
	public static final String GET_ALL_THREE_WAYS = "getAllThreeWays";

	@GET
	public ResponseJSON getAllConsistencyGroups(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth)
	{
		try
		{
			// Must come before validateAndInit, which reads the request context bound here.
			WebContextHolder.create(context);

			validateAndInit(ThreeWayMirrorListResource.class,
					GET_ALL_THREE_WAYS, auth, log);

			// No system address is given, so the list spans all systems the user can access.
			AbstractResourceList<ThreeWayMirrorResource> resource = new ThreeWayMirrorListResource(
					getUserAuthData());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	//@formatter:off
	@GET
	@Path(":{source_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getConsistencyGroup(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("source_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(ThreeWayMirrorListResource.class,
					GET_ALL_THREE_WAYS, auth, log);

			// The extra name argument narrows the list to mirrors with that source name.
			AbstractResourceList<ThreeWayMirrorResource> resource = new ThreeWayMirrorListResource(
					name, getUserAuthData());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}
}
