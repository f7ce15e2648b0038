/*
 * Serves GET on /xiv/v2/mirrors and returns the mirrors of all systems. Each call binds the web
 * context, validates the Authorization header for the getAllMirrors operation against the mirror
 * resource configuration, and returns one page of the list chosen by the offset and limit query
 * parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.mirrors.MirrorResource;
import com.obtaren.msms.rest.base.resources.mirrors.MirrorsListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v2}/mirrors")
@Produces({"application/xml; qs=0.9", "application/json"})
public class AllMirrorsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllHostsWebAPI.class);

	public static final String GET_ALL_MIRRORS = "getAllMirrors";

	@GET
	public ResponseJSON getAllHosts(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(MirrorResource.class, GET_ALL_MIRRORS, auth, log);
			// With only authorization data the list has no machine filter and spans every system.
			MirrorsListResource resource = new MirrorsListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
 		} finally {
			// Releases the context on every exit, including when validation throws.
			WebContextHolder.release();
		}
	}
}
