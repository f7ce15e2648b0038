/*
 * Holds the measured and forecast "used hard" and "allocated hard" sample series for one system,
 * domain or pool, along with its usage and allocation capacities, and derives chart figures from
 * them. Threshold values are percentages of whichever capacity the isAllocation flag selects. The
 * six min/max fields are filled lazily: the first getter that finds its field null calls
 * calculateMaximums, which fills all six at once through handleMaxUsedHard and
 * handleMaxAllocatedHard. Ordering uses the attached report data once setReportDataForCompare has
 * been called, otherwise system name and then domain or pool name.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.report.ReportGenerator;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.PiecewiseRegressionEngine;

import java.util.List;

public class CapacityDataPDF implements Comparable<CapacityDataPDF>
{
	/**
	 * When a series has no forecast, its max timestamp is pushed forward by this percent of the
	 * observed time span, so the chart still has room past the last sample.
	 */
	private static final int NO_FORECAST_MAX_TIMESTAMP_GROWTH_PERCENT = 20;

	public enum CapacityDataType
	{
		SYSTEM, DOMAIN, POOL;

		public boolean isSystem()
		{
			return this.equals(SYSTEM);
		}

		public boolean isDomain()
		{
			return this.equals(DOMAIN);
		}

		public boolean isPool()
		{
			return this.equals(POOL);
		}
	}

	private String systemName;
	private String domainOrPoolName;
	private CapacityDataType type;
	private List<Sample> usedHardSamples;
	private List<Sample> forecastUsedHardSamples;
	private List<Sample> allocatedHardSamples;
	private List<Sample> forecastAllocatedHardSamples;
	private long maxCapacityAllocation;
	private long maxCapacityUsage;

	/**
	 * Null means "not yet computed". Once calculateMaximums has run, these values are kept, so
	 * sample lists changed afterwards are not re-read.
	 */
	private Integer maxUsedHardCapacityValue = null;
	private Long maxUsedHardTimestamp = null;
	private Long minUsedHardTimestamp = null;
	private Integer maxAllocatedHardCapacityValue = null;
	private Long maxAllocatedHardTimestamp = null;
	private Long minAllocatedHardTimestamp = null;

	private ReportGenerator.ReportData reportData;

	/**
	 * This form sets no domain or pool name and no used series, and uses maxCapacity as both the
	 * usage and the allocation capacity.
	 */
	public CapacityDataPDF(String systemName, CapacityDataType type, List<Sample> allocatedHardSamples,
			List<Sample> forecastAllocatedHardSamples, long maxCapacity)
	{
		this(systemName, null, type, null, null, allocatedHardSamples,
				forecastAllocatedHardSamples, maxCapacity, maxCapacity);
	}

	public CapacityDataPDF(String systemName,
			String domainOrPoolName,
			CapacityDataType type,
			List<Sample> usedHardSamples,
			List<Sample> forecastUsedHardSamples,
			List<Sample> allocatedHardSamples,
			List<Sample> forecastAllocatedHardSamples,
			long maxCapacityUsage,
			long maxCapacityAllocation)
	{
		this.systemName = systemName;
		this.domainOrPoolName = domainOrPoolName;
		this.type = type;
		this.usedHardSamples = usedHardSamples;
		this.forecastUsedHardSamples = forecastUsedHardSamples;
		this.allocatedHardSamples = allocatedHardSamples;
		this.forecastAllocatedHardSamples = forecastAllocatedHardSamples;
		this.maxCapacityUsage = maxCapacityUsage;
		this.maxCapacityAllocation = maxCapacityAllocation;
	}

	public void setReportDataForCompare(ReportGenerator.ReportData reportData)
	{
		this.reportData = reportData;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getDomainOrPoolName()
	{
		return domainOrPoolName;
	}

	public void setDomainOrPoolName(String domainOrPoolName)
	{
		this.domainOrPoolName = domainOrPoolName;
	}

	public CapacityDataType getType()
	{
		return type;
	}

	public List<Sample> getUsedHardSamples()
	{
		return usedHardSamples;
	}

	public List<Sample> getForecastUsedHardSamples()
	{
		return forecastUsedHardSamples;
	}

	public List<Sample> getAllocatedHardSamples()
	{
		return allocatedHardSamples;
	}

	public List<Sample> getForecastAllocatedHardSamples()
	{
		return forecastAllocatedHardSamples;
	}

	/**
	 * if its allocation data (allocatedHardSamples, forecastAllocatedHardSamples) then return allocation capacity else return usage capacity
	 * @param isAllocation - says if this is allocation (allocatedHardSamples, forecastAllocatedHardSamples) or usage data
	 * @return allocation or usage capacity, depending of isAllocation param
	 */
	public long getMaxCapacity(boolean isAllocation)
	{
		return isAllocation ? maxCapacityAllocation : maxCapacityUsage;
	}

	/**
	 * calculates threshold numerical value based on threshold in % and max capacity
	 * @param percents
	 * @param isAllocation - says if this is allocation (allocatedHardSamples, forecastAllocatedHardSamples) or usage data
	 * @return Integer that represents the Y value on charts related to the percents
	 */
	public int getThreshold(int percents, boolean isAllocation)
	{
		// The long capacity is multiplied by the int percent before the float division, and the
		// cast truncates. For example, a capacity of 1000 at 85 percent gives 85000 / 100f =
		// 850.0, so the result is 850.
		return (int) ((getMaxCapacity(isAllocation) * percents) / 100f);
	}

	@Override
	public int compareTo(CapacityDataPDF other)
	{
		// When this object has report data, it alone decides the order, and the other object's
		// reportData is passed as is.
		if (reportData != null)
		{
			return reportData.compareTo(other.reportData);
		}
		int compareTo = this.systemName.compareTo(other.systemName);
		if (compareTo == 0)
		{
			if (this.domainOrPoolName == null || other.domainOrPoolName == null)
			{
				// A null name sorts before any non-null name, and two nulls are equal. For
				// example, in the same system, null against "poolA" gives -1.
				compareTo = this.domainOrPoolName == other.domainOrPoolName ? 0 : (this.domainOrPoolName == null ? -1 : 1);
			}
			else
			{
				compareTo = this.domainOrPoolName.compareTo(other.domainOrPoolName);
			}
		}
		return compareTo;
	}

	public Integer getMaxUsedHardCapacityValue()
	{
		if (maxUsedHardCapacityValue == null)
		{
			calculateMaximums();
		}
		return maxUsedHardCapacityValue;
	}

	public Long getMaxUsedHardTimestamp()
	{
		if (maxUsedHardTimestamp == null)
		{
			calculateMaximums();
		}
		return maxUsedHardTimestamp;
	}

	public Long getMinUsedHardTimestamp()
	{
		if (minUsedHardTimestamp == null)
		{
			calculateMaximums();
		}
		return minUsedHardTimestamp;
	}

	public Integer getMaxAllocatedHardCapacityValue()
	{
		if (maxAllocatedHardCapacityValue == null)
		{
			calculateMaximums();
		}
		return maxAllocatedHardCapacityValue;
	}

	public Long getMaxAllocatedHardTimestamp()
	{
		if (maxAllocatedHardTimestamp == null)
		{
			calculateMaximums();
		}
		return maxAllocatedHardTimestamp;
	}

	public Long getMinAllocatedHardTimestamp()
	{
		if (minAllocatedHardTimestamp == null)
		{
			calculateMaximums();
		}
		return minAllocatedHardTimestamp;
	}

	/**
	 * Fills all six cached fields in one pass, used series first, then allocated. Forecast samples
	 * widen the ranges only when present.
	 */
	private void calculateMaximums()
	{
		if (usedHardSamples != null)
		{
			// The first sample seeds max value, max timestamp and min timestamp. A non-null series
			// must be non-empty, because next() on an empty iterator throws
			// NoSuchElementException.
			maxUsedHardCapacityValue = usedHardSamples.iterator().next().getValue();
			maxUsedHardTimestamp = usedHardSamples.iterator().next().getTimestamp();
			minUsedHardTimestamp = maxUsedHardTimestamp;
			for (Sample sample : usedHardSamples)
			{
				handleMaxUsedHard(sample);
			}
			if ((forecastUsedHardSamples != null) && (!forecastUsedHardSamples.isEmpty()))
			{
				for (Sample sample : forecastUsedHardSamples)
				{
					handleMaxUsedHard(sample);
				}
			}
			else
			{
				// Example: samples spanning timestamps 1000 to 2000 give (20 * 1000) / 100f = 200,
				// so the max timestamp becomes 2200.
				long intervalToAdd = (long) ((NO_FORECAST_MAX_TIMESTAMP_GROWTH_PERCENT * (maxUsedHardTimestamp - minUsedHardTimestamp)) / 100f);
				maxUsedHardTimestamp += intervalToAdd;
			}
		}
		else
		{
			// A null series yields zeros rather than nulls, so the getters never return null after
			// this runs.
			maxUsedHardCapacityValue = 0;
			maxUsedHardTimestamp = 0L;
			minUsedHardTimestamp = maxUsedHardTimestamp;
		}
		if (allocatedHardSamples != null)
		{
			maxAllocatedHardCapacityValue = allocatedHardSamples.iterator().next().getValue();
			maxAllocatedHardTimestamp = allocatedHardSamples.iterator().next().getTimestamp();
			minAllocatedHardTimestamp = maxAllocatedHardTimestamp;

			for (Sample sample : allocatedHardSamples)
			{
				handleMaxAllocatedHard(sample);
			}
			if ((forecastAllocatedHardSamples != null) && (!forecastAllocatedHardSamples.isEmpty()))
			{
				for (Sample sample : forecastAllocatedHardSamples)
				{
					handleMaxAllocatedHard(sample);
				}
			}
			else
			{
				long intervalToAdd = (long) ((NO_FORECAST_MAX_TIMESTAMP_GROWTH_PERCENT *
						(maxAllocatedHardTimestamp - minAllocatedHardTimestamp)) / 100f);
				maxAllocatedHardTimestamp += intervalToAdd;
			}
		}
		else
		{
			maxAllocatedHardCapacityValue = 0;
			maxAllocatedHardTimestamp = 0L;
			minAllocatedHardTimestamp = maxAllocatedHardTimestamp;
		}
	}

	/**
	 * Each sample can only raise the max value, raise the max timestamp or lower the min
	 * timestamp. No minimum value is tracked.
	 */
	private void handleMaxAllocatedHard(Sample sample)
	{
		if (sample.getValue() > maxAllocatedHardCapacityValue)
		{
			maxAllocatedHardCapacityValue = sample.getValue();
		}
		if (sample.getTimestamp() > maxAllocatedHardTimestamp)
		{
			maxAllocatedHardTimestamp = sample.getTimestamp();
		}
		if (sample.getTimestamp() < minAllocatedHardTimestamp)
		{
			minAllocatedHardTimestamp = sample.getTimestamp();
		}
	}

	private void handleMaxUsedHard(Sample sample)
	{
		if (sample.getValue() > maxUsedHardCapacityValue)
		{
			maxUsedHardCapacityValue = sample.getValue();
		}
		if (sample.getTimestamp() > maxUsedHardTimestamp)
		{
			maxUsedHardTimestamp = sample.getTimestamp();
		}
		if (sample.getTimestamp() < minUsedHardTimestamp)
		{
			minUsedHardTimestamp = sample.getTimestamp();
		}
	}

	/**
	 * checks whether forecast data exists
	 *
	 * @param allocated
	 *            - true check allocation data
	 * @param allocated
	 *            - false check used data
	 * @return true if forecast data exists
	 */
	public boolean isForecastDataExists(boolean allocated)
	{
		// A null list and an empty list both count as no forecast.
		boolean forecastExist = allocated ? ((forecastAllocatedHardSamples != null) && (!forecastAllocatedHardSamples
				.isEmpty()))
				: ((forecastUsedHardSamples != null) && (!forecastUsedHardSamples.isEmpty()));
		return forecastExist;
	}

	/**
	 * checks whether any forecast data exists - check both allocated and used data
	 *
	 * @return true if any forecast data exists
	 */
	public boolean isAnyForecastDataExists()
	{
		return isForecastDataExists(true) || isForecastDataExists(false);
	}

	/**
	 * checks whether samples data exists
	 *
	 * @param allocated
	 *            - true check allocation data
	 * @param allocated
	 *            - false check used data
	 * @return true if samples data exists
	 */
	public boolean isSamplesDataExists(boolean allocated)
	{
		// A null list and an empty list both count as no samples.
		boolean samplesDataExist = allocated ? ((allocatedHardSamples != null) && (!allocatedHardSamples.isEmpty()))
				: ((usedHardSamples != null) && (!usedHardSamples.isEmpty()));
		return samplesDataExist;
	}

	/**
	 * checks whether allocated or used samples reach PiecewiseRegressionEngine.MIN_OF_SAMPLES
	 *
	 * @return true if enough samples data exist, otherwise false
	 */
	public boolean isMinimumNumberOfSamplesExist()
	{
		int minimumSamplesNumber = PiecewiseRegressionEngine.MIN_OF_SAMPLES;

		// Returns true if either series alone reaches the minimum, because the counts are not
		// added together. For example, with a minimum of 5, three allocated and three used samples
		// give false.
		int samplesCount = allocatedHardSamples != null ? allocatedHardSamples.size() : 0;
		if (samplesCount >= minimumSamplesNumber)
		{
			return true;
		}

		samplesCount = usedHardSamples != null ? usedHardSamples.size() : 0;
		if (samplesCount >= minimumSamplesNumber)
		{
			return true;
		}

		return false;
	}
}
