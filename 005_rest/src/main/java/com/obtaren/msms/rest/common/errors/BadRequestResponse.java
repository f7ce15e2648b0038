/*
 * Holds one prebuilt 400 Bad Request response with a JSON "Invalid URL" body, returned by the
 * mappers for unknown /xiv paths and for 405 errors.
 */
package com.obtaren.msms.rest.common.errors;

import com.obtaren.msms.rest.base.ResponseJSON;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Holds the shared bad URL response object 
 */
public class BadRequestResponse {

    private static final String message = "Invalid URL";

    /**
     * Built once when the class loads, so every call returns this same Response instance.
     */
    private static Response response = Response.status(Response.Status.BAD_REQUEST)
	    .entity(ResponseJSON.badRequest(message).toJSON())
	    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
	    .type(MediaType.APPLICATION_JSON).build();
    
    public static Response getResponse() {
	return response;
    }
    
}
