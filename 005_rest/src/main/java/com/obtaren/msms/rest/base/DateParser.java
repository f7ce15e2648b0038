/*
 * Validates a date or date-and-time request parameter and throws a bad-request RESTfulWebException
 * when the value fails. The whole value is first matched against a regex. It is then split at the
 * first dot: the date part is parsed by one shared, non-lenient SimpleDateFormat under a class
 * lock, and the optional time part is range-checked field by field.
 */
package com.obtaren.msms.rest.base;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DateParser {

	private static final Logger log = Logger.getLogger(DateParser.class);

	/**
	 * The whole string must match: a four-digit year, then a month and a day of one or two digits
	 * each. Optionally a dot follows, then an hour and up to two more colon-separated fields of
	 * one or two digits.
	 */
	private static final String dateAndTimeRegex = "(\\d{4})-(\\d{1,2})-(\\d{1,2}){1}(\\.(\\d){1,2}(:(\\d){1,2}){0,2}){0,1}";
	private static final Pattern dateAndTimePattern = Pattern.compile(dateAndTimeRegex);

	private static final String DATE_FORMAT = "yyyy-M-d";
	private static SimpleDateFormat sdf = null;

	private static final int HOURS = 0;
	private static final int MINUTES = 1;
	private static final int SECS = 2;

	private static final String message = "Illegal value of parameter ";
	private static final String expected = ". The valid format is YYYY-M[M]-D[D][.[h[h][:m[m][:s[s]]]]";

	public static void validateDate(String paramValue, String paramName) {
		// logErrorAndFireException always throws, so none of the code below runs for a value that
		// does not match.
		if (!dateAndTimePattern.matcher(paramValue).matches()) {
			logErrorAndFireException(paramName);
		}
		int delimPos = paramValue.indexOf('.');
		String dateToken = null;
		String timeToken = null;
		if (delimPos == -1) {
			dateToken = paramValue;
		} else {
			dateToken = paramValue.substring(0, delimPos);
			timeToken = paramValue.substring(delimPos + 1);
		}
		// SimpleDateFormat keeps mutable parse state, so creating it lazily and using it both
		// happen under the lock on DateParser.class.
		synchronized (DateParser.class) {
			if (sdf == null) {
				sdf = new SimpleDateFormat(DATE_FORMAT);
				// With lenient parsing off, a month of 13 or a day of 32 sets the error index
				// instead of rolling over into the next month or year.
				sdf.setLenient(false);
			}
			// This parse overload reports failure through ParsePosition rather than throwing, so
			// the error index is what must be checked.
			ParsePosition pos = new ParsePosition(0);
			sdf.parse(dateToken, pos);
			if (pos.getErrorIndex() != -1) {
				logErrorAndFireException(paramName);
			}
		}
		if (timeToken == null) {
			return;
		}
		// The regex has already ensured these fields are digits, so parseInt succeeds; for example
		// "7:5" gives hour 7 and minute 5 and returns at the length-2 check.
		String[] time = timeToken.split(":");
		int hour = Integer.parseInt(time[HOURS]);
		if (hour > 23 || hour < 0) {
			logErrorAndFireException(paramName);
		}
		if (time.length == 1) {
			return;
		}
		int mins = Integer.parseInt(time[MINUTES]);
		if (mins > 59 || mins < 0) {
			logErrorAndFireException(paramName);
		}
		if (time.length == 2) {
			return;
		}
		int sec = Integer.parseInt(time[SECS]);
		if (sec > 59 || sec < 0) {
			logErrorAndFireException(paramName);
		}
	}

	/**
	 * Builds a message naming the parameter and the accepted format, logs it and throws; this
	 * method never returns normally.
	 */
	private static void logErrorAndFireException(String paramName) {
		String text = message + paramName + expected;
		log.error(text);
		throw new RESTfulWebException(ResponseJSON.badRequest(text));
	}

}
