/*
 * Describes one object and its threshold date: system, object name, date as a long, size in GB,
 * and whether a forecast exists. Instances sort by that date alone.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

public class ThresholdInfo implements Comparable<ThresholdInfo>
{
	private String systemName;
	private String objectName;
	private long thresholdDate;
	private float objectSizeInGB;
	private boolean hasForecast;

	public ThresholdInfo(String systemName, String objectName, long thresholdDate, float objectSizeInGB, boolean hasForecast)
	{
		this.systemName = systemName;
		this.objectName = objectName;
		this.thresholdDate = thresholdDate;
		this.objectSizeInGB = objectSizeInGB;
		this.hasForecast = hasForecast;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	public long getThresholdDate()
	{
		return thresholdDate;
	}

	public void setThresholdDate(long thresholdDate)
	{
		this.thresholdDate = thresholdDate;
	}

	public float getObjectSizeInGB()
	{
		return objectSizeInGB;
	}

	@Override
	public int compareTo(ThresholdInfo o)
	{
		// Sorts in ascending order of date, so earlier thresholds come first. System and object
		// names are ignored, so two entries with the same date compare as 0.
		return Long.compare(thresholdDate, o.getThresholdDate());
	}

	public boolean hasForecast()
	{
		return hasForecast;
	}
}
