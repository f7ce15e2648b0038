/*
 * Single-method callback that turns a reply stream into a result of type T.
 */
package com.obtaren.msms;

import java.io.InputStream;

/**
 * Builds the result of a command from the reply stream of the system.
 */
public interface ResponseHandler<T> {

	public T handleResponse(InputStream in);
}
