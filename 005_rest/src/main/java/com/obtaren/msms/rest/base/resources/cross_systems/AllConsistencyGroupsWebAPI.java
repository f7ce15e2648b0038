/*
 * Serves GET on /xiv/v2/cgs only and returns the consistency groups of all systems, each with its
 * aggregated volume data. Each call binds the web context, checks the Authorization header against
 * the consistency-group configuration and the getAllConsistencyGroups operation, and pages the
 * result by the offset and limit query parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.consgroups.ConsistencyGroupListResource;
import com.obtaren.msms.rest.base.resources.consgroups.ConsistencyGroupResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v2}/cgs")
@Produces({"application/xml; qs=0.9", "application/json"})
public class AllConsistencyGroupsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllConsistencyGroupsWebAPI.class);

	public static final String GET_ALL_CG_GROUPS = "getAllConsistencyGroups";

	@GET
	public ResponseJSON getAllConsistencyGroups(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(ConsistencyGroupResource.class, GET_ALL_CG_GROUPS, auth, log);
			// Built with no machine address or name, so groups from every system are listed.
			AbstractResourceList<ConsistencyGroupResource> resource = new ConsistencyGroupListResource( getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
 		} finally {
			// Releases the context on every exit path, including exceptions thrown by
			// validateAndInit.
			WebContextHolder.release();
		}
	}
}
