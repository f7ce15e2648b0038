package com.obtaren.msms.rest;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Jersey request filter (named in WebServerLoader's init parameters): the REST API reads and writes
 * JSON only, so every request is made to accept JSON, whatever its Accept header names (a browser's
 * Accept would otherwise select the XML type the resources also declare), and a request body sent
 * without a JSON content type (e.g. a form post) is read as JSON.
 */
public class MediaTypeFilter implements ContainerRequestFilter {

	@Override
	public ContainerRequest filter(ContainerRequest request) {
		MultivaluedMap<String, String> headers = request.getRequestHeaders();
		headers.putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);

		MediaType contentType = request.getMediaType();
		if (contentType != null && !MediaType.APPLICATION_JSON_TYPE.isCompatible(contentType)) {
			headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
		}
		return request;
	}
}
