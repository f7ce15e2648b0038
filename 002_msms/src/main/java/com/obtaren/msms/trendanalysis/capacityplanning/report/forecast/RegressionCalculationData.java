/*
 * Mutable holder pairing a maximum R-square value with a sample size, plus an optional system
 * identifier that is set separately.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.forecast;

public class RegressionCalculationData {

	private double maxRSquare ;
	private int sampleSize;
	private String systemId;
	
	public RegressionCalculationData(){
		
	}
	
	public double getMaxRSquare() {
		return maxRSquare;
	}
	public void setMaxRSquare(double maxRSquare) {
		this.maxRSquare = maxRSquare;
	}
	public int getSampleSize() {
		return sampleSize;
	}
	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public RegressionCalculationData(double maxRSquare, int sampleSize) {
		super();
		this.maxRSquare = maxRSquare;
		this.sampleSize = sampleSize;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	@Override
	public String toString(){
		
		// An unset systemId prints as "null". The trailing newline puts concatenated results one
		// per line.
		return systemId+" [maxRSquare= " + maxRSquare + ", sampleSize= "
				+ sampleSize + "]"+"\n";
	}
	
	
	
}
