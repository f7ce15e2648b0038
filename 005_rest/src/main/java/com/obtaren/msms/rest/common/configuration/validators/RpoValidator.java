/*
 * Validates an RPO string in "hh:mm:ss" form: first the layout, then each field's number and
 * range, and finally the total in seconds. isValid stores the outcome's message, so
 * getRuleDescriptor reports the result of the most recent isValid call, or "OK" before any call.
 */
package com.obtaren.msms.rest.common.configuration.validators;

public class RpoValidator implements IStringValidator {

	/**
	 * RPO_MIN and RPO_MAX are in seconds: 30 s and 86400 s, which is 24 hours.
	 */
	private static final int FIELD_NUM = 3;
	private static int RPO_MIN = 30;
	private static int RPO_MAX = 86400;

	private static String OK_MSG = "OK";
	private static String INVALID_FORMAT_MSG = "The format of RPO is hh:mm:ss";
	private static String INVALID_HOURS_FORMAT_MSG = "The value of hours should be a number";
	private static String INVALID_MINUTES_FORMAT_MSG = "The value of minutes should be a number";
	private static String INVALID_SECONDS_FORMAT_MSG = "The value of seconds should be a number";
	private static String HOURS_OUT_OF_RANGE_MSG = "The value of hours shoud be a number from 00 to 24";
	private static String MINUTES_OUT_OF_RANGE_MSG = "The value of minutes shoud be a number from 00 to 59";
	private static String SECONDS_OUT_OF_RANGE_MSG = "The value of seconds shoud be a number from 00 to 59";
	private static String RPO_OUT_OF_RANGE_MSG = "The legal range of RPO is from 00:00:30 to 24:00:00";

	/**
	 * Each result carries the text that isValid copies into the instance's message field.
	 */
	public enum RpoValidationResult {
		OK(OK_MSG),
		INVALID_FORMAT(INVALID_FORMAT_MSG),
		INVALID_HOURS_FORMAT(INVALID_HOURS_FORMAT_MSG),
		INVALID_MINUTES_FORMAT(INVALID_MINUTES_FORMAT_MSG),
		INVALID_SECONDS_FORMAT(INVALID_SECONDS_FORMAT_MSG),
		HOURS_OUT_OF_RANGE(HOURS_OUT_OF_RANGE_MSG),
		MINUTES_OUT_OF_RANGE(MINUTES_OUT_OF_RANGE_MSG),
		SECONDS_OUT_OF_RANGE(SECONDS_OUT_OF_RANGE_MSG),
		RPO_OUT_OF_RANGE(RPO_OUT_OF_RANGE_MSG);

		private String message = OK_MSG;

		RpoValidationResult(String message) {
			this.message = message;
		}

		String getMessage() {
			return message;
		}
	};

	/**
	 * This field is shared between calls, so the descriptor changes with every isValid call and
	 * reflects only the last one.
	 */
	private String message = RpoValidationResult.OK.getMessage();

	private RpoValidationResult validateRPO(String value) {
		value = value.trim();
		String[] arg = value.split(":");
		// split drops trailing empty strings, so "1:2:3:" would still yield three fields; the
		// endsWith check rejects it as a bad format.
		if ((arg.length != FIELD_NUM) || value.endsWith(":")) {
			return RpoValidationResult.INVALID_FORMAT;
		}
		String strVal = null;
		int hours = 0;
		try {
			strVal = arg[0].trim();
			if (strVal.length() == 0) {
				return RpoValidationResult.INVALID_HOURS_FORMAT;
			}
			hours = Integer.parseInt(strVal);
			// Hours may reach 24, and only the total check limits that case: "24:00:00" is 86400
			// and passes, but "24:00:01" is 86401 and is out of range.
			if (hours < 0 || hours > 24) {
				return RpoValidationResult.HOURS_OUT_OF_RANGE;
			}
		} catch (NumberFormatException e) {
			return RpoValidationResult.INVALID_HOURS_FORMAT;
		}
		int mins = 0;
		try {
			strVal = arg[1].trim();
			if (strVal.length() == 0) {
				return RpoValidationResult.INVALID_MINUTES_FORMAT;
			}
			mins = Integer.parseInt(strVal);
			if (mins < 0 || mins > 59) {
				return RpoValidationResult.MINUTES_OUT_OF_RANGE;
			}
		} catch (NumberFormatException e) {
			return RpoValidationResult.INVALID_MINUTES_FORMAT;
		}
		int secs = 0;
		try {
			strVal = arg[2].trim();
			if (strVal.length() == 0) {
				return RpoValidationResult.INVALID_SECONDS_FORMAT;
			}
			secs = Integer.parseInt(strVal);
			if (secs < 0 || secs > 59) {
				return RpoValidationResult.SECONDS_OUT_OF_RANGE;
			}
		} catch (NumberFormatException e) {
			return RpoValidationResult.INVALID_SECONDS_FORMAT;
		}
		// "00:00:29" passes every field check but totals 29 < 30, giving RPO_OUT_OF_RANGE.
		// "01:30:00" totals 5400 and gives OK.
		int rpo = hours * 3600 + mins * 60 + secs;
		if (rpo > RPO_MAX || rpo < RPO_MIN) {
			return RpoValidationResult.RPO_OUT_OF_RANGE;
		}
		return RpoValidationResult.OK;
	}

	@Override
	public boolean isValid(String rpo) {
		RpoValidationResult result = validateRPO(rpo);
		message = result.getMessage();
		return (result == RpoValidationResult.OK);
	}

	@Override
	public String getRuleDescriptor() {
		return message;
	}

}
