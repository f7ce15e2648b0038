/*
 * Draws the systems page of a capacity forecast report as a grid of squares, one per system,
 * colored by threshold band, and supplies the system-specific label keys, names and layout sizes
 * the forecast page needs. getBoxSize derives the square side from the fixed graph width, and
 * getGraphHeight, getStateLabelsXOffset and drawObjectsGraph all reuse it, so the height reserved
 * for the grid matches the grid actually drawn. drawObjectsGraph first checks that the four
 * threshold lists add up to the system count. It then paints boxes in one fixed order: systems
 * with a forecast from high to under threshold, then systems without a forecast in the same order.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ForecastValues;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdLists;

import java.awt.Color;
import java.io.IOException;

public class SystemsPagePDF extends ForecastPagePDF
{

	private static final String SYSTEM_SINGLE = "SYSTEM_SINGLE";
	private static final String SYSTEM_PLURAL = "SYSTEM_PLURAL";
	private static final String SYSTEM_PAGE_FORECAST_TITLE = "SYSTEM_PAGE_FORECAST_TITLE";
	private static final String SYSTEM_PAGE_FORECAST_SUB_TITLE = "SYSTEM_PAGE_FORECAST_SUB_TITLE";
	private static final String NO_FORECAST_FOR_ALL_SYSTEMS = "NO_FORECAST_FOR_ALL_SYSTEMS";
	private static final String NO_FORECAST_CURRENT_STATE_SYSTEMS = "NO_FORECAST_CURRENT_STATE_SYSTEMS";
	/**
	 * Spacing between neighbouring squares, used both across a row and between rows, in the same
	 * units as GRAPH_WIDTH.
	 */
	private static final float GAP_BETWEEN_BOXES = 2.5f;
	/**
	 * With fewer systems than this, shouldSkipGraphs is true, so getGraphHeight reserves no space
	 * and under-threshold legends are drawn instead.
	 */
	private static final int MINIMUM_NUMBER_OF_SYSTEMS_FOR_GRAPHS = 4;
	private static final int GRAPH_WIDTH = 100;

	public SystemsPagePDF(XIVPDDocument xivDocument)
	{
		super(xivDocument);
	}

	@Override
	protected String getChapterNameForTOC()
	{
		return getPropertyValue("PAGE_HEADER_SYSTEM");
	}

	@Override
	protected String getForecastTitleKey()
	{
		return SYSTEM_PAGE_FORECAST_TITLE;
	}

	@Override
	protected String getForecastSubTitleKey()
	{
		return SYSTEM_PAGE_FORECAST_SUB_TITLE;
	}

	@Override
	protected String getNoForecastForAllLabelKey()
	{
		return NO_FORECAST_FOR_ALL_SYSTEMS;
	}

	@Override
	protected String getNoForecastCurrentStateLabelKey()
	{
		return NO_FORECAST_CURRENT_STATE_SYSTEMS;
	}

	@Override
	protected String getNoForecastUsageOrAllocationLabelKey() {
		return "ALLOCATION_PERCENT";
	}

	@Override
	protected String getObjectWithCapacityName()
	{
		return getPropertyValue("SYSTEM_ALLOCATION");
	}

	/**
	 * The checks run from under to medium and the first match wins; any value that passes none of
	 * them gets the reached-100 key.
	 */
	@Override
	protected String getNoForecastSameValueForAllKey(int thresholdValue)
	{
		if (PagePDF.Threshold.isUnderThreshold(thresholdValue))
		{
			return "NO_FORECAST_UNDER_80_SYSTEMS";
		}
		if (PagePDF.Threshold.isLowThreshold(thresholdValue))
		{
			return "NO_FORECAST_OVER_80_SYSTEMS";
		}
		if (PagePDF.Threshold.isMediumThreshold(thresholdValue))
		{
			return "NO_FORECAST_OVER_90_SYSTEMS";
		}
		return "NO_FORECAST_REACHED_100_SYSTEMS";
	}

	@Override
	protected String getWithForecastSameValueForAllLabelKey(int thresholdValue, int numberOfObjects) {

		String key = "SAME_FORECAST_REACHED_100_SYSTEMS";
		if (PagePDF.Threshold.isUnderThreshold(thresholdValue))
		{
			key = "SAME_FORECAST_UNDER_80_SYSTEMS";
		}
		else if (PagePDF.Threshold.isLowThreshold(thresholdValue))
		{
			key = "SAME_FORECAST_OVER_80_SYSTEMS";
		}
		else if (PagePDF.Threshold.isMediumThreshold(thresholdValue))
		{
			key = "SAME_FORECAST_OVER_90_SYSTEMS";
		}
		// Exactly one object selects a key with "_SINGLE" appended; zero or several objects use
		// the plain key.
		return numberOfObjects == 1 ? key + "_SINGLE" : key;
	}

	@Override
	protected String getObjectNamePlural()
	{
		return getPropertyValue(SYSTEM_PLURAL);
	}

	@Override
	protected String getObjectNameSingle()
	{
		return getPropertyValue(SYSTEM_SINGLE);
	}

	@Override
	protected boolean shouldDrawSystemNameInLegend()
	{
		return false;
	}

	@Override
	protected boolean shouldSkipGraphs(int numOfObjects)
	{
		return numOfObjects < MINIMUM_NUMBER_OF_SYSTEMS_FOR_GRAPHS;
	}

	/**
	 * Under-threshold legends appear in exactly the cases where the grid is skipped, that is, with
	 * fewer than four systems.
	 */
	@Override
	protected boolean shouldDrawUnderThresholdLegends(int numOfObjects)
	{
		return shouldSkipGraphs(numOfObjects);
	}

	@Override
	protected int getGraphWidth(int numberOfSystems)
	{
		return GRAPH_WIDTH;
	}

	@Override
	protected int getGraphHeight(int numberOfSystems)
	{
		if (shouldSkipGraphs(numberOfSystems))
		{
			return 0;
		}

		// Example with 10 systems: the square root is about 3.16, giving 4 boxes per row and
		// ceil(10/4) = 3 rows. The box size is (100 - 3*2.5)/4 = 23.125, so the height is (int)(3
		// * 25.625) = 76.
		double sqrtDouble = Math.sqrt(numberOfSystems);
		int numberOfBaseBoxes = (int) Math.ceil(sqrtDouble);
		// The float cast keeps the division from truncating before ceil; for instance 10/4 must
		// become 2.5 so it rounds up to 3 rows.
		double numberOfSideBoxes = Math.ceil((float) numberOfSystems / numberOfBaseBoxes);
		float boxSize = getBoxSize(numberOfSystems);
		return (int) (numberOfSideBoxes * (boxSize + GAP_BETWEEN_BOXES));
	}

	/**
	 * Columns = ceil(sqrt(n)), and the 100-unit width minus the gaps between columns is split
	 * evenly. For example, 4 systems give 2 columns of (100 - 2.5)/2 = 48.75.
	 */
	private float getBoxSize(int numberOfSystems)
	{
		double sqrtDouble = Math.sqrt(numberOfSystems);
		int numberOfBaseBoxes = (int) Math.ceil(sqrtDouble);
		int numberOfGapsBetweenBoxes = numberOfBaseBoxes - 1;
		float boxSize = (GRAPH_WIDTH - numberOfGapsBetweenBoxes * GAP_BETWEEN_BOXES) / numberOfBaseBoxes;
		return boxSize;
	}

	@Override
	protected float getStateLabelsXOffset(int numberOfSystems) {
		return getBoxSize(numberOfSystems);
	}

	@Override
	protected int getAllowedOffsetForLegends() {
		return 40;
	}

	@Override
	protected void drawObjectsGraph(XIVPDPageContentStream content, float graphCenterPosX, float startingPosY,
									int numberOfSystems, ThresholdLists thresholdList, int graphNumber) throws IOException
	{
		// Every system must fall into exactly one threshold list, otherwise the colored bands
		// below would not cover the grid exactly.
		if (thresholdList.getHighThresholdList().size() + thresholdList.getMediumThresholdList().size() + thresholdList.getLowThresholdList().size()
				+ thresholdList.getUnderThresholdList().size() != numberOfSystems)
		{
			throw new IllegalArgumentException("Input parameters exceeds the total number of systems");
		}

		double sqrtDouble = Math.sqrt(numberOfSystems);
		int numberOfBaseBoxes = (int) Math.ceil(sqrtDouble);
		float boxSize = getBoxSize(numberOfSystems);

		ForecastValues forecastValues = new ForecastValues(thresholdList);
		int objectsHighThreshold = forecastValues.getObjectsHighThresholdWithForecast();
		int objectsHighThresholdWithoutForecast = forecastValues.getObjectsHighThresholdWithoutForecast();
		int objectsMediumThreshold = forecastValues.getObjectsMediumThresholdWithForecast();
		int objectsMediumThresholdWithoutForecast = forecastValues.getObjectsMediumThresholdWithoutForecast();
		int objectsLowThreshold = forecastValues.getObjectsLowThresholdWithForecast();
		int objectsLowThresholdWithoutForecast = forecastValues.getObjectsLowThresholdWithoutForecast();
		int objectsUnderThreshold = forecastValues.getObjectsUnderThresholdWithForecast();
		int objectsUnderThresholdWithoutForecast = forecastValues.getObjectsUnderThresholdWithoutForecast();


		// These are running totals, so each 1-based box index falls into exactly one band.
		// Example: 2 high and 1 medium with forecast plus 1 under without forecast gives limits
		// 2,3,3,3,3,3,3,4. Boxes 1-2 are then high, box 3 is medium and box 4 lands in the
		// under-no-forecast branch.
		int highThreshold = objectsHighThreshold;
		int mediumThreshold = highThreshold + objectsMediumThreshold;
		int lowThreshold = mediumThreshold + objectsLowThreshold;
		int underThreshold = lowThreshold + objectsUnderThreshold;
		int highThresholdNoForecast = underThreshold + objectsHighThresholdWithoutForecast;
		int mediumThresholdNoForecast = highThresholdNoForecast + objectsMediumThresholdWithoutForecast;
		int lowThresholdNoForecast = mediumThresholdNoForecast + objectsLowThresholdWithoutForecast;
		int underThresholdNoForecast = lowThresholdNoForecast + objectsUnderThresholdWithoutForecast;


		// This is the left edge of the rightmost column: the graph center plus half the width,
		// minus one box. Later columns step left from here.
		float startPosX = graphCenterPosX + getGraphWidth(numberOfSystems) / 2 - boxSize;
		// Only the first graph shows no-forecast systems as split boxes in their threshold color;
		// other graphs paint them solid in NO_FORECAST_COLOR.
		boolean useSplitBoxIfNeeded = graphNumber == 1;

		int indexOfBox = 0;
		// A square of ceil(sqrt(n)) by ceil(sqrt(n)) cells is walked row by row. indexOfBox counts
		// every cell, and cells past numberOfSystems are left empty, so the last row or rows may
		// be partial or blank.
		for (int j = 0; j < numberOfBaseBoxes; j++)
		{
			for (int i = 0; i < numberOfBaseBoxes; i++)
			{
				if (++indexOfBox <= numberOfSystems)
				{
					// i moves the box leftward, so each row fills from right to left, while j
					// offsets each row by one box plus one gap.
					float x = startPosX - i * (boxSize + GAP_BETWEEN_BOXES);
					float y = startingPosY + j * (boxSize + GAP_BETWEEN_BOXES);
					if (indexOfBox <= highThreshold)
					{
						drawThresholdBox(content, boxSize, PagePDF.Threshold.HIGH_THRESHOLD.getColor(), false, indexOfBox, x, y);
					}
					else if (indexOfBox <= mediumThreshold)
					{
						drawThresholdBox(content, boxSize, PagePDF.Threshold.MEDIUM_THRESHOLD.getColor(), false, indexOfBox, x, y);
					}
					else if (indexOfBox <= lowThreshold)
					{
						drawThresholdBox(content, boxSize, PagePDF.Threshold.LOW_THRESHOLD.getColor(), false, indexOfBox, x, y);
					}
					else if (indexOfBox <= underThreshold)
					{
						drawThresholdBox(content, boxSize, PagePDF.Threshold.UNDER_THRESHOLD.getColor(), false, indexOfBox, x, y);
					}
					else if (indexOfBox <= highThresholdNoForecast)
					{
						Color boxColor = useSplitBoxIfNeeded ? PagePDF.Threshold.HIGH_THRESHOLD.getColor() : NO_FORECAST_COLOR;
						drawThresholdBox(content, boxSize, boxColor, useSplitBoxIfNeeded, indexOfBox, x, y);
					}
					else if (indexOfBox <= mediumThresholdNoForecast)
					{
						Color boxColor = useSplitBoxIfNeeded ? PagePDF.Threshold.MEDIUM_THRESHOLD.getColor() : NO_FORECAST_COLOR;
						drawThresholdBox(content, boxSize, boxColor, useSplitBoxIfNeeded, indexOfBox, x, y);
					}
					else if (indexOfBox <= lowThresholdNoForecast)
					{
						Color boxColor = useSplitBoxIfNeeded ? PagePDF.Threshold.LOW_THRESHOLD.getColor() : NO_FORECAST_COLOR;
						drawThresholdBox(content, boxSize, boxColor, useSplitBoxIfNeeded, indexOfBox, x, y);
					}
					else if (indexOfBox <= underThresholdNoForecast)
					{
						Color boxColor = useSplitBoxIfNeeded ? PagePDF.Threshold.UNDER_THRESHOLD.getColor() : NO_FORECAST_COLOR;
						drawThresholdBox(content, boxSize, boxColor, useSplitBoxIfNeeded, indexOfBox, x, y);
					}
				}
			}

		}
	}

	/**
	 * A split box is handed to drawSplitBox with the threshold color and NO_FORECAST_COLOR as its
	 * two parts; otherwise a solid square is filled. stroke is then called in both cases.
	 */
	private void drawThresholdBox(XIVPDPageContentStream content, float boxSize, Color boxColor, boolean splitBox,
								  int indexOfBox, float x, float y) throws IOException
	{
		if (splitBox)
		{
			content.drawSplitBox(x, y, boxSize, boxColor, NO_FORECAST_COLOR);
		}
		else
		{
			content.setNonStrokingColor(boxColor);
			content.fillRect(x, y, boxSize, boxSize);
		}
		content.stroke();
	}

}
