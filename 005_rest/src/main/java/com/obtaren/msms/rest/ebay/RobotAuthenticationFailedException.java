/*
 * Exception carrying a 500 response with a fixed JSON server_error body and error code 2, for when
 * robot authentication fails.
 */
package com.obtaren.msms.rest.ebay;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Server error returned when robot authentication fails.
 */

public class RobotAuthenticationFailedException extends WebApplicationException {

    private static final long serialVersionUID = 1L;
    
    static String msg = "{\"server_error\": { \"error_code\":\"2\", " +
    		"\"description\":\"Robot authentication failed\" }}";

    public RobotAuthenticationFailedException(){
	// WebExceptionHandler replaces only 405 responses, so this status and JSON body reach the
	// client.
	super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg)
	                        .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
	                        .type(MediaType.APPLICATION_JSON).build());
    }

}
