/*
 * Exception carrying a 401 response whose WWW-Authenticate header asks the client for HTTP Basic
 * credentials; WebExceptionHandler passes it through unchanged.
 */
package com.obtaren.msms.rest.ebay;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * not-authorized exception, asks for Basic authentication
 */

public class NotAuthorizedWebException extends WebApplicationException {

    private static final long serialVersionUID = 1L;
    
    /**
     * htmlMessage becomes the body of a small HTML error page, and relam fills the quoted realm of
     * the Basic challenge.
     */
    public NotAuthorizedWebException(String htmlMessage, String relam){
	super(Response.status(Response.Status.UNAUTHORIZED).entity("<html><head><h1>Error 401</h1></head><body>" + htmlMessage + "</body></html>")
	                        .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"" + relam +"\"")
	                        .type(MediaType.TEXT_HTML).build());
    }

    public NotAuthorizedWebException(){
	// Sends no body and an empty realm.
	super(Response.status(Response.Status.UNAUTHORIZED).entity(null)
	                        .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"\"")
	                        .type(MediaType.TEXT_HTML).build());
    }

}
