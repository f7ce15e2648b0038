/*
 * Maps every GET of this set to a handler that first turns the Authorization header into auth data
 * through auth. The handler then builds the matching list resource from that data, the system and
 * any names, and returns the Resource directly. The top-level collections of volumes, hosts,
 * clusters and ports are paged through withOffsetAndLimit and getList. Single objects use
 * getSingleElement. Sub-lists under one object, such as its ports or mappings, call getList with
 * no paging. None of the handlers calls validateAndInit.
 */
package com.obtaren.msms.rest.ebay;

import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.common.resources.Resource;
import com.obtaren.msms.rest.ebay.resources.ClusterListResource_ebay;
import com.obtaren.msms.rest.ebay.resources.HostListResource_ebay;
import com.obtaren.msms.rest.ebay.resources.MappingsListByClusterResource_ebay;
import com.obtaren.msms.rest.ebay.resources.MappingsListByHostResource_ebay;
import com.obtaren.msms.rest.ebay.resources.MappingsListByVolumeResource_ebay;
import com.obtaren.msms.rest.ebay.resources.PortListResource_ebay;
import com.obtaren.msms.rest.ebay.resources.SystemsListResource_ebay;
import com.obtaren.msms.rest.ebay.resources.VolumesListResource_ebay;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Root of the ebay set. Its @Path is the root of the links the ebay resources build
 * (Resource_ebay.getRootPath): the systems are listed at the root, and each system's objects under
 * "/:system", at the paths of their refs. The resources of this set read the configurations of the
 * "ebay" version, so no web context is registered here (WebContextHolder) and their errors are
 * plain HTTP errors.
 */
@Path("/XIV")
@Produces(MediaType.APPLICATION_JSON)
public class WebAPI_ebay extends WebAPIBase
{
	/**
	 * Each request is logged once through auth, before its resource is built.
	 */
	private static final Logger log = Logger.getLogger(WebAPI_ebay.class);

	//@formatter:off
	private static final String SYSTEM = ":{system:[^/]+}";
	/**
	 * Each template is a colon followed by one segment of any chars except "/". So
	 * "/XIV/:s1/volumes/:vol1" binds system to s1 and name to vol1.
	 */
	private static final String NAME = ":{name:[^/]+}";
	/**
	 * ITEM names the far end of a mapping: the host under a volume, or the volume under a host or
	 * cluster.
	 */
	private static final String ITEM = ":{item:[^/]+}";
	//@formatter:on
	private static final String ALL = "2147483647";

	/**
	 * Resolves the header first, so the log line can name the user; if getUserAuthData throws, no
	 * resource is built. A null system, as in the root list, leaves the system out of the log
	 * line.
	 */
	private IUserAuthData auth(String auth, String system)
	{
		IUserAuthData authData = getUserAuthData(auth);
		log.info("Received: GET " + context.getUriInfo().getRequestUri() + " user: " + authData.getName()
				+ (system == null ? "" : " system: " + system));
		return authData;
	}

	@GET
	public Resource getSystems(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth)
	{
		// The root list is given no system, so it covers every system.
		return new SystemsListResource_ebay(auth(auth, null)).response();
	}

	@GET
	@Path(SYSTEM)
	public Resource getSystem(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system)
	{
		// With a system, the list is narrowed to that one, and the reply comes from response()
		// rather than getList.
		return new SystemsListResource_ebay(auth(auth, system), system).response();
	}

	/**
	 * Without query parameters, offset is 0 and limit is ALL. ALL is the text of
	 * Integer.MAX_VALUE, because an annotation value must be a constant string.
	 */
	@GET
	@Path(SYSTEM + "/volumes")
	public Resource getVolumes(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("limit") @DefaultValue(ALL) int limit)
	{
		// withOffsetAndLimit is applied before getList, so the page bounds are set on the resource
		// that builds the list.
		return new VolumesListResource_ebay(auth(auth, system), system).withOffsetAndLimit(offset, limit).getList();
	}

	@GET
	@Path(SYSTEM + "/volumes/" + NAME)
	public Resource getVolume(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		// One named volume is answered by getSingleElement.
		return new VolumesListResource_ebay(auth(auth, system), system, name).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/volumes/" + NAME + "/mappings")
	public Resource getVolumeMappings(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		// Only the volume name is given, and offset and limit are not read here.
		return new MappingsListByVolumeResource_ebay(auth(auth, system), system, name).getList();
	}

	@GET
	@Path(SYSTEM + "/volumes/" + NAME + "/mappings/" + ITEM)
	public Resource getVolumeMapping(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name, @PathParam("item") String host)
	{
		// The item segment is bound to host, which narrows the volume's mappings to one.
		return new MappingsListByVolumeResource_ebay(auth(auth, system), system, name, host).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/hosts")
	public Resource getHosts(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("limit") @DefaultValue(ALL) int limit)
	{
		// The host list is paged the same way as the volume list.
		return new HostListResource_ebay(auth(auth, system), system).withOffsetAndLimit(offset, limit).getList();
	}

	@GET
	@Path(SYSTEM + "/hosts/" + NAME)
	public Resource getHost(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		return new HostListResource_ebay(auth(auth, system), system, name).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/hosts/" + NAME + "/ports")
	public Resource getHostPorts(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		// Given a host name, PortListResource_ebay lists only that host's ports, without paging.
		return new PortListResource_ebay(auth(auth, system), system, name).getList();
	}

	@GET
	@Path(SYSTEM + "/hosts/" + NAME + "/mappings")
	public Resource getHostMappings(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		return new MappingsListByHostResource_ebay(auth(auth, system), system, name).getList();
	}

	@GET
	@Path(SYSTEM + "/hosts/" + NAME + "/mappings/" + ITEM)
	public Resource getHostMapping(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name, @PathParam("item") String volume)
	{
		// Here the item is a volume name under the host.
		return new MappingsListByHostResource_ebay(auth(auth, system), system, name, volume).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/clusters")
	public Resource getClusters(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("limit") @DefaultValue(ALL) int limit)
	{
		// The cluster list uses the same offset and limit defaults as the other collections.
		return new ClusterListResource_ebay(auth(auth, system), system).withOffsetAndLimit(offset, limit).getList();
	}

	@GET
	@Path(SYSTEM + "/clusters/" + NAME)
	public Resource getCluster(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		return new ClusterListResource_ebay(auth(auth, system), system, name).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/clusters/" + NAME + "/mappings")
	public Resource getClusterMappings(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name)
	{
		return new MappingsListByClusterResource_ebay(auth(auth, system), system, name).getList();
	}

	@GET
	@Path(SYSTEM + "/clusters/" + NAME + "/mappings/" + ITEM)
	public Resource getClusterMapping(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @PathParam("name") String name, @PathParam("item") String volume)
	{
		// Under a cluster, the item again names a volume.
		return new MappingsListByClusterResource_ebay(auth(auth, system), system, name, volume).getSingleElement();
	}

	@GET
	@Path(SYSTEM + "/ports")
	public Resource getPorts(@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("system") String system, @QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("limit") @DefaultValue(ALL) int limit)
	{
		// This uses the same class as the host-ports path, but without a host name and with
		// paging, so it spans the whole system.
		return new PortListResource_ebay(auth(auth, system), system).withOffsetAndLimit(offset, limit).getList();
	}
}
