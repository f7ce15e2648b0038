/*
 * Keeps the Jersey HttpContext of the current request in a per-thread slot so code without
 * injection can read the request's method, URI, path parameters and API version. create must be
 * called on the handling thread before the getters and release afterwards, since pooled threads
 * would otherwise keep a previous request's context. Every getter returns null when no context is
 * set.
 */
package com.obtaren.msms.rest.base;

import com.sun.jersey.api.core.HttpContext;

import javax.ws.rs.core.MultivaluedMap;

public class WebContextHolder {

	private static final ThreadLocal<HttpContext> storage;
	
	static {
		
		storage = new ThreadLocal<HttpContext>();
	}

	public static void create(HttpContext context) {
		storage.set(context);
	}

	public static void release() {
		storage.remove();
	}

    public static HttpContext getContext() {
		return storage.get();
	}

	public static String getVersion() {
		return getVersion(storage.get());
	}
	
	/**
	 * Returns "/xiv/" plus the version path parameter; with a context but no version parameter the
	 * version is "", giving "/xiv/".
	 */
	public static String getRootURL() {
		String version = getVersion();
		return version == null ? null : "/xiv/" + version;
	}

	public static String getRootURL(HttpContext context) {
		String version = getVersion(context);
		return version == null ? null : "/xiv/" + version;
	}

	public static String getMethod() {
		HttpContext context = storage.get();
		return context == null ? null : context.getRequest().getMethod();
	}

	public static String getURI() {
		HttpContext context = storage.get();
		return context == null 
				? null 
				: context.getUriInfo().getRequestUri().toString();
	}

	public static MultivaluedMap<String, String> getPathParameters() {
		HttpContext context = storage.get();
		return context == null
				? null
				: context.getUriInfo().getPathParameters();
	}

    /**
     * Returns null only when context is null; a missing "version" path parameter becomes an empty
     * string.
     */
    public static String getVersion(HttpContext context) {
    
		if (context == null) {
			return null;
		}

		String version = context.getUriInfo().getPathParameters().getFirst("version");
		if (version == null) {
    		version = "";
    	}
    	return version;
	}
}
