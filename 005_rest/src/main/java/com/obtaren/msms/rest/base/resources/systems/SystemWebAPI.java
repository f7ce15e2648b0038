/*
 * Answers a GET for one system by its address, under v1 and v2. The handler registers the context,
 * authenticates, builds a SystemsListResource narrowed to the address, and releases the context in
 * finally.
 */
package com.obtaren.msms.rest.base.resources.systems;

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

/**
 * One system, at the ref its SystemResource gives ("<root>/systems/:address"). Like the systems
 * list, it takes no query parameters.
 */
//@formatter:off
@Path("/xiv/{version:v1|v2}/systems/:{machine_address:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
//@formatter:on
@Produces({ "application/xml; qs=0.9", MediaType.APPLICATION_JSON })
public class SystemWebAPI extends WebAPIBase
{
	final static private Logger log = Logger.getLogger(SystemWebAPI.class);

	@GET
	public ResponseJSON getSystem(
			@HeaderParam(HttpHeaders.AUTHORIZATION) String auth,
			@PathParam("machine_address") String machineAddress)
	{
		try
		{
			WebContextHolder.create(context);

			// This two-argument validateAndInit receives neither a resource class nor an operation
			// key.
			validateAndInit(auth, log);

			// The address narrows the systems list to one entry.
			SystemsListResource resource = new SystemsListResource(getUserAuthData(), machineAddress);

			// The reply keeps the list form, with a "systems" array, and getList is called with no
			// offset or limit.
			return resource.getList();
		} finally
		{
			WebContextHolder.release();
		}
	}
}
