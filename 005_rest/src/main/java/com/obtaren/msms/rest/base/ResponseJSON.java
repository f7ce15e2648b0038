/*
 * Envelope for every REST reply: a Status plus, for read responses, a data payload and counts.
 * Update-shaped responses serialize only the status, while read-shaped ones serialize status,
 * counts and data. Factories that take an HttpContext choose the shape from the HTTP method. Any
 * method other than GET yields the update shape, and its status is rewritten to the matching
 * update variant. Constructors and factories given only a Status always produce the update shape.
 */
package com.obtaren.msms.rest.base;

import com.sun.jersey.api.core.HttpContext;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ResponseJSON implements JSONSerializable {

	private static final Logger log = Logger.getLogger(ResponseJSON.class);

	private JSONSerializable data = null;

	public JSONSerializable getData() {
		return data;
	}

	private Status status = null;
	/**
	 * Serialized as data_count and total_count. setCounters keeps 0 <= actual <= total, but
	 * setTotal assigns total without any check.
	 */
	private int actual = 0;
	private int total = 0;

	private static final String GET_REQUEST = "GET";
	private boolean isUpdateResponse = false;

	/**
	 * The comparison is case-sensitive, and every method other than "GET", such as POST, PUT,
	 * DELETE or HEAD, counts as an update.
	 */
	private static boolean isUpdateResponse(HttpContext context) {
		return GET_REQUEST.compareTo(context.getRequest().getMethod()) != 0;
	}

	/**
	 * Serializes as the quoted string "null", not as the JSON literal null.
	 */
	static final JSONSerializable nullData = new JSONSerializable() {
		@Override
		public String toJSON() {
			return "\"null\"";
		}
	};

	static final JSONSerializable emptyArray = new JSONSerializable() {
		@Override
		public String toJSON() {
			return "[]";
		}
	};

	/**
	 * Always produces a read-shaped response. The status must not be null, and the counters are
	 * validated by setCounters.
	 */
	public ResponseJSON(JSONSerializable data, Status status, int actual, int total) {
		if (status == null) {
			log.error("Illegal status: null");
			throw new IllegalArgumentException("status is null");
		}
		this.data = data;
		this.status = status;
		setCounters(actual, total);
	}

	/**
	 * Produces an update-shaped response with no data and zero counters; this constructor does not
	 * check status for null.
	 */
	public ResponseJSON(Status status) {
		isUpdateResponse = true;
		this.status = status;
	}

	/**
	 * 
	 * @param data
	 * if context does not represent update operation (POST, PUT, DELETE and other)
	 * 
	 * @param status
	 * if context does not represent update operation (POST, PUT, DELETE and other) 
	 * 
	 * @param actual
	 * if context does not represent update operation (POST, PUT, DELETE and other)
	 * 
	 * @param total
	 * if context does not represent update operation (POST, PUT, DELETE and other)
	 * 
	 * @param context
	 * 
	 * @param message
	 * if context represents update operation (POST, PUT, DELETE and other)
	 */
	private ResponseJSON(JSONSerializable data, Status status, int actual, int total, HttpContext context, String message) {
		// A null context leaves isUpdateResponse false, so badRequest(String) without a context
		// builds a read-shaped response.
		if (status == null) {
			log.error("Illegal status: null");
			throw new IllegalArgumentException("status is null");
		}
		if (context != null) {
			isUpdateResponse = isUpdateResponse(context);
		}
		if (!isUpdateResponse) {
			this.data = data;
			this.status = status;
			setCounters(actual, total);
		} else {
			this.data = null;
			// An explicit message overrides the status's own server status message.
			String msg = message == null ? status.getServerStatusMessage() : message;
			// OK becomes a plain OK with no message, UNAUTHORIZED and INVALID_REQUEST keep their
			// kind, and every other server status becomes an update failure.
			switch (status.getServerStatus()) {
			case OK:
				this.status = Status.ok(null);
				break;
			case UNAUTHORIZED:
				this.status = Status.updateUnauthorized(msg);
				break;
			case INVALID_REQUEST:
				this.status = Status.invalidRequest(msg);
				break;
			default:
				this.status = Status.updateFailed(msg);
				break;
			}
			// The failed-systems list from the original status is copied onto the rewritten
			// status, so the update reply still reports which systems failed.
			this.status.setFailedSystemsAsJson(status.getFailedSystemsAsJson());
		}
	}

	public Response.Status getTransportStatus() {
		return status.getTransportStatus();
	}

	public Status.ServerStatus getServerStatus() {
		return status.getServerStatus();
	}

	public String getStatusMessage() {
		return status.getStatusMessage();
	}

	private void setCounters(int actual, int total) {
		if (actual < 0 || total < 0) {
			log.error("illlegal counters value: actual = " + actual + " total = " + total);
			throw new IllegalArgumentException("counter cannot be negative");
		} else if (actual > total) {
			log.error("actual count cannot be greater then total: actual = " + actual + " total = " + total);
			throw new IllegalArgumentException("actual count cannot be greater then total");
		}
		this.actual = actual;
		this.total = total;
	}

	/**
	 * Passes zero counters and no override message, so update replies fall back to the status's
	 * server message.
	 */
	private ResponseJSON(JSONSerializable data, Status status, HttpContext context) {
		this(data, status, 0, 0, context, null);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int counter) {
		this.total = counter;
	}
	
	public static ResponseJSON internalServerError(HttpContext context) {
		return new ResponseJSON(nullData, Status.internalServerError(), context);
	}

	public static ResponseJSON noSystemsConfigured(HttpContext context) {
		return new ResponseJSON(nullData, Status.noSystemsConfigured(), context);
	}

	public static ResponseJSON noSystemsConnected(Collection<SystemIdentifier> failedSystems, HttpContext context) {
		return new ResponseJSON(nullData, Status.noSystemsConnected(failedSystems), context);
	}

	public static ResponseJSON systemNotFound(String systemName, HttpContext context) {
		return new ResponseJSON(nullData, Status.systemNotFound(systemName), context);
	}

	public static ResponseJSON resourceNotFound(SingleObjectTypeRequest request, Collection<SystemIdentifier> failedSystems, HttpContext context) {
		return new ResponseJSON(nullData, Status.resourceNotFound(request, failedSystems), context);
	}
	
	public static ResponseJSON resourceNotFound(DbObjectTypeEnum objType, Collection<SystemIdentifier> failedSystems, HttpContext context) {
		return new ResponseJSON(nullData, Status.resourceNotFound(objType, failedSystems), context);
	}
	
	public static ResponseJSON badRequest(String message, HttpContext context) {
		return new ResponseJSON(nullData, Status.invalidRequest(message), context);
	}
	
	public static ResponseJSON badRequest(String message) {
		return new ResponseJSON(nullData, Status.invalidRequest(message), (HttpContext) null);
	}

	public static ResponseJSON systemIsInaccessible(SystemIdentifier inaccessibleSystem, HttpContext context) {
		return new ResponseJSON(nullData, Status.systemIsInaccessible(inaccessibleSystem), context);
	}

	public static ResponseJSON notAuthorized(HttpContext context, String reason) {
		return new ResponseJSON(nullData, Status.notAuthorized(reason), context);
	}

	private static ResponseJSON updateOperationOK = null;
	/**
	 * Caches the instance in a static field on first use and returns that cached object
	 * afterwards.
	 */
	public static ResponseJSON updateOperationOK() {
		if (updateOperationOK == null) {
			updateOperationOK = new ResponseJSON(Status.ok(null));
		}
		return updateOperationOK;
	}

	public static ResponseJSON updateOperationFailed(String reason) {
		return new ResponseJSON(Status.updateFailed(reason));
	}

	public static ResponseJSON invalidUpdateRequest(String reason) {
		return new ResponseJSON(Status.invalidRequest(reason));
	}

	public static ResponseJSON getRequestFailed(String machineAddress, MishmashMapResponse response, HttpContext context) {
		return new ResponseJSON(nullData, Status.requestFailed(machineAddress, response), context);
	}

	public static ResponseJSON updateRequestFailed(String machineAddress, String message) {
		return new ResponseJSON(Status.requestFailed(machineAddress, message));
	}

	public static ResponseJSON updateRequestFailed(String machineAddress, MishmashMapResponse response) {
		return new ResponseJSON(Status.requestFailed(machineAddress, response));
	}

	public static ResponseJSON updateRequestFailed(SystemIdentifier inaccessibleSystem, String serverMessage) {
		return new ResponseJSON(Status.updateFailed(serverMessage, Arrays.asList(inaccessibleSystem)));
	}

	@Override
	public String toJSON() {
		// Update responses carry no data or counts, only the status object.
		if (isUpdateResponse) {
			return String.format("{\"status\":%s}", status.toJSON());
		} else {
			// Null data is replaced with nullData and the counters are reset to zero, which
			// changes this object, so later calls serialize the same way.
			if (data == null) {
				data = nullData;
				setCounters(0, 0);
			}
			return String.format("{\"status\":%s,\"response\":{\"counts\":%s,\"data\":%s}}", status.toJSON(),
					countersToJSON(), data.toJSON());
		}
	}

	private String countersToJSON() {
		// Counts are written as quoted strings; for example, actual 3 and total 10 give
		// {"data_count":"3","total_count":"10"}.
		return String.format("{\"data_count\":\"%d\",\"total_count\":\"%d\"}", actual, total);
	}
}
