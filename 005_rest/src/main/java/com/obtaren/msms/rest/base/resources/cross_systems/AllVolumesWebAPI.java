/*
 * Serves every volume across all systems, under API version v1 or v2. The GET binds the request
 * context, authorizes the caller against the VolumeResource configuration and returns one offset
 * and limit page from a VolumesListResource built without a system address. The context is
 * released in a finally block even when authorization or listing throws.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.volumes.VolumeResource;
import com.obtaren.msms.rest.base.resources.volumes.VolumesListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

//@formatter:off
@Path("/xiv/{version:v1|v2}/volumes")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class AllVolumesWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(AllVolumesWebAPI.class);

	public static final String GET_ALL_VOLUMES = "getAllVolumes";

	@GET
	public ResponseJSON getAllVolumes(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth)
	{
		try
		{
			WebContextHolder.create(context);

			// Authorization is keyed on the single-item resource class and the GET_ALL_VOLUMES
			// operation name.
			validateAndInit(VolumeResource.class, GET_ALL_VOLUMES, auth, log);

			VolumesListResource resource = new VolumesListResource(
					getUserAuthData());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			// Runs on every exit path, including thrown RESTfulWebExceptions.
			WebContextHolder.release();
		}
	}
}
