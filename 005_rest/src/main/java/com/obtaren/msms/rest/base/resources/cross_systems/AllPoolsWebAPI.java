/*
 * Serves GET on /xiv/v1/pools or /xiv/v2/pools. Each call binds the web context, validates the
 * Authorization header for the getAllPools operation, and returns the page of pools chosen by the
 * offset and limit query parameters. XML has qs 0.9, so JSON wins when a client accepts both.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.pools.PoolResource;
import com.obtaren.msms.rest.base.resources.pools.PoolsListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

/**
 * This class holds list of Pools of all systems
 *
 */
@Path("/xiv/{version:v1|v2}/pools")
@Produces({"application/xml; qs=0.9", "application/json"})
public class AllPoolsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllPoolsWebAPI.class);

	public static final String GET_ALL_POOLS = "getAllPools";

	@GET
	public ResponseJSON getPools(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(PoolResource.class, GET_ALL_POOLS, auth, log);
			// No machine address is given, so pools from every system are included before paging.
			PoolsListResource resource = new PoolsListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
 		} finally {
			// In finally so the bound context is released whether the call returns or throws.
			WebContextHolder.release();
		}
	}
}
