/*
 * Counts, for each of four threshold bands (under, low, medium, high), how many objects have a
 * forecast and how many do not. The ThresholdLists constructor counts the entries with a forecast
 * in each band's list using getThresholdsWithForecast, and takes the rest of that list as the
 * without-forecast count. The no-arg constructor plus the setters lets callers set counts
 * directly. Totals, the same-band checks, equals and hashCode all read only these eight counts.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

import java.util.List;

public class ForecastValues
{
	private int objectsUnderThresholdWithForecast;
	private int objectsUnderThresholdWithoutForecast;

	private int objectsLowThresholdWithForecast;
	private int objectsLowThresholdWithoutForecast;

	private int objectsMediumThresholdWithForecast;
	private int objectsMediumThresholdWithoutForecast;

	private int objectsHighThresholdWithForecast;
	private int objectsHighThresholdWithoutForecast;

	public ForecastValues()
	{}

	/**
	 * The ThresholdLists object and each of its four lists must be non-null, since each list is
	 * iterated and sized.
	 */
	public ForecastValues(ThresholdLists thresholdList)
	{
		super();

		objectsUnderThresholdWithForecast = getThresholdsWithForecast(thresholdList.getUnderThresholdList());
		// Example: a low list of 5 entries, 2 of which have a forecast, gives 2 with and 3
		// without.
		objectsUnderThresholdWithoutForecast = thresholdList.getUnderThresholdList().size() -
				objectsUnderThresholdWithForecast;
		objectsLowThresholdWithForecast = getThresholdsWithForecast(thresholdList.getLowThresholdList());
		objectsLowThresholdWithoutForecast = thresholdList.getLowThresholdList().size() -
				objectsLowThresholdWithForecast;
		objectsMediumThresholdWithForecast = getThresholdsWithForecast(thresholdList.getMediumThresholdList());
		objectsMediumThresholdWithoutForecast = thresholdList.getMediumThresholdList().size() -
				objectsMediumThresholdWithForecast;
		objectsHighThresholdWithForecast = getThresholdsWithForecast(thresholdList.getHighThresholdList());
		objectsHighThresholdWithoutForecast = thresholdList.getHighThresholdList().size() -
				objectsHighThresholdWithForecast;
	}

	public void setObjectsUnderThresholdWithForecast(int objectsUnderThresholdWithForecast)
	{
		this.objectsUnderThresholdWithForecast = objectsUnderThresholdWithForecast;
	}

	public void setObjectsUnderThresholdWithoutForecast(int objectsUnderThresholdWithoutForecast)
	{
		this.objectsUnderThresholdWithoutForecast = objectsUnderThresholdWithoutForecast;
	}

	public void setObjectsLowThresholdWithForecast(int objectsLowThresholdWithForecast)
	{
		this.objectsLowThresholdWithForecast = objectsLowThresholdWithForecast;
	}

	public void setObjectsLowThresholdWithoutForecast(int objectsLowThresholdWithoutForecast)
	{
		this.objectsLowThresholdWithoutForecast = objectsLowThresholdWithoutForecast;
	}

	public void setObjectsMediumThresholdWithForecast(int objectsMediumThresholdWithForecast)
	{
		this.objectsMediumThresholdWithForecast = objectsMediumThresholdWithForecast;
	}

	public void setObjectsMediumThresholdWithoutForecast(int objectsMediumThresholdWithoutForecast)
	{
		this.objectsMediumThresholdWithoutForecast = objectsMediumThresholdWithoutForecast;
	}

	public void setObjectsHighThresholdWithForecast(int objectsHighThresholdWithForecast)
	{
		this.objectsHighThresholdWithForecast = objectsHighThresholdWithForecast;
	}

	public void setObjectsHighThresholdWithoutForecast(int objectsHighThresholdWithoutForecast)
	{
		this.objectsHighThresholdWithoutForecast = objectsHighThresholdWithoutForecast;
	}

	public int getObjectsUnderThresholdWithForecast()
	{
		return objectsUnderThresholdWithForecast;
	}

	public int getObjectsUnderThresholdWithoutForecast()
	{
		return objectsUnderThresholdWithoutForecast;
	}

	public int getObjectsLowThresholdWithForecast()
	{
		return objectsLowThresholdWithForecast;
	}

	public int getObjectsLowThresholdWithoutForecast()
	{
		return objectsLowThresholdWithoutForecast;
	}

	public int getObjectsMediumThresholdWithForecast()
	{
		return objectsMediumThresholdWithForecast;
	}

	public int getObjectsMediumThresholdWithoutForecast()
	{
		return objectsMediumThresholdWithoutForecast;
	}

	public int getObjectsHighThresholdWithForecast()
	{
		return objectsHighThresholdWithForecast;
	}

	public int getObjectsHighThresholdWithoutForecast()
	{
		return objectsHighThresholdWithoutForecast;
	}

	/**
	 * Counts the entries whose hasForecast is true. An empty list gives 0.
	 */
	private int getThresholdsWithForecast(List<ThresholdInfo> thresholdList)
	{
		int counter = 0;
		for (ThresholdInfo thresholdInfo : thresholdList)
		{
			if (thresholdInfo.hasForecast())
			{
				counter++;
			}
		}
		return counter;
	}

	public int getNumberOfNoForecastObjects()
	{
		return objectsUnderThresholdWithoutForecast + objectsLowThresholdWithoutForecast +
				objectsMediumThresholdWithoutForecast + objectsHighThresholdWithoutForecast;
	}

	public int getNumberOfObjectsWithForecast()
	{
		return objectsUnderThresholdWithForecast + objectsLowThresholdWithForecast +
				objectsMediumThresholdWithForecast + objectsHighThresholdWithForecast;
	}

	/**
	 * True when one band holds every no-forecast object. For example, without-forecast counts of
	 * 0, 3, 0, 0 give a total of 3, which matches the low band. With no such objects at all, the
	 * total 0 equals any zero band, so the result is true.
	 */
	public boolean areAllObjectsWithoutForecastHaveSameThresholdValue()
	{
		int numberOfNoForecastObjects = getNumberOfNoForecastObjects();
		return numberOfNoForecastObjects == objectsUnderThresholdWithoutForecast ||
				numberOfNoForecastObjects == objectsLowThresholdWithoutForecast ||
				numberOfNoForecastObjects == objectsMediumThresholdWithoutForecast ||
				numberOfNoForecastObjects == objectsHighThresholdWithoutForecast;
	}

	/**
	 * Same test as for the no-forecast counts, applied to the with-forecast counts. It is also
	 * true when there are zero forecast objects.
	 */
	public boolean areAllObjectsWithForecastHaveSameThresholdValue()
	{
		int numberOfForecastObjects = getNumberOfObjectsWithForecast();
		return numberOfForecastObjects == objectsUnderThresholdWithForecast ||
				numberOfForecastObjects == objectsLowThresholdWithForecast ||
				numberOfForecastObjects == objectsMediumThresholdWithForecast ||
				numberOfForecastObjects == objectsHighThresholdWithForecast;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same eight fields as equals, so equal objects get equal hash codes.
		result = prime * result + objectsHighThresholdWithForecast;
		result = prime * result + objectsHighThresholdWithoutForecast;
		result = prime * result + objectsLowThresholdWithForecast;
		result = prime * result + objectsLowThresholdWithoutForecast;
		result = prime * result + objectsMediumThresholdWithForecast;
		result = prime * result + objectsMediumThresholdWithoutForecast;
		result = prime * result + objectsUnderThresholdWithForecast;
		result = prime * result + objectsUnderThresholdWithoutForecast;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a ForecastValues.
		if (getClass() != obj.getClass())
			return false;
		ForecastValues other = (ForecastValues) obj;
		if (objectsHighThresholdWithForecast != other.objectsHighThresholdWithForecast)
			return false;
		if (objectsHighThresholdWithoutForecast != other.objectsHighThresholdWithoutForecast)
			return false;
		if (objectsLowThresholdWithForecast != other.objectsLowThresholdWithForecast)
			return false;
		if (objectsLowThresholdWithoutForecast != other.objectsLowThresholdWithoutForecast)
			return false;
		if (objectsMediumThresholdWithForecast != other.objectsMediumThresholdWithForecast)
			return false;
		if (objectsMediumThresholdWithoutForecast != other.objectsMediumThresholdWithoutForecast)
			return false;
		if (objectsUnderThresholdWithForecast != other.objectsUnderThresholdWithForecast)
			return false;
		if (objectsUnderThresholdWithoutForecast != other.objectsUnderThresholdWithoutForecast)
			return false;
		return true;
	}
}
