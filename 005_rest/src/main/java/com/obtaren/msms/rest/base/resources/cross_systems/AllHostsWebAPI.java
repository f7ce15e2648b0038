/*
 * Serves GET on /xiv/v1/hosts or /xiv/v2/hosts and returns the hosts of all systems. Each call
 * binds the web context, validates the Authorization header for the getAllHosts operation against
 * the host resource configuration, and returns the page chosen by the offset and limit query
 * parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.hosts.HostListResource;
import com.obtaren.msms.rest.base.resources.hosts.HostResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v1|v2}/hosts")
@Produces({"application/xml; qs=0.9", "application/json" })
public class AllHostsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllHostsWebAPI.class);

	public static final String GET_ALL_HOSTS = "getAllHosts";

	@GET
	public ResponseJSON getAllHosts(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(HostResource.class, GET_ALL_HOSTS, auth, log);
			// Only authorization data is passed, so the host list is not limited to one machine.
			HostListResource resource = new HostListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
 		} finally {
			// Always runs, so the context is released even when the request fails.
			WebContextHolder.release();
		}
	}
}
