/*
 * Configures the growth-rate page for systems. It supplies the TOC chapter name, title key and
 * name column title from properties, and it draws no legend. It finds the largest allocation
 * growth rate and the minimum arrow width, and returns both as GrowthData for the inherited page
 * code.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.GrowthRate;

import java.io.IOException;
import java.util.List;

public class SystemsGrowthRatePDF extends GrowthRatePagePDF {

	private static final String SYSTEMS_BY_GROWTH_PAGE_TITLE = "SYSTEMS_BY_GROWTH_PAGE_TITLE";
	private static final String SYSTEM_NAME = "SYSTEM_NAME";

	public SystemsGrowthRatePDF(XIVPDDocument xivDocument) {
		super(xivDocument);
	}

	@Override
	protected String getChapterNameForTOC() {
		return getPropertyValue(PAGE_HEADER_SYSTEM);
	}
	
	@Override
	protected String getTitleKey() {
		return  SYSTEMS_BY_GROWTH_PAGE_TITLE;
	}

	@Override
	protected void drawLegend(XIVPDPageContentStream content, float upperRightX, float yPosition) throws IOException {
		// no need to draw anything in case of systems page
	}

	/**
	 * No legend is drawn, so this only leaves vertical space: 20 when the page is a continuation,
	 * 25 otherwise.
	 */
	@Override
	protected float getYPositionAfterLegendDrawing(float currentYPosition, boolean isContinuing) {
		return isContinuing ? currentYPosition - 20 : currentYPosition - 25;
	}

	@Override
	protected String getObjectNameTitle() {
		return getPropertyValue(SYSTEM_NAME);
	}
	
	@Override
	protected GrowthData calculateMaxGrowthAndMinArrowWidth(List<? extends GrowthRate> growthRates) throws IOException {
		// The maximum starts at 0, so if every rate is negative it stays 0. An empty list yields a
		// maximum of 0 and a minimum width of 10.
		float maxGrowth = 0;
		float minimumArrowWidth = 10;
		
		for (int i = 0; i < growthRates.size(); i++) {
			GrowthRate systemGrowthRate = growthRates.get(i);
			float growthRateValue = systemGrowthRate.getAllocationGrowthRate();
			maxGrowth = Math.max(growthRateValue, maxGrowth);
		}
		
		// A second pass is needed because getUpdatedMinimumArrowWidth needs the final maximum. The
		// width starts at 10 and is updated once per system.
		for (int i = 0; i < growthRates.size(); i++) {
			GrowthRate systemGrowthRate = growthRates.get(i);
			minimumArrowWidth = getUpdatedMinimumArrowWidth(maxGrowth, systemGrowthRate.getAllocationGrowthRate(), minimumArrowWidth);
		}
		
		return new GrowthData(maxGrowth, minimumArrowWidth);
	}

	@Override
	protected int getGapBetweenLabels() {
		return 15;
	}
}
