/*
 * Serves GET on /xiv/v2/snapshots and returns the snapshots of all systems. Each call binds the
 * web context, validates the Authorization header for the getAllSnapshots operation against the
 * snapshot resource configuration, and returns the page chosen by the offset and limit query
 * parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.snapshots.SnapshotResource;
import com.obtaren.msms.rest.base.resources.snapshots.SnapshotsListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v2}/snapshots")
@Produces({"application/xml; qs=0.9", "application/json" })
public class AllSnapshotsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllSnapshotsWebAPI.class);

	public static final String GET_ALL_SNAPSHOTS = "getAllSnapshots";

	@GET
	public ResponseJSON getAllSnapshots(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(SnapshotResource.class, GET_ALL_SNAPSHOTS, auth, log);
			// No machine or name filter is passed, so snapshots from every system are listed.
			SnapshotsListResource resource = new SnapshotsListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
 		} finally {
			// Releases the context even when validation or listing throws.
			WebContextHolder.release();
		}
	}
}
