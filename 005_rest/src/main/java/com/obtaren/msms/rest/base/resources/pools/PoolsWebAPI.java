/*
 * Serves GET endpoints for the pools of one machine address: a page of pools or one pool by name,
 * under v1 or v2. Each handler binds the request context and validates the call for PoolResource
 * under its operation name. It then builds a PoolsListResource and returns its result, releasing
 * the context in finally.
 */
package com.obtaren.msms.rest.base.resources.pools;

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
 * Pools of one system: the list and one pool.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/pools")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class PoolsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(PoolsWebAPI.class);

	public static final String GET_POOLS = "getPools";
	public static final String GET_POOL = "getPool";

	@GET
	public ResponseJSON getPools(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			// Inside the try, so the finally block releases it even when validation or the lookup
			// throws.
			WebContextHolder.create(context);

			validateAndInit(PoolResource.class, GET_POOLS, auth, log);

			PoolsListResource resource = new PoolsListResource(
					getUserAuthData(), machineAddress);

			// Paged with the offset and limit from getQueryParams().
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	// .../pools/:p1 selects pool p1, the same form as the ref PoolResource puts in each pool.
	@GET
	//@formatter:off
	@Path(":{pool_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getPool(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("pool_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(PoolResource.class, GET_POOL, auth, log);

			PoolsListResource resource = new PoolsListResource(
					getUserAuthData(), machineAddress, name);

			// Narrowed by name, the list returns one element without paging.
			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
