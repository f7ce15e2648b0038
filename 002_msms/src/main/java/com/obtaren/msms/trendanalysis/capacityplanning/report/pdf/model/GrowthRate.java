/*
 * Holds an object's system and name, its allocation growth rate, and its unallocated capacity in
 * TB and percent, ordered so that higher allocation growth comes first.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

public class GrowthRate implements Comparable<GrowthRate>
{
	private String systemName;
	private String objectName;
	private float allocationGrowthRate;
	private float unallocatedTB;
	private int unallocatedPercentage;

	public GrowthRate(String systemName, String objectName, float growthRate, float unallocatedTB, int unallocatedPercentage)
	{
		this.systemName = systemName;
		this.objectName = objectName;
		allocationGrowthRate = growthRate;

		this.unallocatedTB = unallocatedTB;
		this.unallocatedPercentage = unallocatedPercentage;
	}

	public String getName()
	{
		return objectName;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public float getAllocationGrowthRate()
	{
		return allocationGrowthRate;
	}

	public float getUnallocatedInTB()
	{
		return unallocatedTB;
	}

	public int getUnuallocatedInPercentage()
	{
		return unallocatedPercentage;
	}

	@Override
	public int compareTo(GrowthRate other)
	{
		// The arguments are reversed for descending order. For example, rates 5.0 and 2.0 sort as
		// 5.0 then 2.0, and equal rates compare as 0 whatever the names.
		return Float.compare(other.getAllocationGrowthRate(), this.getAllocationGrowthRate());
	}
}
