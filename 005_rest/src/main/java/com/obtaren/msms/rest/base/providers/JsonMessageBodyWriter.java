/*
 * Jersey asks isWriteable whether this writer takes a reply entity, then calls writeTo, which
 * turns the entity into JSON text and writes it to the response stream; getSize leaves the length
 * open.
 */
package com.obtaren.msms.rest.base.providers;

import com.obtaren.msms.rest.base.JSONSerializable;
import com.obtaren.msms.rest.common.resources.Resource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes the successful replies of the resources as JSON: a {@link JSONSerializable} (ResponseJSON,
 * the base set's resources) by its toJSON(), any other {@link Resource} (the ebay set's resources and
 * lists) by its root-wrapped toJSON(true). The text is written in UTF-8.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonMessageBodyWriter implements MessageBodyWriter<Object> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Entities of any other type are left to other writers; one that is both kinds is accepted
		// and written by the JSONSerializable branch.
		return JSONSerializable.class.isAssignableFrom(type) || Resource.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 means the length is not known before writing.
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException,
			WebApplicationException {
		// The cast to Resource holds because isWriteable admitted only these two kinds, and the
		// JSONSerializable test comes first.
		String json = (t instanceof JSONSerializable) ? ((JSONSerializable) t).toJSON() : ((Resource) t).toJSON(true);
		// The charset is named, so the bytes do not depend on the platform default.
		entityStream.write(json.getBytes(StandardCharsets.UTF_8));
	}
}
