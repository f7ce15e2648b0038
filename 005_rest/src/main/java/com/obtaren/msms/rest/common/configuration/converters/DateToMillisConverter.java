/*
 * Parses a date string with a SimpleDateFormat pattern fixed at construction and returns its
 * instant as a decimal count of milliseconds since the epoch. Bad patterns and unparseable dates
 * are reported as IllegalFormatException.
 */
package com.obtaren.msms.rest.common.configuration.converters;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateToMillisConverter implements IStringConverter {

	private static final Logger log = Logger
			.getLogger(DateToMillisConverter.class);
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private DateFormat dateFormat = new SimpleDateFormat(DEFAULT_FORMAT);

    public DateToMillisConverter() {
    	this.dateFormat = new SimpleDateFormat(DEFAULT_FORMAT);
    }
    
	/**
	 * The catch covers any exception, so a null pattern or one SimpleDateFormat rejects is logged
	 * and rethrown as IllegalFormatException.
	 */
	public DateToMillisConverter(String format) {
    	try {
		this.dateFormat = new SimpleDateFormat(format.trim());
    	} catch (Exception e) {
    		log.error("Date format parsing failed: " + e.getMessage());
			throw new IllegalFormatException("Date format parsing failed");
    	}
	}

	/**
	 * Parsing uses the JVM's default time zone, so "1970-01-01 00:00:00" gives "0" only when that
	 * zone is UTC.
	 */
	public String evaluate(String dateAsString) throws IllegalFormatException {
		Date date = null;
		try {
			date = dateFormat.parse(dateAsString);
		} catch (ParseException e) {
			log.error("Date parsing failed: " + e.getMessage());
			throw new IllegalFormatException(e.getMessage());
		}
		return Long.toString(date.getTime());
	}
}
