/*
 * Static string and date helpers that work in the JVM default time zone through Calendar. Month
 * and day steps use Calendar.add, so a month step keeps the day of month when it exists and falls
 * back to the month's last day otherwise. E.g. 31 January plus one month gives the last day of
 * February.
 */
package com.obtaren.core.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * String and date helpers. Dates are taken in the default time zone.
 */
public class Util {

	/** @return true for null, empty or blank text */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isValidInteger(String s) {
		if (s == null) {
			return false;
		}
		try {
			// Surrounding blanks are trimmed before parsing, so " 42 " counts as valid; numbers
			// beyond the int range do not.
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** @return midnight of the first day of the date's month */
	public static Date getFirstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** @return the date moved back by the given number of months (forward when negative) */
	public static Date subtructMonths(Date date, int months) {
		return addMonths(date, -months);
	}

	/** @return the date one month later */
	public static Date nextMonth(Date date) {
		return addMonths(date, 1);
	}

	/** @return the date one day later */
	public static Date nextDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	/**
	 * @return the number of calendar days from the first date to the second (negative when the
	 *         second is earlier); a change of daylight saving time does not shift the count
	 */
	public static long daysBetween(Date from, Date to) {
		return localDay(to) - localDay(from);
	}

	private static long localDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adding the zone and DST offsets turns UTC milliseconds into local wall time, so days are
		// counted by local dates. E.g. at UTC+2, 23:30 UTC already falls on the next local day.
		// floorDiv rounds times before 1970 down to their day.
		long localMillis = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return Math.floorDiv(localMillis, TimeUnit.DAYS.toMillis(1));
	}

	private static Date addMonths(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}
}
