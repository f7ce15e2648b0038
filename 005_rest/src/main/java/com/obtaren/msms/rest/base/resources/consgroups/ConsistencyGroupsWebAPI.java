/*
 * Serves GET endpoints for the consistency groups of one machine address: a page of all groups or
 * one group by name. Each handler binds the request context and validates the call for
 * ConsistencyGroupResource under its operation name. It then builds a ConsistencyGroupListResource
 * and returns its result, releasing the context in finally. The version segment accepts only v2,
 * so a v1 path matches nothing here.
 */
package com.obtaren.msms.rest.base.resources.consgroups;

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
 * Consistency groups of one system: the list and one group. Served under v2 only.
 */
//@formatter:off
@Path("/xiv/{version:v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/cgs")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class ConsistencyGroupsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(ConsistencyGroupsWebAPI.class);

	// Operation names passed to validateAndInit, one per handler.
	public static final String GET_CONSISTENCY_GROUPS = "getConsistencyGroups";
	public static final String GET_CONSISTENCY_GROUP = "getConsistencyGroup";

	@GET
	public ResponseJSON getConsistencyGroups(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			// Inside the try, so release runs even if validation fails.
			WebContextHolder.create(context);

			validateAndInit(ConsistencyGroupResource.class, GET_CONSISTENCY_GROUPS, auth, log);

			ConsistencyGroupListResource resource = new ConsistencyGroupListResource(
					getUserAuthData(), machineAddress);

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// The name follows a literal colon: .../cgs/:cg1 selects group cg1.
	@GET
	//@formatter:off
	@Path(":{cg_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getConsistencyGroup(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("cg_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(ConsistencyGroupResource.class, GET_CONSISTENCY_GROUP, auth, log);

			ConsistencyGroupListResource resource = new ConsistencyGroupListResource(
					getUserAuthData(), machineAddress, name);

			// Narrowed to that name, the list gives one element with no paging.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
