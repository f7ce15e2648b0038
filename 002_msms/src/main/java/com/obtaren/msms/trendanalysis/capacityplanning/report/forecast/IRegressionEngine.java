/*
 * Contract for a regression engine fed a two-column array whose columns are INDEX_TIMESTAMP and
 * INDEX_CAPACITY. init fits the data, and the other methods query that fit or its failure reason.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

public interface IRegressionEngine 
{
	   public static final int INDEX_TIMESTAMP = 0;
	   public static final int INDEX_CAPACITY = 1;
	   
	   void init(int totalValue, double[][] dataForSimpleRegression);
	   double getSlope();
	   double getIntercept();
	   long getN();
	   long getObservationCount();
	   double getRSquare();
	   void clear();
	   long calculateValueAt(long timestamp);
	   long calculateTimestampAt(long value);
	   RegressionFailureReason getFailReason();
	   
	   int getFirstRecentDataIndex();

}
