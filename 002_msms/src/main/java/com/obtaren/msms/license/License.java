/*
 * Holds one licence row and normalises it in the constructor: the type name becomes the enum, a
 * null capacity becomes 0, and the expiration is dropped for non-leased types. There are no
 * setters. compareTo orders licences by start date, then by id, with nulls placed after real
 * values in both keys, so a sorted list starts with the earliest-starting licences.
 */
package com.obtaren.msms.license;

import com.obtaren.core.common.Constants;

import java.io.Serializable;
import java.util.Date;

/**
 * One capacity licence as stored in the LICENSES table. Only the leased types expire: a
 * perpetual licence has no expiration date, whatever date was given.
 * Ordered by start date, then by id.
 */
public class License implements Serializable, Comparable<License> {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Constants.LicenseType type;
	private String description;
	private Date startDate;
	private Date expirationDate;
	private long capacity;

	/**
	 * @param type name of a Constants.LicenseType
	 * @param expirationDate kept for the leased types only
	 * @param capacity null is taken as 0
	 */
	public License(Long id, String type, String description, Date startDate, Date expirationDate, Long capacity) {
		this.id = id;
		// valueOf throws IllegalArgumentException for a name that is not a LicenseType constant
		// and NullPointerException for null, so a bad type stops construction.
		this.type = Constants.LicenseType.valueOf(type);
		this.description = description;
		this.startDate = startDate;
		// Any other type leaves the field at its default null.
		if (Constants.LicenseType.LEASED_FIXED.equals(this.type) || Constants.LicenseType.LEASED_PER_USE.equals(this.type)) {
			this.expirationDate = expirationDate;
		}
		this.capacity = (capacity == null) ? 0L : capacity.longValue();
	}

	public Long getId() {
		return id;
	}

	public Constants.LicenseType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @return null if the licence does not expire
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	public long getCapacity() {
		return capacity;
	}

	@Override
	public int compareTo(License other) {
		int result = compare(startDate, other.startDate);
		if (result != 0) {
			return result;
		}
		if (id == null || other.id == null) {
			// A null id sorts after any real id, and two null ids tie; for ids null and 5 this
			// returns 1 for the null one, putting it last.
			return (id == null) ? (other.id == null ? 0 : 1) : -1;
		}
		return id.compareTo(other.id);
	}

	private static int compare(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			// Same null-last rule as for ids: a licence without a start date sorts after every
			// dated one.
			return (date1 == null) ? (date2 == null ? 0 : 1) : -1;
		}
		return date1.compareTo(date2);
	}

	@Override
	public String toString() {
		return "License [id=" + id + ", type=" + type + ", description=" + description + ", start=" + startDate
				+ ", expiration=" + expirationDate + ", capacity=" + capacity + "]";
	}
}
