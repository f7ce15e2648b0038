/*
 * Wraps a ResponseJSON in a JAX-RS WebApplicationException, so throwing it ends the request with
 * that JSON body and its transport status. The HTTP status code and the ResponseJSON are both kept
 * for code that catches the exception.
 */
package com.obtaren.msms.rest.base;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RESTfulWebException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	private ResponseJSON response = null;

	public RESTfulWebException(ResponseJSON response) {
		// The Response has to be built inside the super call, since the superclass constructor
		// must run first; the status code is then read back from that built Response.
		super(buildResponse(response));
		setStatusCode(super.getResponse());
		this.response = response;
	}
	
	/**
	 * Serializes the ResponseJSON as the JSON body with its transport status. For 401 it also adds
	 * a WWW-Authenticate header that asks for Basic authentication with an empty realm.
	 */
	static Response buildResponse(ResponseJSON response) {
		// if unauthorized
		if (response.getTransportStatus() == Response.Status.UNAUTHORIZED) {
			return Response.status(response.getTransportStatus()).entity(response.toJSON())
					.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
					.header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"\"").type(MediaType.APPLICATION_JSON).build();
		}
		return Response.status(response.getTransportStatus()).entity(response.toJSON())
				.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON).build();
		
	}

	private void setStatusCode(Response resp) {
		this.statusCode = resp.getStatus();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public ResponseJSON getRESTfulResponse() {
		return response;
	}
}
