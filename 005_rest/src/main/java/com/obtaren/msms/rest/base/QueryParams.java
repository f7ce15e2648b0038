/*
 * Validates a request's query parameters against a list of allowed names and wraps them with
 * paging values. get checks each parameter's name, how often it occurs and whether it has a
 * non-blank value. It then parses offset and limit, removes them from the map, and returns an
 * instance whose accessors read the remaining map. The upper bound for limit is read from
 * configuration once, into a static field.
 */
package com.obtaren.msms.rest.base;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.core.HttpContext;
import com.obtaren.core.common.MSMSConf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

public class QueryParams {

	private static final String OFFSET = "offset";
	private static final String LIMIT = "limit";

	private static final int DEFAULT_MAX_LIMIT_INT = 1000;
	private static final String DEFAULT_MAX_LIMIT_STR = Integer.toString(DEFAULT_MAX_LIMIT_INT);

	private static final Logger log = Logger.getLogger(QueryParams.class);

	private int offset = 0;
	private int limit = DEFAULT_MAX_LIMIT_INT;
	/**
	 * Read once when the class initializes, so later changes to the configuration are not seen.
	 */
	private static int maxLimit = getMaxResultsCounter();

	private HashMap<String, String> params = null;

	/**
	 * A null parameters map produces a 500 response, and a null legalParamsNames with any
	 * parameters present produces a 400. With a null list and no parameters, the loop never runs
	 * and an empty instance is returned.
	 */
	public static QueryParams get(String[] legalParamsNames, MultivaluedMap<String, String> parameters, HttpContext context) {
		if (parameters == null) {
			String text = "Illegal query parameters: null";
			log.error(text);
			throw new RESTfulWebException(ResponseJSON.internalServerError(context));
		} else if (legalParamsNames == null && !parameters.isEmpty()) {
			String text = "No parameters supported";
			log.error(text);
			throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
		}
		HashMap<String, String> params = new HashMap<String, String>(5);
		Iterator<Map.Entry<String, List<String>>> paramIterator = parameters.entrySet().iterator();
		boolean found = false;
		String key = null;
		Map.Entry<String, List<String>> entry = null;
		String value = null;
		while (paramIterator.hasNext()) {
			entry = paramIterator.next();
			found = false;
			// Names are compared exactly and case-sensitively; a name that matches none of the
			// legal names falls through to the unknown-parameter error.
			for (int i = 0; i < legalParamsNames.length; i++) {
				key = entry.getKey();
				if (legalParamsNames[i].compareTo(key) == 0) {
					// A repeated key, such as two limit values, is rejected with a 400 rather than
					// one value being picked.
					if (entry.getValue().size() > 1) {
						String text = "Multiple definitions of " + key + ".";
						log.error(text);
						throw new RESTfulWebException(ResponseJSON.badRequest(text));
					}
					// The value is trimmed only for this emptiness test. The untrimmed original is
					// what gets stored, so surrounding spaces reach the number parsing below.
					value = entry.getValue().get(0).trim();
					if (value.length() == 0) {
						String text = "Parameter has no value: " + key + ".";
						log.error(text);
						throw new RESTfulWebException(ResponseJSON.badRequest(text));
					}
					params.put(legalParamsNames[i], entry.getValue().get(0));
					found = true;
					break;
				}
			}
			// key still holds the name of the entry just checked, so the message names the
			// rejected parameter.
			if (!found) {
				String text = "Unknown parameter " + key;
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
			}
		}
		int offset = 0;
		// When no limit is given, the limit defaults to the configured maxLimit rather than to the
		// 1000 constant.
		int limit = maxLimit;
		String offs = params.get(OFFSET);
		String lim = params.get(LIMIT);
		if (offs != null) {
			try {
				offset = Integer.parseInt(offs);
			} catch (NumberFormatException nfe) {
				String text = "Illegal offset value. Value = " + offs;
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
			}
			if (offset < 0) {
				String text = "Illegal (negative) offset value. Value = " + offs;
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
			}
			// Removing offset and limit leaves only the other parameters in the map that the
			// accessors expose.
			params.remove(OFFSET);
		}
		if (lim != null) {
			try {
				limit = Integer.parseInt(lim);
			} catch (NumberFormatException nfe) {
				String text = "Illegal limit value. Value = " + lim;
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
			}
			// With maxLimit at 1000: a limit of 0 gives a 400, 1000 is accepted, and 1001 gives a
			// 400.
			if (limit < 1) {
				String text = "Illegal limit value. Value = " + lim + ". It should be greater than 0";
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text));
			} else if (limit > maxLimit) {
				String text = "Illegal limit value. Value = " + lim + ". It should be less than or equal to " + maxLimit;
				log.error(text);
				throw new RESTfulWebException(ResponseJSON.badRequest(text, context));
			}
			params.remove(LIMIT);
		}
		QueryParams queryParams = new QueryParams();
		queryParams.params = params;
		queryParams.offset = offset;
		queryParams.limit = limit;
		return queryParams;
	}

	/**
	 * Reads the "maxLimit" property, defaulting to "1000". A non-numeric value such as "abc", or a
	 * value below 1 such as "0", is logged and replaced with 1000.
	 */
	private static int getMaxResultsCounter() {
		int limit = 0;
		String maxLimitVal = MSMSConf.getConf().getProperty("maxLimit", DEFAULT_MAX_LIMIT_STR);
		try {
			limit = Integer.parseInt(maxLimitVal);
		} catch (NumberFormatException nfe) {
			log.error("Illegal value of maxLimit: " + maxLimitVal + ". Default value " + DEFAULT_MAX_LIMIT_STR + " will be used");
			limit = DEFAULT_MAX_LIMIT_INT;
		}
		if (limit < 1) {
			log.error("Illegal value of maxLimit: " + maxLimitVal + ". Default value " + DEFAULT_MAX_LIMIT_STR + " will be used");
			limit = DEFAULT_MAX_LIMIT_INT;
		}
		return limit;
	}

	private QueryParams(){}

	private QueryParams(HashMap<String, String> params, int offset, int limit) {
		this.params = params;
		this.offset = offset;
		this.limit = limit;
	}

	public boolean contains(String name) {
		return params.containsKey(name);
	}

	public Set<String> listNames() {
		return params.keySet();
	}

	public String getValueAsString(String name) {
		return params.get(name);
	}

	/**
	 * A missing name throws NotFoundException, and a value that is not a number throws
	 * NumberFormatException from Double.parseDouble.
	 */
	public double getValueAsNumber(String name) throws NotFoundException, NumberFormatException {
		String val = params.get(name);
		double value = 0;
		if (val == null) {
			throw new NotFoundException(name);
		} else {
			value = Double.parseDouble(val);
		}
		return value;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * The entry set is backed by this instance's map, so changes made through it alter the stored
	 * parameters.
	 */
	public Set<Map.Entry<String, String>> entrySet() {
		return params.entrySet();
	}

	/**
	 * Returns the internal map itself, not a copy, without offset and limit.
	 */
	public Map<String, String> getParams() {
		return params;
	}

}
