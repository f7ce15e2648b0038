/*
 * Serves the volumes of one system under v1 and v2: a paged list, one volume by name, and the
 * mappings of one volume. Each handler registers the request context, calls validateAndInit with a
 * resource class and operation key, and builds a list resource from the caller's auth data and the
 * address. The context is released in finally on every exit. The list resources for volumes and
 * mappings take offset and limit; the single volume is answered through getSingleElement.
 */
package com.obtaren.msms.rest.base.resources.volumes;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.mappings.MappingResource;
import com.obtaren.msms.rest.base.resources.mappings.MappingsListByVolumeResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Volumes of one system: the list (filtered by pool), one volume and the mappings of one volume.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/volumes")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class VolumesWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(VolumesWebAPI.class);

	// Each of the three keys below goes to validateAndInit with the resource class of its reply.
	public static final String GET_VOLUMES = "getVolumes";
	public static final String GET_VOLUME = "getVolume";
	public static final String GET_VOLUME_MAPPINGS = "getVolumeMappings";

	@GET
	public ResponseJSON getVolumes(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// validateAndInit must run before getUserAuthData and getQueryParams are read just
			// below.
			validateAndInit(VolumeResource.class, GET_VOLUMES, auth, log);

			// The query parameters enter the constructor, which is where a pool filter can reach
			// the list.
			VolumesListResource resource = new VolumesListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			// As an example, "?offset=0&limit=2" over three volumes gives a page of two.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}

	@GET
	//@formatter:off
	@Path(":{volume_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
	//@formatter:on
	public ResponseJSON getVolume(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("volume_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(VolumeResource.class, GET_VOLUME, auth, log);

			// The single-volume resource takes the name instead of the query parameters.
			VolumesListResource resource = new VolumesListResource(
					getUserAuthData(), machineAddress, name);

			return resource.getSingleElement();
		} finally
		{
			WebContextHolder.release();
		}
	}

	// The volume name pattern cannot span a "/", so "/volumes/:v1/mappings" can only match this
	// template. It binds volume_name to v1.
	@GET
	//@formatter:off
	@Path(":{volume_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/mappings")
	//@formatter:on
	public ResponseJSON getVolumeMappings(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress,
			@PathParam("volume_name") String name)
	{
		try
		{
			WebContextHolder.create(context);

			// MappingResource and the mappings key are used instead of the volume pair, because
			// the reply holds mappings.
			validateAndInit(MappingResource.class, GET_VOLUME_MAPPINGS, auth, log);

			// The mappings come from a separate resource keyed by system address and volume name.
			MappingsListByVolumeResource resource = new MappingsListByVolumeResource(
					getUserAuthData(), machineAddress, name);

			// The mappings of one volume are paged with the same offset and limit parameters as
			// the volume list.
			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}
}
