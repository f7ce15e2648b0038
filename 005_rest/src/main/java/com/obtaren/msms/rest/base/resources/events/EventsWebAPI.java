/*
 * Serves the events of one system, named by the machine_address path segment, under API version v1
 * or v2. The GET binds the request context, authorizes the caller, builds an EventsListResource
 * and returns one offset and limit page. The context is released in a finally block on every exit.
 */
package com.obtaren.msms.rest.base.resources.events;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

//@formatter:off
@Path("/xiv/{version:v1|v2}/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}/events/")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class EventsWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(EventsWebAPI.class);

	public static final String GET_EVENTS = "getEvents";

	@GET
	public ResponseJSON getEvents(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			validateAndInit(EventResource.class, GET_EVENTS, auth, log);

			// Query parameters go into the list resource because it validates before, after and
			// min_severity and forwards them.
			EventsListResource resource = new EventsListResource(
					getUserAuthData(), machineAddress, getQueryParams());

			return resource.getList(getQueryParams().getOffset(),
					getQueryParams().getLimit());
		} finally
		{
			WebContextHolder.release();
		}
	}
}
