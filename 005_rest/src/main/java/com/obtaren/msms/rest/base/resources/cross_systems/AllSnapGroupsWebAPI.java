/*
 * Serves GET on /xiv/v2/snap_groups and returns the snapshot groups of all systems. Each call
 * binds the web context, validates the Authorization header for the getAllSnapGroups operation
 * against the snap-group resource configuration, and returns the slice chosen by the offset and
 * limit query parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.snapgroups.SnapGroupResource;
import com.obtaren.msms.rest.base.resources.snapgroups.SnapGroupsListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v2}/snap_groups")
@Produces({"application/xml; qs=0.9", "application/json"})
public class AllSnapGroupsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllSnapGroupsWebAPI.class);

	public static final String GET_ALL_SNAPGROUPS = "getAllSnapGroups";

	@GET
	public ResponseJSON getAllSnapGroups(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(SnapGroupResource.class, GET_ALL_SNAPGROUPS, auth, log);
			// Created with authorization data alone, so snap groups are not limited to one
			// machine.
			SnapGroupsListResource resource = new SnapGroupsListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
		} finally {
			// Runs on every exit path, so the context created above never outlives this call.
			WebContextHolder.release();
		}
	}
}
