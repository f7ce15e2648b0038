/*
 * These are the three outcomes that SAXResponseHandler.handleResponse returns, chosen first by
 * whether parsing succeeded and then by the reply's status.
 */
package com.obtaren.core.communication;

/**
 * Outcome of reading one reply: OK when the reply was read and the command succeeded (callers
 * compare its toString() with "OK"), COMMAND_FAILED when the reply carries a failure status,
 * PARSE_ERROR when the reply could not be read.
 */
public enum ResponseErrors {
	OK, COMMAND_FAILED, PARSE_ERROR
}
