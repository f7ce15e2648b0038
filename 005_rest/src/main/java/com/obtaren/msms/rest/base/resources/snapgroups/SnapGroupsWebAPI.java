/*
 * Serves GET requests for the snapshot groups of one system, either as a list or as one group by
 * name. The list handler gives the whole query-parameter set to SnapGroupsListResource. The
 * single-group handler gives only the name. Both wrap the request in WebContextHolder create and
 * release, and call validateAndInit before any auth data or query parameters are read.
 */
package com.obtaren.msms.rest.base.resources.snapgroups;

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
 * Snapshot groups of one system: the list (of one cg) and one group. Served under v2 only.
 */
//@formatter:off
@Path("/xiv/{version:v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/snap_groups")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class SnapGroupsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(SnapGroupsWebAPI.class);

	public static final String GET_SNAP_GROUPS = "getSnapGroups";
	public static final String GET_SNAP_GROUP = "getSnapGroup";

	@GET
	public ResponseJSON getSnapGroups(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// SnapGroupResource and the list key are the pair that validateAndInit checks for this
			// call.
			validateAndInit(SnapGroupResource.class, GET_SNAP_GROUPS, auth, log);

			// Unlike the single-group path, the constructor also receives the query parameters, so
			// the list can be narrowed by them.
			SnapGroupsListResource resource = new SnapGroupsListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			// This runs on every exit, including when validateAndInit or the resource throws, so
			// the context never outlives the call.
			WebContextHolder.release();
		}
	}

	// The pattern takes one colon-prefixed segment with at least one letter or digit. For example,
	// "/snap_groups/:sg1" gives snap_group_name sg1.
	@GET
	//@formatter:off
	@Path(":{snap_group_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getSnapGroup(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("snap_group_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(SnapGroupResource.class, GET_SNAP_GROUP, auth, log);

			SnapGroupsListResource resource = new SnapGroupsListResource(
					getUserAuthData(), machineAddress, name);

			// No paging applies here: the one named group is answered through getSingleElement.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
