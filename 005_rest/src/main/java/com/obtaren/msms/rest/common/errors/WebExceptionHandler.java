package com.obtaren.msms.rest.common.errors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Standard exception handler for WebApplicationException. 
 * Process errors with 405 status, which means that URL exists, but invalid.
 */
@Provider
public class WebExceptionHandler implements
	ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException exception) {
	int status = exception.getResponse().getStatus();
	// 405 means the URL matched a resource but not the method, so it is reported as the shared
	// JSON 400. Any other status passes through unchanged.
	switch (status) {
	case 405:
	    return BadRequestResponse.getResponse();
	default:
	    return exception.getResponse();
	}
    }

}
