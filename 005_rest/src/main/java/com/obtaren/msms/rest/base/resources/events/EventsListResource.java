/*
 * Fetches the event log of one system and turns each entry into an EventResource. queryServer
 * first checks the before, after and min_severity query values and rejects bad ones, then sends
 * all query parameters to the system manager as an "event_list" call. A failed call, a failure
 * status, a missing "event" collection or an empty result each end in a RESTfulWebException
 * carrying the matching error response. The returned count and the filled items list are then
 * paged by the base class.
 */
package com.obtaren.msms.rest.base.resources.events;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.DateParser;
import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventsListResource extends AbstractResourceList<EventResource>
{
	final static private Logger log = Logger.getLogger(EventsListResource.class);

	private static final String KEYWORD_MIN_SEVERITY = "min_severity";
	private static final String KEYWORD_BEFORE = "before";
	private static final String KEYWORD_AFTER = "after";
	private static final DbObjectTypeEnum eventType = DbObjectTypeEnum.EVENT;

	/**
	 * Kept from construction; both validation and the outgoing call read it.
	 */
	private QueryParams queryParams = null;

	public EventsListResource(IUserAuthData userAuthData, String machineAddress, QueryParams queryParams)
	{
		super(userAuthData, machineAddress);
		this.queryParams = queryParams;
	}

	/**
	 * Returns the number of events added to items; it never returns zero, since an empty result
	 * throws instead.
	 */
	@Override
	protected int queryServer(int offset, int limit)
	{
		String value = null;

		// Only present values are checked; a malformed date is rejected by DateParser before any
		// call is made.
		value = queryParams.getValueAsString(KEYWORD_BEFORE);
		if (value != null)
		{
			final String fieldUsed = KEYWORD_BEFORE;
			DateParser.validateDate(value, fieldUsed);
		}
		value = queryParams.getValueAsString(KEYWORD_AFTER);
		if (value != null)
		{
			final String fieldUsed = KEYWORD_AFTER;
			DateParser.validateDate(value, fieldUsed);
		}

		// Runs after the date checks, so a request with both a bad date and a bad severity reports
		// the date.
		validateSeverity();

		MishmashMapResponse response = null;

		//@formatter:off
		ISystemsManagementAuth sysManager =
				MsmsConnector.getSysManager();
		//@formatter:on

		Map<String, String> sysParams = queryParams.getParams();
		try
		{
			// All query parameters are forwarded unchanged, so the system itself applies the date
			// and severity filters.
			response = sysManager.performCall(null, machineId, "event_list",
					sysParams, null, userAuthData);
		}
		catch (Exception e)
		{
			log.error("Error event_list retrieval: ", e);
			throw new RESTfulWebException(
					ResponseJSON.internalServerError(getContext()));
		}

		// Any non-zero status is a failure and is reported with the machine address and the
		// response.
		if (response.getStatus() != 0)
		{
			log.error("Error event_list retrieval");
			throw new RESTfulWebException(
					ResponseJSON.getRequestFailed(machineAddress, response,
							getContext()));
		}

		// A missing "event" key is treated as not found, not as an empty list.
		MsmsCollectionValue items_ = (MsmsCollectionValue)response
				.get("event");
		if (items_ == null)
		{
			log.info("No data to return");
			throw new RESTfulWebException(ResponseJSON
					.resourceNotFound(eventType, getInaccessibleSystems(), getContext()));
		}

		//@formatter:off
		for (Map<String, ? extends IMsmsParameterValue> event : items_)
		//@formatter:on
		{
			try
			{
				// One entry that cannot be wrapped fails the whole request with a server error.
				items.add(new EventResource(machineAddress, event));
			}
			catch (Exception e)
			{
				log.error("Cannot add resource: " + e);
				throw new RESTfulWebException(
						ResponseJSON.internalServerError(getContext()));
			}
		}

		// Covers a present but empty collection, which gives the same not-found response as a
		// missing one.
		if (items.size() == 0)
		{
			log.info("No data to return");
			throw new RESTfulWebException(ResponseJSON
					.resourceNotFound(eventType, getInaccessibleSystems(), getContext()));
		}

		return items.size();
	}

	@Override
	protected ResourceConfiguration getSerializationConfig()
	{
		return ConfigurationManager.getConfiguration(EventResource.class);
	}

	/**
	 * Left empty: events are added straight from the raw maps in queryServer.
	 */
	@Override
	protected void addItem(String systemAddress, ConsolidatedObject result)
	{
	}

	/**
	 * Throws a bad-request response for an unknown severity; an absent value passes.
	 */
	private void validateSeverity()
	{
		String severity = queryParams.getValueAsString(KEYWORD_MIN_SEVERITY);
		if (severity != null)
		{
			if (!severities.contains(severity))
			{
				String text = "Illegal severity value: " + severity;
				//@formatter:off
				throw new RESTfulWebException(
						ResponseJSON.badRequest(text, getContext()));
				//@formatter:on
			}
		}
	}

	/**
	 * The match is exact and case-sensitive, so "minor" is rejected while "Minor" passes.
	 */
	static private HashSet<String> severities = null;
	static
	{
		severities = new HashSet<String>(5);
		severities.add("Informational");
		severities.add("Minor");
		severities.add("Major");
		severities.add("Warning");
		severities.add("Critical");
	}
}
