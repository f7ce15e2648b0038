/*
 * Fits a trend to capacity samples through an injected regression engine and answers forecasts
 * from that fit. init copies the samples, sorts them by timestamp, turns them into a two-column
 * timestamp/capacity array and hands it to the engine with the maximum capacity. If the engine
 * then reports no failure, the row at the engine's first recent data index becomes the trend start
 * sample. The prediction and statistics methods read the engine's current state, so they reflect
 * the last init call.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ForecastModelAdapter implements IForecastModelAdapter {
	private Sample trendStartSample = null;
	private RegressionFailureReason failReason=RegressionFailureReason.NO_REGRESSION_FOUND;
	private IRegressionEngine		regressionEngine;
	
	public ForecastModelAdapter(IRegressionEngine regressionEngine) 
	{
		this.regressionEngine	= regressionEngine;
		
	}


	   @Override
	   public void init(String id, int maxCapacity, Collection<? extends Sample> samples) {
	      if (samples != null && !samples.isEmpty()) {
	         // sort samples according to times
	         //
	         ArrayList<Sample> sampleDataList = new ArrayList<Sample>(samples);
	         // The engine's first recent data index points into this sorted array, so the rows
	         // must stay in this order.
	         Collections.sort(sampleDataList, Sample.BY_TIMESTAMP_COMPARATOR);

	         double[][] capacityData = getCapacityData(sampleDataList);

	         regressionEngine.init(maxCapacity, capacityData);
	         
	         if(regressionEngine.getFailReason()==null)
	         {
	        	 int firstRecentDataIndex=regressionEngine.getFirstRecentDataIndex();
	     			// Values go back from double to long and int. For example, with 100 sorted
	     			// samples and an engine index of 60, row 60 supplies the trend start.
	     			trendStartSample=new Sample((long)capacityData[firstRecentDataIndex][IRegressionEngine.INDEX_TIMESTAMP], (int)capacityData[firstRecentDataIndex][IRegressionEngine.INDEX_CAPACITY]);
	         }
	      } else {
	         clear();
	      }
	   }
	   
	   @Override
	   public RegressionFailureReason getFailReason()
	   {
		   // The adapter's own fail reason is only reported when there is no engine.
		   return (regressionEngine==null? failReason : regressionEngine.getFailReason());
	   }
	   
	   @Override
	   public Sample predictByTimestamp(long timestamp) {
	      // Integer.MIN_VALUE marks a prediction made without a valid fit. Otherwise the engine's
	      // long result is narrowed to int.
	      return new Sample(timestamp, (isRegressionValid() ? (int) regressionEngine.calculateValueAt(timestamp) : Integer.MIN_VALUE));
	   }
	   
	   @Override
	   public Sample predictByValue(int value) 
	   {
	      // Long.MAX_VALUE stands for "no time found" when the fit is not valid.
	      return new Sample((isRegressionValid() ? regressionEngine.calculateTimestampAt(value) : Long.MAX_VALUE), value);
	   }
	   
	   @Override
	   public double getSlope() 
	   {
	      return regressionEngine == null ? 0 : regressionEngine.getSlope();
	   }
	   
	   @Override
	   public double getRSquare() 
	   {  
	      return regressionEngine == null ? 0 : regressionEngine.getRSquare();
	   }

	   @Override
	   public String toString() {
	      return "ForecastModelAdapter [regressionEngine=" + regressionEngine + "]";
	   }
	   
	   @Override
	   public long getForecastDataSize() {
	      return regressionEngine == null ? 0 : regressionEngine.getN();
	   }
	   
	   @Override
	   public Sample getTrendStartSample(){
		   return trendStartSample;
	   }
	   
	   /**
	    * A fit counts as valid only when an engine exists and it reports a null fail reason.
	    */
	   private boolean isRegressionValid() {
	      return regressionEngine != null && regressionEngine.getFailReason()==null;
	   }

	   /**
	    * Calculates and returns the timestamps and capacities array for the sorted sample data collection provided.
	    * 
	    * @param sampleDataCollection
	    *           sorted collection of trend sample data containing timestamps and capacities.
	    * @return timestamps and capacities in array
	    */
	   private double[][] getCapacityData(Collection<? extends Sample> sampleDataCollection) {
	      // Each row holds the timestamp and the capacity at the column positions defined by
	      // IRegressionEngine. The long timestamps become doubles.
	      double[][] result = new double[sampleDataCollection.size()][2];
	      int j = 0;
	      for (Sample diskSamleData : sampleDataCollection) {
	         result[j][IRegressionEngine.INDEX_TIMESTAMP] = diskSamleData.getTimestamp();
	         result[j][IRegressionEngine.INDEX_CAPACITY] = diskSamleData.getValue();
	         ++j;
	      }
	      return result;
	   }

	   /**
	    * Runs only for null or empty input. It resets both the engine and the adapter's own fail
	    * reason and trend start.
	    */
	   private void clear() {
		  regressionEngine.clear();
		  failReason=RegressionFailureReason.NO_REGRESSION_FOUND;
		  trendStartSample=null;
	   }
	}
