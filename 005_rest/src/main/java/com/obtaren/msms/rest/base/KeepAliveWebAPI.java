/*
 * Answers GET requests on the keep-alive path with a fixed OK response.
 */
package com.obtaren.msms.rest.base;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/xiv/keepAlive")
@Produces({ "application/xml; qs=0.9", "application/json" })
public class KeepAliveWebAPI {
	
	// Built once when the class loads and returned to every caller: the data is the JSON string
	// "OK", and both counts are zero.
	private static final ResponseJSON responce = new ResponseJSON(new JSONSerializable() {
		@Override
		public String toJSON() {
			return "\"OK\"";
		}}, Status.ok(null), 0, 0);

	@GET
	public ResponseJSON keepAlive() {
		return responce;
	}
}
