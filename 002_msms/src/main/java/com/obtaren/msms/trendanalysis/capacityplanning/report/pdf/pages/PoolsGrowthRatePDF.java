/*
 * Specializes the inherited growth-rate page for storage pools, supplying the pool chapter name,
 * title key, unused-space label key and pool-name column title.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;

public class PoolsGrowthRatePDF extends SystemsGrowthRatePDF
{
	

	private static final String POOLS_BY_GROWTH_PAGE_TITLE = "POOLS_BY_GROWTH_PAGE_TITLE";
	private static final String UNUSED_LABEL = "UNUSED_LABEL";

	public PoolsGrowthRatePDF(XIVPDDocument xivDocument)
	{
		super(xivDocument);
	}

	@Override
	protected String getChapterNameForTOC()
	{
		return getPropertyValue("PAGE_HEADER_POOL");
	}

	@Override
	protected String getTitleKey()
	{
		return POOLS_BY_GROWTH_PAGE_TITLE;
	}

	@Override
	protected String getUnusedLabelKey()
	{
		return UNUSED_LABEL;
	}

	@Override
	protected String getObjectNameTitle()
	{
		return getPropertyValue("POOL_NAME");
	}

	/**
	 * Each pool row shows the pool name raised 5 units, with its system name in italics beneath
	 * it.
	 */
	@Override
	protected boolean shouldDrawSystemName() {
		return true;
	}

	/**
	 * Also sets the fit checks: rows break once y drops below 65 + 25 = 90.
	 */
	@Override
	protected int getGapBetweenLabels()
	{
		return 25;
	}

}
