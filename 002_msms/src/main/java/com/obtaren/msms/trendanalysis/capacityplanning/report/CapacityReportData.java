/*
 * Holds the capacity data for one system, pool or domain in a report: observed and forecast
 * samples, separate sample sets for the PDF, regression results, and the times at which 80%, 90%
 * and 100% of maxCapacity are reached. Every sample set is a TreeSet ordered by timestamp, so
 * adding samples merges them in time order. Adding real samples recomputes the three threshold
 * times from the newest real sample, with Long.MAX_VALUE meaning "not reached". Regression values
 * such as slope, r-square and failure reason are set by callers and only stored here.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.RegressionFailureReason;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Bean that represents data's system for report 
 * 
 *
 */
public class CapacityReportData implements Serializable {

	private static final long serialVersionUID = 3182022324766601723L;

	/**
	 * Same sentinel that the threshold fields start at and are reset to;
	 * isThresholdTimestampExists compares against Long.MAX_VALUE directly.
	 */
	public static final long TIMESTAMP_UNDEFINED = Long.MAX_VALUE;
	

	// Identifier
	private String id;
	// Name of the system (or pool or domain)
	private String name;
	// Max hard capacity for system (or pool or domain)
	private int maxCapacity;
	// Timestamp of crossing the threshold 80%
	private long threshold80Timestamp = Long.MAX_VALUE;
	// Timestamp of crossing the threshold 90%
	private long threshold90Timestamp = Long.MAX_VALUE;
	// Timestamp of crossing the threshold 100%
	private long threshold100Timestamp = Long.MAX_VALUE;
	// Forecast mathematical function r^2 value
	private double rsquare = 0;
	// Forecast mathematical function slope coefficient value
	private double slope;
	// Real trend samples
	private TreeSet<Sample> realTrend = new TreeSet<Sample>(Sample.BY_TIMESTAMP_COMPARATOR);
	// Forecast trend samples
	private TreeSet<Sample> forecastTrend = new TreeSet<Sample>(Sample.BY_TIMESTAMP_COMPARATOR);
	// Real trend samples for the PDF report
	private TreeSet<Sample> realTrendPDF = new TreeSet<Sample>(Sample.BY_TIMESTAMP_COMPARATOR);
	// Forecast trend samples for the PDF report
	private TreeSet<Sample> forecastTrendPDF = new TreeSet<Sample>(Sample.BY_TIMESTAMP_COMPARATOR);

	/**
	 * Returned by getFirstRealSample(true) in place of the earliest real sample; stays null until
	 * it is set.
	 */
	private Sample trendStartSample;
	// Time period of forecasted data
	private long forecastDataSize;
	// Regression failure reason
	private RegressionFailureReason forecastFailReason;
	
	private CapacityDataPDF capacityDataForPDF;
	
	/**
	 * maxCapacity is assigned before addRealTrend because the threshold check compares against it.
	 * Since the sets use a timestamp comparator, a sample whose timestamp compares equal to one
	 * already held is not added.
	 */
	public CapacityReportData(String id, String name, int maxCapacity, List<Sample> realTrend) {
		this.id = id;
		this.name = name;
		this.maxCapacity = maxCapacity;
		addRealTrend(realTrend);
	}

	/**
	 * Starts with no real samples, so every threshold stays at Long.MAX_VALUE.
	 */
	public CapacityReportData(String systemId, String name, int maxHardCapacity) {
		this(systemId, name, maxHardCapacity, new ArrayList<Sample>());
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Collection<Sample> getRealTrend() {
		return realTrend;
	}
	
	/**
	 * last() is the sample with the greatest timestamp under the set's comparator.
	 */
	public Sample getMostRecentRealSample() {
		return realTrend != null && !realTrend.isEmpty() ? realTrend.last() : null;
	}

	/**
	 * Returns null whenever there are no real samples, even if a trend start sample was set; with
	 * the flag true it can also return null if none was set.
	 */
	public Sample getFirstRealSample(boolean isBeginOfDetectedTrend) {
		return realTrend != null && !realTrend.isEmpty() ? (isBeginOfDetectedTrend ? trendStartSample : realTrend.first())
				: null;
	}

	
	public Collection<Sample> getForecastTrend() {
		return forecastTrend;
	}
	
	/**
	 * Only forecast samples count, so an object holding only real samples reports itself as empty.
	 */
	public boolean isEmpty() {
		return forecastTrend == null || forecastTrend.isEmpty();
	}
	
	/**
	 * Thresholds are reset first and then recomputed only if realSamples is non-empty, so an empty
	 * call leaves them at Long.MAX_VALUE. Samples are merged into the existing sets, not swapped
	 * in.
	 */
	public void setTrend(Collection<Sample> realSamples, Collection<Sample> forecastSamples) {
		threshold80Timestamp = Long.MAX_VALUE;
		threshold90Timestamp = Long.MAX_VALUE;
		threshold100Timestamp = Long.MAX_VALUE;
		addRealTrend(realSamples);
		addForecastTrend(forecastSamples);
	}
	
	/**
	 * Fills only the PDF sets, so the thresholds are not changed.
	 */
	public void setTrendForPDF(Collection<Sample> realSamples, Collection<Sample> forecastSamples) {
		if (realSamples != null && !realSamples.isEmpty()) {
			realTrendPDF.addAll(realSamples);
		}
		if (forecastSamples != null && !forecastSamples.isEmpty()) {
			forecastTrendPDF.addAll(forecastSamples);
		}
	}
	
	public TreeSet<Sample> getRealTrendPDF() {
		return realTrendPDF;
	}

	public TreeSet<Sample> getForecastTrendPDF() {
		return forecastTrendPDF;
	}
	
	private void addForecastTrend(Collection<Sample> samples) {
		if (samples == null || samples.isEmpty()) {
			return;
		}
		this.forecastTrend.addAll(samples);
	}
	
	/**
	 * Thresholds are computed from realTrend.last(), the newest sample in the whole set, which may
	 * be an older sample rather than one of those just added.
	 */
	private void addRealTrend(Collection<Sample> samples) {
		if (samples == null || samples.isEmpty()) {
			return;
		}
		this.realTrend.addAll(samples);
		updateThresholds(realTrend.last());
   }
	
	public int getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(int maxHardCapacity) {
		this.maxCapacity = maxHardCapacity;
	}

	public double getRSquare() {
		return rsquare;
	}

	public void setRSquare(double rsquare) {
		this.rsquare = rsquare;
	}

	public double getSlope() {
		return slope;
	}

	public void setSlope(double slope) {
		this.slope = slope;
	}

	public RegressionFailureReason getForecastFailReason() {
		return forecastFailReason;
	}

	public void setForecastFailReason(RegressionFailureReason forecastFailReason) {
		this.forecastFailReason = forecastFailReason;
	}

	public Sample getTrendStartSample() {
		return trendStartSample;
	}

	public void setTrendStartSample(Sample trendStartSample) {
		this.trendStartSample = trendStartSample;
	}

	public long getForecastDataSize() {
		return forecastDataSize;
	}

	public void setForecastDataSize(long forecastDataSize) {
		this.forecastDataSize = forecastDataSize;
	}
	
	public long getThreshold80Timestamp() {
		return threshold80Timestamp;
	}

	public long getThreshold90Timestamp() {
		return threshold90Timestamp;
	}

	/**
	 * @return the threshold100Timestamp
	 */
	public long getThreshold100Timestamp() {
		return threshold100Timestamp;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setThreshold80Timestamp(long threshold80Timestamp) {
		this.threshold80Timestamp = threshold80Timestamp;
	}

	public void setThreshold90Timestamp(long threshold90Timestamp) {
		this.threshold90Timestamp = threshold90Timestamp;
	}

	public void setThreshold100Timestamp(long threshold100Timestamp) {
		this.threshold100Timestamp = threshold100Timestamp;
	}
	
	/**
	 * Each level holds the later of its current time and the sample's time when the value reaches
	 * that fraction of maxCapacity, and is reset otherwise. For example, with maxCapacity 1000 and
	 * value 920 at time t, 100% is reset, while 90% (900) and 80% (800) are met and get t, or
	 * their later existing time. With maxCapacity 0, any value of 0 or more meets all three
	 * levels.
	 */
	private void updateThresholds(Sample sample) {
		if(sample.getValue() >= this.maxCapacity) {
			if (isThresholdTimestampExists(this.threshold100Timestamp)) {
				setThreshold100Timestamp(Math.max(sample.getTimestamp(), this.threshold100Timestamp));
			} else {
				setThreshold100Timestamp(sample.getTimestamp());
			}
		} else {
			setThreshold100Timestamp(Long.MAX_VALUE);
		}
		if(sample.getValue() >= this.maxCapacity * 0.9) {
			if (isThresholdTimestampExists(this.threshold90Timestamp)) {
				setThreshold90Timestamp(Math.max(sample.getTimestamp(), this.threshold90Timestamp));
			} else {
				setThreshold90Timestamp(sample.getTimestamp());
			}
		} else {
			setThreshold90Timestamp(Long.MAX_VALUE);
		}
		if(sample.getValue() >= this.maxCapacity * 0.8) {
			if (isThresholdTimestampExists(this.threshold80Timestamp)) {
				setThreshold80Timestamp(Math.max(sample.getTimestamp(), this.threshold80Timestamp));
			} else {
				setThreshold80Timestamp(sample.getTimestamp());
			}
		} else {
			setThreshold80Timestamp(Long.MAX_VALUE);
		}
	}
	
	/**
	 * Long.MAX_VALUE is the "never reached" marker used by every threshold field.
	 */
	private boolean isThresholdTimestampExists(long timestamp) {
		return timestamp != Long.MAX_VALUE;
	}

	public void setCapacityDataForPDF(CapacityDataPDF capacityDataForPDF) {
		this.capacityDataForPDF = capacityDataForPDF;
	}
	
	public CapacityDataPDF getCapacityDataForPDF() {
		return capacityDataForPDF;
	}
}
