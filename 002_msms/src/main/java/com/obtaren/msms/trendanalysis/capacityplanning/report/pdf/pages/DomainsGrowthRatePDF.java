/*
 * Draws the domains growth-rate page, which shows two arrows for each domain: an allocation arrow
 * and, under it, a usage arrow labelled with the unused capacity. The class supplies the page
 * titles, a legend for the two arrow colours and the vertical spacing after the legend and column
 * titles. It computes one scale over both allocation and usage rates, so the two arrows for a
 * domain are comparable. Each GrowthRate it receives is cast to DomainsGrowthRate, so only that
 * type may be passed in.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.DomainsGrowthRate;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.GrowthRate;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;

public class DomainsGrowthRatePDF extends GrowthRatePagePDF{
	/**
	 * Shifts the allocation arrow up by 8 points; the usage arrow is drawn 5 points below yArrow,
	 * which puts 13 points between the two.
	 */
	private static final int OFFSET_FOR_ALLOCATION_ARROW = 8;
	/**
	 * These constants are property keys resolved through getPropertyValue, not display text.
	 */
	private static final String DOMAINS_BY_GROWTH_PAGE_TITLE = "DOMAINS_BY_GROWTH_PAGE_TITLE";
	private static final String STORAGE_ALLOCATION_TREND = "STORAGE_ALLOCATION_TREND";
	private static final String STORAGE_USAGE_TREND = "STORAGE_USAGE_TREND";
	private static final String UNUSED_LABEL = "UNUSED_LABEL";
	
	private static final Color USAGE_ARROW_COLOR = new Color(141,176,195);

	public DomainsGrowthRatePDF(XIVPDDocument xivDocument) {
		super(xivDocument);
	}
	
	@Override
	protected String getChapterNameForTOC() {
		return getPropertyValue("PAGE_HEADER_DOMAIN");
	}

	@Override
	protected String getTitleKey() {
		return DOMAINS_BY_GROWTH_PAGE_TITLE;
	}

	@Override
	protected String getObjectNameTitle() {
		return getPropertyValue("DOMAIN_NAME");
	}

	@Override
	protected boolean shouldDrawSystemName(){
		return true;
	}
	
	@Override
	protected void drawLegend(XIVPDPageContentStream content,
			float upperRightX, float yPosition) throws IOException {
		float gapBetweenTheLegends = 13f;
		float allocationStringWidth = getStringWidth(8f, FONT, getPropertyValue(STORAGE_ALLOCATION_TREND));
		float usageStringWidth = getStringWidth(8f, FONT, getPropertyValue(STORAGE_USAGE_TREND));
		// The width adds up the padding, the two label widths at 8 points in FONT, the gap and the
		// square spacing; for example, labels 60 and 50 wide give 11+60+13+6+5+50+26 = 171.
		float legendRectWidth = 11f + allocationStringWidth + gapBetweenTheLegends + 6f + 5f + usageStringWidth + 26f;
		
		// Places the box half of the leftover width from the left edge; for example, upperRightX
		// 595 and width 171 give lowerLeftX 212.
		float lowerLeftX = (upperRightX-legendRectWidth) / 2;
		float currentXPos = lowerLeftX;
		
		content.setStrokingColor(LEGEND_RECT_COLOR);
		int rectHeight = 20;
		// rectHeight/2 is integer division (20/2 = 10), so with yPosition 700 the box runs from
		// 692.5 to 712.5 and surrounds the 6-point squares drawn at yPosition.
		float lowerLeftY = yPosition-(rectHeight/2) + 2.5f; // +2.5 because of the height of the rectangle
		content.drawRoundRect(currentXPos, lowerLeftY, legendRectWidth, rectHeight); // Draw rectangle
		
		//Allocation square
		currentXPos += 13f; // Gap beginning of rect
		content.setNonStrokingColor(ALLOCATION_ARROW_COLOR);
		content.fillRect(currentXPos, yPosition, 6f, 6f);			//Create the square
		content.stroke();

		//Allocation legend
		content.setNonStrokingColor(BLACK_COLOR);
		content.setFont(FONT, 8f);
		content.beginText();
		// The label starts 11 points from the square's left edge, which leaves 5 points after the
		// 6-point square.
		currentXPos += 11f;
		content.moveTextPositionByAmount(currentXPos, yPosition + 0.5f);
		content.drawString(getPropertyValue(STORAGE_ALLOCATION_TREND));
		content.endText();
		
		//Usage square
		currentXPos += gapBetweenTheLegends + allocationStringWidth;
		content.setNonStrokingColor(USAGE_ARROW_COLOR);
		content.fillRect(currentXPos, yPosition, 6f, 6f);			// Create the square
		content.stroke();
		
		//Usage legend
		content.setNonStrokingColor(BLACK_COLOR);
		content.setFont(FONT, 8f);
		content.beginText();
		currentXPos += 11f;
		content.moveTextPositionByAmount(currentXPos, yPosition + 0.5f);
		content.drawString(getPropertyValue(STORAGE_USAGE_TREND));
		content.endText();
	}
	
	@Override
	protected float getYPositionAfterLegendDrawing(float currentYPositon, boolean isContinuing){
		// Continuing pages reserve only 25 points below the legend instead of 60.
		return (isContinuing) ? (currentYPositon - 25f) : (currentYPositon - 60f);
	}

	@Override
	protected float getYPositionAfterColumnsTitlesDrawing(float currentYPositon, boolean isContinuing){
		// The column titles use 35 points only on the first page; on continuing pages the position
		// does not change.
		return (isContinuing) ? currentYPositon : (currentYPositon - 35f);
	}

	
	@Override
	protected void drawArrow(PDPageContentStream content,
			float gapFromRightPageMargins, GrowthRate growthRate, float upperRightX,
			float arrowWidth, float growthRateValue,
			float valueInTB, float valueInPercentage, float maxGrowth,
			float minimumArrowWidth, float x, float yArrow, float arrowHeadWidth,
			Color arrowColor, String labelTemplate) throws IOException {
		// The first call draws the allocation arrow with the caller's values, colour and label,
		// raised by OFFSET_FOR_ALLOCATION_ARROW.
		super.drawArrow(content, gapFromRightPageMargins, growthRate, upperRightX, arrowWidth, growthRateValue, valueInTB, valueInPercentage,
				maxGrowth, minimumArrowWidth, x, yArrow+OFFSET_FOR_ALLOCATION_ARROW, arrowHeadWidth, arrowColor, labelTemplate);
		// This cast throws ClassCastException for any other GrowthRate subtype.
		DomainsGrowthRate domainsGrowthRate = (DomainsGrowthRate)growthRate;
		// The second call keeps the same maxGrowth and minimumArrowWidth, so both arrows share one
		// scale. It uses the usage rate, unused TB and unused percentage, drawn in
		// USAGE_ARROW_COLOR with the UNUSED_LABEL text.
		super.drawArrow(content, gapFromRightPageMargins, growthRate, upperRightX, arrowWidth, domainsGrowthRate.getUsageGrowthRate(), domainsGrowthRate.getUnusedTB(), domainsGrowthRate.getUnusedPercentage(),
				maxGrowth, minimumArrowWidth, x, yArrow-5, arrowHeadWidth, USAGE_ARROW_COLOR, getPropertyValue(UNUSED_LABEL));
	}
	
	/**
	 * Writes the resolved text for textKey at (x, y) in bold 8-point type in the given colour.
	 */
	protected void drawNoGrowthRateText(PDPageContentStream content,
			String textKey, float x, float y, Color arrowColor) throws IOException {
		content.setNonStrokingColor(arrowColor);
		content.setFont(BOLD_FONT, 8f);
		
		content.beginText();
		content.moveTextPositionByAmount(x, y);
		String text = getPropertyValue(textKey);
		
		content.drawString(text);
		content.endText();
	}
	
	@Override
	protected GrowthData calculateMaxGrowthAndMinArrowWidth(
			List<? extends GrowthRate> growthRates) throws IOException {
		// maxGrowth starts at 0, so an empty list or all-negative rates leave it at 0;
		// minimumArrowWidth starts at 10.
		float maxGrowth = 0;
		float minimumArrowWidth=10f;
		//Find max
		for (int i=0;i<growthRates.size(); i++){
			DomainsGrowthRate domainGrowthRate = (DomainsGrowthRate)growthRates.get(i);
			maxGrowth = Math.max(domainGrowthRate.getAllocationGrowthRate(), maxGrowth);
			maxGrowth = Math.max(domainGrowthRate.getUsageGrowthRate(), maxGrowth);
		}
		//Find minimum arrow width
		for (int i=0; i<growthRates.size(); i++){
			DomainsGrowthRate domainGrowthRate = (DomainsGrowthRate)growthRates.get(i);
			minimumArrowWidth = getUpdatedMinimumArrowWidth(maxGrowth, domainGrowthRate.getAllocationGrowthRate(), minimumArrowWidth);
			minimumArrowWidth = getUpdatedMinimumArrowWidth(maxGrowth, domainGrowthRate.getUsageGrowthRate(), minimumArrowWidth); 
		}
		return new GrowthData(maxGrowth, minimumArrowWidth);
	}

	@Override
	protected int getGapBetweenLabels(){
		return 35;
	}
}
