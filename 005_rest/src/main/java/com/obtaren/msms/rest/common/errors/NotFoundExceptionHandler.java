package com.obtaren.msms.rest.common.errors;

import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Map specific exception (NotFoundException) to some other exception.
 */
@Provider
public class NotFoundExceptionHandler implements ExceptionMapper<NotFoundException> {

    /**
     * Generates response for thrown exception.
     * Changes error code for URLs that starts with /xiv.
     */
    @Override
    public Response toResponse(NotFoundException exception) {
	// Only the path is matched, so query strings play no part in the choice.
	String uri = exception.getNotFoundUri().getPath();
	//common message for URLs which starts with /xiv
	if (uri.startsWith("/xiv"))
	    return BadRequestResponse.getResponse();
	else if (uri.startsWith("/XIV")){
	    // The prefix test is case-sensitive. Upper-case /XIV gets a plain 400 without the shared
	    // JSON body.
	    WebApplicationException ex = new WebApplicationException(400);
	    return ex.getResponse();
	} else
	    return exception.getResponse();
    }

}
