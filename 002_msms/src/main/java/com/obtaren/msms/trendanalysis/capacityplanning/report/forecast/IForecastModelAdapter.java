/*
 * Contract for a forecast model. init loads the samples and the maximum capacity, and the
 * prediction, slope, R-square and size queries then describe the fitted trend.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;

import java.util.Collection;

public interface IForecastModelAdapter 
{
      void init(String id, int maxCapacity, Collection<? extends Sample> samples);
      
      Sample predictByTimestamp(long timestamp);
      
      Sample predictByValue(int value);
      
      RegressionFailureReason getFailReason();
      
      double getSlope();

      double getRSquare();
      
      long getForecastDataSize();
      
      Sample getTrendStartSample();
}
