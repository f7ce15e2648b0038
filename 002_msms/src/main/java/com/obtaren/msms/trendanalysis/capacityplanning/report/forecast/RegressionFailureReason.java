/*
 * Reasons a regression fit can be rejected. Each constant carries a resource tag made of the
 * prefix REGRESSION_FAILURE_REASON and its own constant name.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

public enum RegressionFailureReason 
{
	NO_REGRESSION_FOUND("REGRESSION_FAILURE_REASON.NO_REGRESSION_FOUND"),
	SAMLES_NUMBER_TOO_LOW("REGRESSION_FAILURE_REASON.SAMLES_NUMBER_TOO_LOW"),
	RSQUARE_TOO_LOW("REGRESSION_FAILURE_REASON.RSQUARE_TOO_LOW"),
	NEGATIVE_SLOPE("REGRESSION_FAILURE_REASON.NEGATIVE_SLOPE"),
	ERROR_PERCENT_EXCEEDED("REGRESSION_FAILURE_REASON.ERROR_PERCENT_EXCEEDED"),
	CAPACITY_USAGE_TO_LOW("REGRESSION_FAILURE_REASON.CAPACITY_USAGE_TO_LOW"),
	NO_CAPACITY_USAGE_DETECTED("REGRESSION_FAILURE_REASON.NO_CAPACITY_USAGE_DETECTED"),
	SNAP_RESERVED_EQUAL_HARD_SIZE("REGRESSION_FAILURE_REASON.SNAP_RESERVED_EQUAL_HARD_SIZE");

 private String resourceTag;
 
 private RegressionFailureReason(String resourceTag)
 {
	 this.resourceTag=resourceTag;
 }
 
 /**
  * Returns the resource tag instead of the constant name, so concatenation and logging show the
  * tag, while name() still gives the bare constant.
  */
 @Override
 public String toString()
 {
	 return getResourceTag();
 }

public String getResourceTag() {
	return resourceTag;
}
}
