/*
 * Turns a JSON request body into a list of update requests, accepting only an object whose single
 * key is "request" and whose value is either one request object or an array of them. readFrom
 * checks the top-level shape, then passes each request object to readRequest, directly or through
 * readArrayOfRequests. readRequest checks "action" and the optional "params" and appends a built
 * UpdateRequest to the list shared by these calls. Each failed check is logged and thrown as a
 * RESTfulWebException carrying an invalid-update-request response, so one bad element rejects the
 * whole body.
 */
package com.obtaren.msms.rest.base.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.UpdateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

/**
 * Custom JSON reader of the input data, that transfers the input data into the
 * list of update request objects as instances of {@link List}.
 */

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class JsonMessageBodyReader implements MessageBodyReader<List<UpdateRequest>> {

	private static final String KEYWORD_REQUEST = "request";

	private static final String KEYWORD_ACTION = "action";

	private static final String KEYWORD_PARAMS = "params";

	private static final String PARSING_FAILED = "Illegal format, parsing failed.";

	private static final String ILLEGAL_REQUEST = "Illegal format of the request";

	private static final String NO_REQUEST_ERROR = "No keyword found: request";

	private static final String NO_ACTION_ERROR = "No keyword found: action";

	private static final String EMPTY_ACTION_ERROR = "Illegal action value: empty";

	private static final String NULL = "null";

	private static final Logger log = Logger.getLogger(JsonMessageBodyReader.class);
	
	public boolean isReadable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// Accepts any requested type; the only media restriction is the @Consumes annotation on
		// the class.
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.ws.rs.ext.MessageBodyReader#readFrom(java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], javax.ws.rs.core.MediaType, javax.ws.rs.core.MultivaluedMap, java.io.InputStream)
	 */
	@Override
   public List<UpdateRequest> readFrom(Class<List<UpdateRequest>> type, Type genericType,
         Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
         InputStream entityStream) throws IOException, WebApplicationException {

      ArrayList<UpdateRequest> requests = new ArrayList<UpdateRequest>();

      JsonElement element = null;
      JsonParser parser = new JsonParser();

      try {
         // Any exception from parsing, such as malformed JSON, is reported as PARSING_FAILED
         // rather than propagated as is.
         element = parser.parse(new InputStreamReader(entityStream));
      }

      catch (Exception e) {

         log.error(PARSING_FAILED, e);

         throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(PARSING_FAILED));
      }

      if (!element.isJsonObject()) {
         // message body is not JSON object, e.g. negative number, string
         log.error(ILLEGAL_REQUEST);
         throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
      }

      int keyWordsCount = element.getAsJsonObject().entrySet().size();

      // Together with the lookup below, this means "request" must be the only key:
      // {"request":{...},"x":1} fails here with ILLEGAL_REQUEST, while {"foo":1} passes here and
      // then fails with NO_REQUEST_ERROR.
      if (keyWordsCount != 1) {
         // empty JSON (zero key words), or there are too many JSON entries (2 or more)
         log.error(ILLEGAL_REQUEST);
         throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
      }

      JsonElement requestContent = element.getAsJsonObject().get(KEYWORD_REQUEST);

      if (requestContent == null) {
         log.error(NO_REQUEST_ERROR);
         throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(NO_REQUEST_ERROR));
      }

      // An empty array produces an empty list with no error.
      if (requestContent.isJsonArray()) {
         readArrayOfRequests(requestContent, requests);
      }

      else if (requestContent.isJsonObject()) {
         readRequest(requestContent, requests);
      }

      else {
         log.error(ILLEGAL_REQUEST);
         throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
      }

      return requests;
   }

	/**
	 * Parses array of requests.
	 * 
	 * @param requestData JSON data for update requests.
	 * @param requests arrays that accumulates the results.
	 */
	private void readArrayOfRequests(JsonElement requestData,
			ArrayList<UpdateRequest> requests) {

		JsonArray requestsData = requestData.getAsJsonArray();

		// Elements are read in order; if a later one fails, the partly filled list is discarded
		// because the exception leaves readFrom.
		for (JsonElement data : requestsData) {

			readRequest(data, requests);
		}
	}

	/**
	 * Parses request.
	 * 
	 * @param requestData JSON data for update requests.
	 * @param requests arrays that accumulates the results.
	 */
	private void readRequest(JsonElement requestData, ArrayList<UpdateRequest> requests) {

		JsonElement actionAsElement = null;
		JsonElement paramsAsElement = null;

		HashMap<String, String> parameters = null;

		String action = null;

		actionAsElement = requestData.getAsJsonObject().get(KEYWORD_ACTION);

		if (actionAsElement == null) {

			log.error(NO_ACTION_ERROR);
			throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(NO_ACTION_ERROR));
		}

		// A JSON null action becomes the literal text "null", so it passes the empty check and
		// reaches buildRequest as a string.
		if (actionAsElement.isJsonNull()) {
			action = NULL;
		}

		else if (actionAsElement.isJsonPrimitive()) {

			// Numbers and booleans are taken as text, so 5 becomes "5"; a whitespace-only value
			// such as "  " trims to empty and is rejected.
			action = actionAsElement.getAsString().trim();

			if (action.length() == 0) {

				log.error(EMPTY_ACTION_ERROR);
				throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(EMPTY_ACTION_ERROR));
			}
		}

		else {

			log.error(ILLEGAL_REQUEST);
			throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
		}

		paramsAsElement = requestData.getAsJsonObject().get(KEYWORD_PARAMS);

		if (paramsAsElement != null) {

			if (paramsAsElement.isJsonObject()) {

				Set<Map.Entry<String, JsonElement>> paramsAsSet = paramsAsElement.getAsJsonObject()
						.entrySet();

				// parameters stays null when "params" is absent or JSON null, so buildRequest can
				// receive null.
				parameters = new HashMap<String, String>(paramsAsSet.size());

				for (Map.Entry<String, JsonElement> entry : paramsAsSet) {

					JsonElement value = entry.getValue();

					// Nested objects, arrays and JSON null values inside "params" are rejected;
					// only primitives are stored, as their string form.
					if (!value.isJsonPrimitive()) {

						log.error(ILLEGAL_REQUEST);
						throw new RESTfulWebException(
								ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
					}

					parameters.put(entry.getKey(), entry.getValue().getAsString());
				}
			}

			else if (paramsAsElement.isJsonArray()) {

				log.error(ILLEGAL_REQUEST);
				throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
			}

			// JSON accepts that 'params' keyword has the value null. In this
			// case we will treat is as 'params' keyword be missed.

			else if (paramsAsElement.isJsonPrimitive()) {

				// A primitive "params" is tolerated only when it trims to "null" or to empty, for
				// example "" or " null "; a value such as 3 is rejected. A JSON null matches none
				// of these branches and is treated like a missing "params".
				String value = paramsAsElement.getAsString().trim();

				if (NULL.compareTo(value) != 0) {

					if (value.length() != 0) {

						log.error(ILLEGAL_REQUEST);
						throw new RESTfulWebException(
								ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
					}
				}
			}
		}

		// Expects "action" plus "params" when that key is present, even with a null value. For
		// example, {"action":"a","extra":1} has 2 entries against an expected 1 and is rejected.
		int keywordsCount = (paramsAsElement == null) ? 1 : 2;

		if (requestData.getAsJsonObject().entrySet().size() != keywordsCount) {

			log.error(ILLEGAL_REQUEST);
			throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(ILLEGAL_REQUEST));
		}


		// The request is appended only after every check on this object has passed.
		requests.add(UpdateRequest.buildRequest(action, parameters));
	}
}
