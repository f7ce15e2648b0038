/*
 * Base class for Jersey resources that parses the HTTP Basic authorization header and the
 * request's query parameters, then logs each request. Subclasses call one of the validateAndInit
 * methods before anything else, because getUserAuthData() and getQueryParams() return null until
 * it runs and the injected context must already be set. Failures are reported by throwing
 * RESTfulWebException carrying a ResponseJSON body, which ends request handling.
 * validateUpdateRequests enforces that a request body holds exactly one update, and optionally
 * that it is not a create action.
 */
package com.obtaren.msms.rest.base;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.util.Base64;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

public abstract class WebAPIBase {

	@Context
	protected HttpContext context;

	private IUserAuthData authData						= null;
	private QueryParams params							= null;
	/**
	 * Default logger for the concrete class; validateAndInit replaces it with the logger the
	 * caller passes.
	 */
	private Logger logger								= Logger.getLogger(this.getClass());

	/**
	 * The allowed query parameter names come from the resource class's configuration entry for
	 * queryName.
	 */
	protected <T extends AbstractResource> void validateAndInit(
			Class<T> resourceClass, String queryName, String auth, Logger logger) {
		// Authentication is parsed before the query parameters, so bad credentials throw before
		// any parameter handling.
		authData	= getUserAuthData(auth);
		params 		= getQueryParams(getValidParameters(resourceClass, queryName));
		this.logger = logger;
		writeInfoToLog(authData);
	}

	protected void validateAndInit(String auth, Logger logger) {
		authData 	= getUserAuthData(auth);
		// No list of valid names is passed, so QueryParams.get receives null here.
		params 		= getQueryParams(null);
		this.logger = logger;
		writeInfoToLog(authData);
	}

	private <T extends AbstractResource> String[] getValidParameters(
			Class<T> resourceClass, String queryName) {
		ResourceConfiguration conf = ConfigurationManager.getConfiguration(resourceClass);
		return conf.getValidParameters(queryName);
	}

	protected IUserAuthData getUserAuthData() {
		return authData;
	}
	
	protected QueryParams getQueryParams() {
		return params;
	}

	/**
	 * Requires exactly one request: an empty list or more than one is logged and rejected with an
	 * update-failed response.
	 */
	protected void validateUpdateRequests(List<UpdateRequest> requests,
			boolean createSupported) {
		if (requests.size() != 1) {
			String message = null;
			if (requests.isEmpty()) {
				message = "No requests found.";
			}
			if (requests.size() > 1) {
				message = "Multiple update requests are not supported.";
			}
			logger.error(message);
			throw new RESTfulWebException(
					ResponseJSON.updateOperationFailed(message));
		}
		// When creation is not supported, an action such as "create_sync_mirror" is rejected;
		// other actions pass.
		if (!createSupported) {
			String action = requests.get(0).getAction();
			if (isCreateAction(action)) {
				String message = "Unsupported action: " + action + ".";
				logger.error(message);
				throw new RESTfulWebException(
						ResponseJSON.updateOperationFailed(message));
			}
		}
	}

	private static final String[] CREATE_COMMANDS = { "create",
			"create_async_mirror", "create_sync_mirror" };
	private static final String ILLEGAL_CREDS = "Unauthorized. Credentials are either missing, or have an incorrect format.";

	/**
	 * Matches only the exact, case-sensitive names in CREATE_COMMANDS, so "Create" returns false.
	 */
	public static boolean isCreateAction(String name) {

		if (name == null) {
			return false;
		}

		for (int i = 0; i < CREATE_COMMANDS.length; i++) {
			if (CREATE_COMMANDS[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static enum Action {

		CREATE("create"), RESIZE("resize"), DELETE("delete");

		private String actionName = null;

		private Action(String name) {
			actionName = name;
		}

		public String getActionName() {
			return actionName;
		}

		/**
		 * Returns null for an unknown or null name, because the lookup exception is caught;
		 * matching ignores case, so "resize" gives RESIZE.
		 */
		public static Action getActionByName(String name) {
			Action theAction = null;

			try {
				theAction = Action.valueOf(name.toUpperCase());
			} catch (Exception exc) {
			}
			return theAction;
		}
	}

	/**
	 * Expects "Basic <credentials>" where the credentials decode to "user:password". The decoded
	 * text must split on ':' into exactly two parts, each non-empty after trimming, so "user:" or
	 * a password containing ':' is rejected. Any rejection, including a null header or another
	 * scheme, is logged and ends in a 401 response.
	 */
	public UserAuthData getUserAuthData(String authorizeString) {

		if (authorizeString != null) {
			StringTokenizer st = new StringTokenizer(authorizeString);
			if (st.hasMoreTokens()) {
				String basic = st.nextToken();
				if (basic.equalsIgnoreCase("Basic")) {
					// Get encoded user and password, comes after "Basic "
					String credentials = st.nextToken();
					// Decode username and password
					String userPass = new String(Base64.decode(credentials
							.getBytes()));
					String[] userPassArray = userPass.split(":");

					if (userPassArray != null && userPassArray.length == 2) {
						String userId = userPassArray[0].trim();
						String userPassword = userPassArray[1].trim();

						if (userId.length() != 0 && userPassword.length() != 0) {
							return new UserAuthData(userId, userPassword);
						}
					}
				}
			}
		}
		writeErrorToLog(ILLEGAL_CREDS);
		throw new RESTfulWebException(
				ResponseJSON.notAuthorized(context, ILLEGAL_CREDS));
	}

	/**
	 * Builds the QueryParams for the query string of the current request.
	 * 
	 * @param paramsNames
	 *            - names of query string entries. CAN BE NULL.
	 * @return QueryParams instance
	 */
	protected QueryParams getQueryParams(String[] paramsNames) {
		MultivaluedMap<String, String> params = context.getUriInfo()
				.getQueryParameters();
		return QueryParams.get(paramsNames, params, context);
	}

	private void writeInfoToLog(IUserAuthData authData) {
		String method = context.getRequest().getMethod().toUpperCase();
		String uri = context.getUriInfo().getRequestUri().toString();
		String user = authData.getName();

		logger.info("Received: " + method + " " + uri + " user: " + user);
	}

	private void writeErrorToLog(String errorMsg) {
		String method = context.getRequest().getMethod().toUpperCase();
		String uri = context.getUriInfo().getRequestUri().toString();

		logger.info("Received: " + method + " " + uri + " Error: " + errorMsg);

	}
}
