/*
 * Serves GET on /xiv/v1/clusters or /xiv/v2/clusters and returns the clusters of all systems. JSON
 * is preferred over XML when the client accepts both, because of the lower qs. Each call binds the
 * web context, validates the Authorization header for this operation, and returns one page chosen
 * by the offset and limit query parameters.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.clusters.ClusterListResource;
import com.obtaren.msms.rest.base.resources.clusters.ClusterResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v1|v2}/clusters")
@Produces({"application/xml; qs=0.9", "application/json"})
public class AllClustersWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllClustersWebAPI.class);

	public static final String GET_ALL_CLUSTERS = "getAllClusters";

	@GET
	public ResponseJSON getAllClusters(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(ClusterResource.class, GET_ALL_CLUSTERS, auth, log);
			// Built with only the authorization data, so no machine or name filter applies.
			ClusterListResource resource = new ClusterListResource(getUserAuthData());
			return resource.getList(getQueryParams().getOffset() , getQueryParams().getLimit());
		} finally {
			// Runs even when validation or listing throws, so the context bound above is always
			// released.
			WebContextHolder.release();
		}
	}
}
