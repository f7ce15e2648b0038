/*
 * Exception carrying a 500 response with a fixed JSON server_error body and error code 1, for when
 * no systems are connected.
 */
package com.obtaren.msms.rest.ebay;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Server error returned when no systems are connected.
 */

public class NoSystemsAvailableException extends WebApplicationException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Same JSON shape as RobotAuthenticationFailedException; only the error code and description
     * differ.
     */
    static String msg = "{\"server_error\": { \"error_code\":\"1\", " +
    		"\"description\":\"No systems connected\" }}";

    public NoSystemsAvailableException(){
	// WebExceptionHandler replaces only 405 responses, so this 500 response reaches the client
	// unchanged.
	super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg)
	                        .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
	                        .type(MediaType.APPLICATION_JSON).build());
    }

}
