/*
 * Extends GrowthRate with a usage growth rate and unused capacity in TB and percent, and breaks
 * ties in the inherited ordering by usage growth.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

public class DomainsGrowthRate extends GrowthRate
{
	private float unusedTB;
	private float unusedPercentage;
	private float usageGrowthRate;

	public DomainsGrowthRate(String systemName,
			String name,
			float allocationGrowthRate,
			float usageGrowthRate,
			float unallocatedTB,
			int unallocatedPercentage,
			float unusedTB,
			float unusedPercentage)
	{
		super(systemName, name, allocationGrowthRate, unallocatedTB, unallocatedPercentage);

		this.usageGrowthRate = usageGrowthRate;
		this.unusedTB = unusedTB;
		this.unusedPercentage = unusedPercentage;
	}

	public float getUnusedTB()
	{
		return unusedTB;
	}

	public float getUnusedPercentage()
	{
		return unusedPercentage;
	}

	public float getUsageGrowthRate()
	{
		return usageGrowthRate;
	}

	@Override
	public int compareTo(GrowthRate other)
	{
		int compareTo = super.compareTo(other);
		if ((compareTo == 0) && (other instanceof DomainsGrowthRate))
		{
			// This runs only when allocation growth rates tie and the other object is also a
			// DomainsGrowthRate, and it puts higher usage growth first. For example, with both at
			// 3.0 allocation, usage 4.0 sorts before usage 1.5.
			return Float.compare(((DomainsGrowthRate) other).getUsageGrowthRate(), this.getUsageGrowthRate());
		}
		return compareTo;
	}
}
