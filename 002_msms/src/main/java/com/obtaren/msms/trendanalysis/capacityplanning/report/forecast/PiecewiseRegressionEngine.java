package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

import com.obtaren.core.common.MSMSConf;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;

/**
 * Fits a line to the most recent suffix of the samples, picks the suffix length with the best
 * R-square, then rejects the fit if it fails the usage, R-square, slope or deviation checks.
 */
public class PiecewiseRegressionEngine implements IRegressionEngine {

	private static final String EOL = System.getProperty("line.separator");

	private static final Logger log = Logger.getLogger(PiecewiseRegressionEngine.class);

	/**
	 * Read once when the class loads. ERROR_PERCENT and MINIMAL_VALUE_USAGE are fractions of
	 * totalValue, e.g. 0.05 means 5%.
	 */
	public static final double ERROR_PERCENT = MSMSConf.getConf().getPropertyAsDouble("max_deviation_last_real_first_forecast_percent", 0.05);
	public static final int MIN_OF_SAMPLES = MSMSConf.getConf().getPropertyAsInt("min_of_samples", 30);
	public static final int MIN_OF_SUBSET_SAMPLES = MSMSConf.getConf().getPropertyAsInt("min_of_subset_samples", 30);
	public static final int SAMPLES_INTERVAL = MSMSConf.getConf().getPropertyAsInt("find_forecast_subset_step", 1);
	public static final double MINIMAL_RSQUARE = MSMSConf.getConf().getPropertyAsDouble("minimal_rsquare", 0.85);
	public static final double MINIMAL_VALUE_USAGE = MSMSConf.getConf().getPropertyAsDouble("minimal_capacity_usage", 0.1);

	private SimpleRegression findRegressionSubset;
	
	private int totalValue;
	
	// must be initialized to null
	//
	private RegressionFailureReason failReason=null;
	
	/**
	 * -1 means there is no accepted regression.
	 */
	private int regressionFirstRecentDataIndex = -1;

	private double errorPercent = Double.NaN;

	private double slope = Double.NaN;

	/**
	 * Returns the simple regression with the maximal R-square value
	 * 
	 * @param dataSet
	 *            samples sorted by timestamp
	 * @param stepSize
	 *            number of samples added to the subset on each iteration
	 * 
	 * @return the simple regression with the maximal R-square value, or null if no regression was calculated
	 */
	private SimpleRegression findRegressionMaximumRSquare(double[][] dataSet, int stepSize) 
	{
		int dataSetSize = dataSet.length;
		
		//----
		// Detect the number of iterations according to the range of samples and according to the given 'step size' (=samples interval).
		// Make sure that there will at least one iteration, even if the interval is bigger than the sample range.
		//
		int steps = Math.max(1, (dataSetSize - MIN_OF_SUBSET_SAMPLES) / stepSize);
		
		double maxRSquare = 0;
		SimpleRegression result = null;
		
		// each iteration 'i' represents a portion of samples in the size of MIN_OF_SUBSET_SAMPLES+i*stepSize
		//
		for(int i = 0; i <  steps; ++i) 
		{
			// new Simple Regression calculation
			//
			SimpleRegression regression = new SimpleRegression();
			
			int currentDataSetSize = (MIN_OF_SUBSET_SAMPLES+i*stepSize);
			// Walking back from the newest row makes each subset the most recent
			// currentDataSetSize samples.
			for (int j = dataSetSize-1; j >= dataSetSize - currentDataSetSize; --j) 
			{
				regression.addData(dataSet[j][IRegressionEngine.INDEX_TIMESTAMP], dataSet[j][IRegressionEngine.INDEX_CAPACITY]);
			}
			double currentRSquare=regression.getRSquare();
			
			// find the max r-square among the regressions iterated and if all RSquare values are NaN return the last one
			//
			if (result==null)
			{
				maxRSquare=currentRSquare;
				result=regression;
			}
			else if (Double.isNaN(maxRSquare))
			{
				if(currentRSquare>=MINIMAL_RSQUARE)
				{
					maxRSquare=currentRSquare;
					result=regression;
				}
				else if (Double.isNaN(currentRSquare))
				{
					maxRSquare=currentRSquare;
					result=regression;
				}
			}
			else if (currentRSquare>=maxRSquare)
			{
				maxRSquare=currentRSquare;
				result=regression;
			}
		}
		
		// Save the index of the 'first recent data' (for example if the N is 10 and the sample data size is 100 then the 'F/R data' begins from the index 90)
		// and return the best Simple Regression that was calculated in the loop (or null if none was calculated)
		//
		regressionFirstRecentDataIndex = (result == null ? -1 : dataSetSize - (int)result.getN());
		
		return result;
	}
	
	/**
	 * @param dataSet
	 * 
	 * @return Max R Square simple linear regression calculated from data set of samples plus additional verifications<br>
	 *         If the regression fail the function return null and set the fail reason with the relevant reason.
	 */
	private SimpleRegression findRegressionSubset(double[][] dataSet, int stepSize)
	{
		// Reset so values from a previous init do not appear in logs or getSlope.
		errorPercent = Double.NaN;
		slope = Double.NaN;
		
		int lastRecentSampleIndex=dataSet.length-1;
		double lastRecentSampleValue=dataSet[lastRecentSampleIndex][IRegressionEngine.INDEX_CAPACITY];
		// Example: last capacity 50 of total 1000 gives 0.05, below the default 0.1, so the fit is
		// rejected before any regression runs.
		if (lastRecentSampleValue/totalValue<MINIMAL_VALUE_USAGE)
		{
			setFailReason(RegressionFailureReason.CAPACITY_USAGE_TO_LOW);
			log.info(generateLogLine(null)+(lastRecentSampleValue/totalValue)+" < " +MINIMAL_VALUE_USAGE+ "   lastRecentSampleValue="+lastRecentSampleValue+" totalValue="+totalValue);
			return null;
		}
		
		// find the Simple Regression with the best R-Square when N = MIN_OF_SUBSET_SAMPLES+i*stepSize
		//
		SimpleRegression regression=findRegressionMaximumRSquare(dataSet, stepSize);

		// check that the regression finding had success
		if (regression==null)
		{
			setFailReason(RegressionFailureReason.NO_REGRESSION_FOUND);
		}
		else if (Double.isNaN(regression.getRSquare()))
		{
			// A flat series, where all capacities are equal, gives slope 0 and a NaN R-square,
			// which means no usage growth.
			if(regression.getSlope()==0)
			{
				setFailReason(RegressionFailureReason.NO_CAPACITY_USAGE_DETECTED);
			}
			else
			{
				setFailReason(RegressionFailureReason.RSQUARE_TOO_LOW);
			}
			
		}
		// check that R-SQUARE is above the defined percentage in the configuration file
		//
		else if (regression.getRSquare()<MINIMAL_RSQUARE)
		{	
			setFailReason(RegressionFailureReason.RSQUARE_TOO_LOW);
		}
		
		// check that N (Sample Observations Number) is above the defined number in the configuration file
		//
		else if (regression.getN()<MIN_OF_SUBSET_SAMPLES)
		{
			setFailReason(RegressionFailureReason.SAMLES_NUMBER_TOO_LOW);
		}
		
		// check that the Simple Regression slope is a positive value
		//
		else if (regression.getSlope()<=0)
		{
			setFailReason(RegressionFailureReason.NEGATIVE_SLOPE);
			// The slope is kept on this failure so getSlope can report the decline. Other failures
			// leave it NaN.
			slope=regression.getSlope();
		}
		
		// verifying that the simple regression is valid to predict real capacity values, by checking that the last actual sample percentage deviation is within a tolerance range
		// (e.g. in case that capacity usage has dramatically changed, the close forecasting might not be accurate and this verification block will reject the regression)
		//
		else
		{			
			double validationForecast=regression.predict(dataSet[lastRecentSampleIndex][IRegressionEngine.INDEX_TIMESTAMP]);
			// The deviation is signed, so only over-forecasting is rejected. Example: total 1000,
			// forecast 600, actual 540 gives 0.06 >= 0.05, which fails.
			errorPercent = (validationForecast - lastRecentSampleValue) / (double)totalValue;
			if (errorPercent>=ERROR_PERCENT)
			{
				setFailReason(RegressionFailureReason.ERROR_PERCENT_EXCEEDED);	
			}
		}
		
		// print the entire scenario to details log and return the Simple Regression is everything is ok or null if there was a failure reason.
		//
		if (getFailReason()==null)
		{
			log.info(generateLogLine(regression));
			slope=regression.getSlope();
			return regression;
		}
		else
		{
			// The index only describes an accepted regression.
			regressionFirstRecentDataIndex = -1;
			log.info(generateLogLine(regression));
			return null;
		}
		
	}
	
	@Override
	public void init(int totalValue, double[][] dataForSimpleRegression) 
	{
		// clear leaves SAMLES_NUMBER_TOO_LOW as the reason.
		if (dataForSimpleRegression == null || dataForSimpleRegression.length < PiecewiseRegressionEngine.MIN_OF_SAMPLES) 
		{
			clear();
			log.info(generateLogLine(null)+" Samples number = "+(dataForSimpleRegression==null?0:dataForSimpleRegression.length));
			return;
		}
		
		// sizes of resource; like capacity and snap_reserved should be greater then zero
		// 
		if (totalValue<=0)
		{
			clear();
			// Must come after clear, which would otherwise leave SAMLES_NUMBER_TOO_LOW.
			setFailReason(RegressionFailureReason.NO_REGRESSION_FOUND);
			log.info(generateLogLine(null)+" totalValue = "+totalValue);
			return;
		}
		
		// initialize failReason to null, it will be defined at findRegressionSubset()
		//
		setFailReason(null);
		
		this.totalValue=totalValue;
				
		//----
		// Creating the best regression from the most recent samples.
		//
		findRegressionSubset=findRegressionSubset(dataForSimpleRegression, SAMPLES_INTERVAL);
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getSlope()
	 */
	@Override
	public double getSlope() 
	{
		return slope;
	}
	
	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getIntercept()
	 */
	@Override
	public double getIntercept() 
	{
		// Double.MIN_VALUE is the smallest positive double, so this "no fit" sentinel is positive.
		return findRegressionSubset == null ? Double.MIN_VALUE : findRegressionSubset.getIntercept();
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#calculateValueAt(long)
	 */
	@Override
	public long calculateValueAt(long timestamp) 
	{
		// Long.MIN_VALUE marks "no fit".
		return findRegressionSubset == null ? Long.MIN_VALUE : (long) findRegressionSubset.predict(timestamp);
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#calculateTimestampAt(long)
	 */
	@Override
	public long calculateTimestampAt(long value) 
	{
		if (findRegressionSubset == null)
		{
			return Long.MAX_VALUE;
		}

		// Inverts y = intercept + slope * x. Example: intercept 100, slope 2, value 300 gives 100.
		// Accepted fits always have slope > 0.
		long timestamp = (long) ((value - findRegressionSubset.getIntercept()) / findRegressionSubset.getSlope());
		return  timestamp;
	}
	
	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getObservationCount()
	 */
	@Override
	public long getObservationCount() 
	{
		return findRegressionSubset == null ? Long.MIN_VALUE : findRegressionSubset.getN();
	}
	
	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getRSquare()
	 */
	@Override
	public double getRSquare() 
	{
		return findRegressionSubset == null ? Double.MIN_VALUE : findRegressionSubset.getRSquare();
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getN()
	 */
	@Override
	public long getN() 
	{
		return findRegressionSubset == null ? 0 : findRegressionSubset.getN();
	}

	/* (non-Javadoc)
	 * @see com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IRegressionEngine#getFailReason()
	 */
	@Override
	public RegressionFailureReason getFailReason()
	{
		return failReason;
	}
	
	private void setFailReason(RegressionFailureReason failReason)
	{
		this.failReason=failReason;
	}
	
	@Override
	public int getFirstRecentDataIndex()
	{
		return regressionFirstRecentDataIndex;
	}

	@Override
	public String toString() 
	{
		return "PiecewiseRegressionEngine [totalValue=" + totalValue + ", getSlope()=" + getSlope() + ", getRSquare()=" + getRSquare() + "]";
	}
	
	@Override
	public void clear() {
		
		if (findRegressionSubset!=null)
		{
			// The reference is then dropped, so getters report the null sentinels.
			findRegressionSubset.clear();
		}
		findRegressionSubset = null;
		regressionFirstRecentDataIndex = -1;
		
		// Callers needing a different reason must set it after calling clear.
		setFailReason(RegressionFailureReason.SAMLES_NUMBER_TOO_LOW);
		errorPercent = 	Double.NaN;
		slope = Double.NaN;
	}
	
	/**
	 * Reads the current fail reason, so call this after setting it.
	 */
	private String generateLogLine(SimpleRegression regression)
	{
		StringBuffer logLine=new StringBuffer();
		
		logLine.append("Failure reson : ").append(getFailReason()).append(EOL);
		
		if (regression!=null)
		{	
			logLine.append("Number of sample used : ").append(regression.getN()).append(EOL);
			logLine.append("R Square : ").append(regression.getRSquare()).append(EOL);
			logLine.append("Slope : ").append(regression.getSlope()).append(EOL);
			logLine.append("Intercept : ").append(regression.getIntercept()).append(EOL);
			logLine.append("Error Percent : ").append(errorPercent).append(EOL);
		}
		else
		{
			logLine.append("Regression wasnt calculated due failure reason ").append(EOL);
		}
				
		return logLine.toString();
		
	}
}
