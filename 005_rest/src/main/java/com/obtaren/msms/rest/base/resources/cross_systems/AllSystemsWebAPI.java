/*
 * Serves GET on /xiv/v1/systems or /xiv/v2/systems and lists the systems visible to the caller.
 * Validation here takes only the Authorization header, with no resource class or operation name.
 */
package com.obtaren.msms.rest.base.resources.cross_systems;

import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.resources.systems.SystemsListResource;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v1|v2}/systems")
@Produces({"application/xml; qs=0.9", "application/json" })
public class AllSystemsWebAPI extends WebAPIBase {
	private static final Logger log = Logger.getLogger(AllSystemsWebAPI.class);

	@GET
	public ResponseJSON getSystems(@HeaderParam("Authorization") String auth) {
		try {
			WebContextHolder.create(context);
			validateAndInit(auth, log);
			SystemsListResource resource = new SystemsListResource(getUserAuthData());
			// Called with no arguments, so the offset and limit query parameters do not page this
			// list.
			return resource.getList();
		} finally {
			// Always runs, releasing the context bound at the start of the call.
			WebContextHolder.release();
		}
	}
}
