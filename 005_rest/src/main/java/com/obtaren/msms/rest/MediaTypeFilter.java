/*
 * Rewrites the media-type headers of every request on its way to the resources, so that JSON is
 * the type both read from the body and chosen for the reply.
 */
package com.obtaren.msms.rest;

import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Jersey request filter (named in WebServerLoader's init parameters): the REST API reads and writes
 * JSON only, so every request is made to accept JSON, whatever its Accept header names (a browser's
 * Accept would otherwise select the XML type the resources also declare), and a request body sent
 * with another content type (e.g. a form post) is read as JSON.
 */
public class MediaTypeFilter implements ContainerRequestFilter {

	@Override
	public ContainerRequest filter(ContainerRequest request) {
		// The headers are set anew, so that no media type the request has already read stays in use.
		InBoundHeaders headers = new InBoundHeaders();
		headers.putAll(request.getRequestHeaders());
		headers.putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
		// Content-Type is replaced only when the request sent one, so a bodiless GET does not gain
		// one.
		if (headers.containsKey(HttpHeaders.CONTENT_TYPE)) {
			headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
		}
		// The same request object is returned, now carrying the copied headers.
		request.setHeaders(headers);
		return request;
	}
}
