/*
 * Serves GET requests for the snapshots of one system, either as a filtered list or as one
 * snapshot by name. Every handler registers the request context first and checks authorization
 * through validateAndInit. It then builds a SnapshotsListResource: the list handler passes the
 * query parameters and the single handler passes the name. The context is released in finally
 * whatever happens.
 */
package com.obtaren.msms.rest.base.resources.snapshots;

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
 * Snapshots of one system: the list (of one volume or one cg) and one snapshot. Served under v2 only.
 */
//@formatter:off
@Path("/xiv/{version:v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/snapshots")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class SnapshotsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(SnapshotsWebAPI.class);

	public static final String GET_SNAPSHOTS = "getSnapshots";
	public static final String GET_SNAPSHOT = "getSnapshot";

	@GET
	public ResponseJSON getSnapshots(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// The SnapshotResource class and the GET_SNAPSHOTS key select what validateAndInit
			// checks.
			validateAndInit(SnapshotResource.class, GET_SNAPSHOTS, auth, log);

			// The query parameters go into the constructor as well as into getList, so the same
			// set supplies both the filter and the page.
			SnapshotsListResource resource = new SnapshotsListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			// Release sits in finally so that a failed validation still clears the context.
			WebContextHolder.release();
		}
	}

	// For example, "/snapshots/:snap1" binds snapshot_name to snap1. A segment with no letter or
	// digit does not match this template.
	@GET
	//@formatter:off
	@Path(":{snapshot_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getSnapshot(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("snapshot_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(SnapshotResource.class, GET_SNAPSHOT, auth, log);

			SnapshotsListResource resource = new SnapshotsListResource(
					getUserAuthData(), machineAddress, name);

			// The single-snapshot reply comes from getSingleElement, with no offset or limit read.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
