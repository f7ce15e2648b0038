/*
 * Builds the pools page of the capacity-planning forecast report by filling in the hooks of
 * ForecastPagePDF: the property keys for titles and labels, fixed layout sizes and a ring chart.
 * drawObjectsGraph sums each of four threshold lists in GB, split by whether each object has a
 * forecast. It turns those sums into percent slices, gives each non-empty slice a visible minimum,
 * and rescales them with normalizePercents so the ring totals 100. On the first graph the
 * no-forecast slice is further split by threshold into sub-sections. On later graphs it is one
 * plain slice. getLabelLines gives each slice a count line and a size line in TB.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils.CircleSectionLabel;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ForecastValues;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdInfo;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdLists;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoolsPagePDF extends ForecastPagePDF {

	/**
	 * Keys looked up through getPropertyValue to get the singular and plural object names used in
	 * the label lines.
	 */
	private static final String POOL_SINGLE = "POOL_SINGLE";
	private static final String POOL_PLURAL = "POOL_PLURAL";

	private static final String POOL_PAGE_FORECAST_TITLE = "POOL_PAGE_FORECAST_TITLE";
	private static final String POOLS_PAGE_FORECAST_SUB_TITLE = "POOL_PAGE_FORECAST_SUB_TITLE";

	/**
	 * Keys handed back by the label hooks below rather than resolved here.
	 */
	private static final String NO_FORECAST_FOR_ALL_POOLS = "NO_FORECAST_FOR_ALL_POOLS";
	private static final String NO_FORECAST_CURRENT_STATE_POOLS = "NO_FORECAST_CURRENT_STATE_POOLS";

	private static final String USAGE_PERCENT = "USAGE_PERCENT";
	private static final String POOL_USAGE = "POOL_USAGE";
	private static final String TB_LABEL = "TB_LABEL";
	private static final String SINGLE = "SINGLE";

	/**
	 * Per-threshold keys chosen by getNoForecastSameValueForAllKey, with the reached-100 key as
	 * its fallback.
	 */
	private static final String NO_FORECAST_UNDER_80_POOLS = "NO_FORECAST_UNDER_80_POOLS";
	private static final String NO_FORECAST_OVER_80_POOLS = "NO_FORECAST_OVER_80_POOLS";
	private static final String NO_FORECAST_OVER_90_POOLS = "NO_FORECAST_OVER_90_POOLS";
	private static final String NO_FORECAST_REACHED_100_POOLS = "NO_FORECAST_REACHED_100_POOLS";

	/**
	 * Per-threshold keys chosen by getWithForecastSameValueForAllLabelKey, which may append
	 * _SINGLE to them.
	 */
	private static final String SAME_FORECAST_UNDER_80_POOLS = "SAME_FORECAST_UNDER_80_POOLS";
	private static final String SAME_FORECAST_OVER_80_POOLS = "SAME_FORECAST_OVER_80_POOLS";
	private static final String SAME_FORECAST_OVER_90_POOLS = "SAME_FORECAST_OVER_90_POOLS";
	private static final String SAME_FORECAST_REACHED_100_POOLS = "SAME_FORECAST_REACHED_100_POOLS";
	
	/**
	 * Outer radius of the ring chart. The graph width and height of 80 equal its diameter, and the
	 * white center circle uses this minus 15.
	 */
	private final static float circleRadius = 40;

	/**
	 * Smallest percent a non-empty slice or sub-section is given, so it stays visible even when
	 * its real share is smaller.
	 */
	private final static float MINIMUM_PERCENT_WHEN_EXIST = 5;

	/**
	 * Formats the TB figure in label lines with at most two decimals and no trailing zeros, so it
	 * prints 1.5 rather than 1.50.
	 */
	protected DecimalFormat numberFormatter = new DecimalFormat("#.##");


	public PoolsPagePDF(XIVPDDocument xivDocument) {
		super(xivDocument);
	}

	@Override
	protected String getChapterNameForTOC() {
		return getPropertyValue(PAGE_HEADER_POOL);
	}
	
	@Override
	protected String getForecastTitleKey() {
		return POOL_PAGE_FORECAST_TITLE;
	}

	@Override
	protected String getForecastSubTitleKey() {
		return POOLS_PAGE_FORECAST_SUB_TITLE;
	}

	@Override
	protected String getNoForecastForAllLabelKey() {
		return NO_FORECAST_FOR_ALL_POOLS;
	}

	@Override
	protected String getNoForecastCurrentStateLabelKey() {
		return NO_FORECAST_CURRENT_STATE_POOLS;
	}

	@Override
	protected String getNoForecastUsageOrAllocationLabelKey() {
		return USAGE_PERCENT;
	}

	@Override
	protected String getObjectWithCapacityName() {
		return getPropertyValue(POOL_USAGE);
	}

	/**
	 * Tests the threshold from lowest to highest. Any value that is not under, low or medium maps
	 * to the reached-100 key.
	 */
	@Override
	protected String getNoForecastSameValueForAllKey(int thresholdValue) {
		if (Threshold.isUnderThreshold(thresholdValue)) {
			return NO_FORECAST_UNDER_80_POOLS;
		} else if (Threshold.isLowThreshold(thresholdValue)) {
			return NO_FORECAST_OVER_80_POOLS;
		} else if (Threshold.isMediumThreshold(thresholdValue)) {
			return NO_FORECAST_OVER_90_POOLS;
		} else {
			return NO_FORECAST_REACHED_100_POOLS;
		}
	}
	
	@Override
	protected String getWithForecastSameValueForAllLabelKey(int thresholdValue, int numberOfObjects) {
		// Starts at the reached-100 key, so a value past the medium threshold keeps it.
		String key = SAME_FORECAST_REACHED_100_POOLS;

		if (Threshold.isUnderThreshold(thresholdValue)) {
			key = SAME_FORECAST_UNDER_80_POOLS;
		} else if (Threshold.isLowThreshold(thresholdValue)) {
			key = SAME_FORECAST_OVER_80_POOLS;
		} else if (Threshold.isMediumThreshold(thresholdValue)) {
			key = SAME_FORECAST_OVER_90_POOLS;
		}
		
		// Exactly one object selects the singular wording: SAME_FORECAST_OVER_80_POOLS becomes
		// SAME_FORECAST_OVER_80_POOLS_SINGLE. Zero or several objects keep the plural key.
		if (numberOfObjects == 1) {
			key = key + "_" + SINGLE;
		}

		return key;
	}

	@Override
	protected int getGapBetweenGraphAndGraphLabel() {
		return 40;
	}

	@Override
	protected float getGapBetweenLegendsAndGraphs(boolean drawLegendOnly) {
		if (drawLegendOnly) {
			//when drawing only the legend - the same gap will be used as in string label
			return super.getGapBetweenLegendsAndGraphs(drawLegendOnly);
		}
		//when drawing also the page title and string label - use higher gap to make space for graph title
		return 40;
	}

	@Override
	protected String getObjectNamePlural() {
		return getPropertyValue(POOL_PLURAL);
	}

	@Override
	protected String getObjectNameSingle() {
		return getPropertyValue(POOL_SINGLE);
	}

	@Override
	protected boolean shouldDrawSystemNameInLegend() {
		return true;
	}
	
	/**
	 * Fixed size whatever numOfObjects is, matching the ring diameter.
	 */
	@Override
	protected int getGraphWidth(int numOfObjects) {
		return 80;
	}

	@Override
	protected int getGraphHeight(int numOfObjects) {
		return 80;
	}

	@Override
	protected int getLeftGraphXOffset() {
		return 30;
	}

	@Override
	protected float getStateLabelsXOffset(int numOfObjects) {
		return 0;
	}

	@Override
	protected int getAllowedOffsetForLegends() {
		return 60;
	}

	@Override
	protected void drawObjectsGraph(XIVPDPageContentStream content, float graphCenterPosX, float startingPosY, int numberOfObjects, ThresholdLists thresholdList, int graphNumber) throws IOException {
		List<ThresholdInfo> underThresholdList = thresholdList.getUnderThresholdList();
		List<ThresholdInfo> lowThresholdList = thresholdList.getLowThresholdList();
		List<ThresholdInfo> mediumThresholdList = thresholdList.getMediumThresholdList();
		List<ThresholdInfo> highThresholdList = thresholdList.getHighThresholdList();

		// Slice sizes are summed GB, not object counts, so the ring shows shares of capacity.
		float underThresholdTotalSize = getThresholdTotalSize(underThresholdList, true);
		float lowThresholdTotalSize = getThresholdTotalSize(lowThresholdList, true);
		float mediumThresholdTotalSize = getThresholdTotalSize(mediumThresholdList, true);
		float highThresholdTotalSize = getThresholdTotalSize(highThresholdList, true);

		float underThresholdNoForecastTotalSize = getThresholdTotalSize(underThresholdList, false);
		float lowThresholdNoForecastTotalSize = getThresholdTotalSize(lowThresholdList, false);
		float mediumThresholdNoForecastTotalSize = getThresholdTotalSize(mediumThresholdList, false);
		float highThresholdNoForecastTotalSize = getThresholdTotalSize(highThresholdList, false);
		// The no-forecast sizes from all four lists form one extra slice, so totalSize counts
		// every object exactly once whether or not it has a forecast.
		float noForecastTotalSize = underThresholdNoForecastTotalSize + lowThresholdNoForecastTotalSize + mediumThresholdNoForecastTotalSize + highThresholdNoForecastTotalSize;

		float totalSize = underThresholdTotalSize + lowThresholdTotalSize + mediumThresholdTotalSize + highThresholdTotalSize + noForecastTotalSize;
		int objectsUnderThreshold = underThresholdList.size();
		int objectsLowThreshold = lowThresholdList.size();
		int objectsMediumThreshold = mediumThresholdList.size();
		int objectsHighThreshold = highThresholdList.size();
		// The four lists must together hold exactly numberOfObjects entries. Any mismatch aborts
		// drawing with IllegalArgumentException.
		if (objectsUnderThreshold + objectsLowThreshold+ objectsMediumThreshold + objectsHighThreshold != numberOfObjects) {
			throw new IllegalArgumentException("Input parameters exceeds the total number of objects");
		}
		
		// This order must match percents and labels below: high, medium, low, under, then no
		// forecast.
		Color[] colors = {
				Threshold.HIGH_THRESHOLD.getColor(),
				Threshold.MEDIUM_THRESHOLD.getColor(),
				Threshold.LOW_THRESHOLD.getColor(),
				Threshold.UNDER_THRESHOLD.getColor(),
				NO_FORECAST_COLOR
		};
		
		// Each share is a percent of totalSize, raised to at least 5 when non-zero, so the sum can
		// exceed 100 until normalized.
		float percentsUnderThreshold = getPercents(totalSize, underThresholdTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
		float percentsLowThreshold = getPercents(totalSize, lowThresholdTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
		float percentsMediumThreshold = getPercents(totalSize, mediumThresholdTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
		float percentsHighThreshold = getPercents(totalSize, highThresholdTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
		
		float percentsNoForecast = 0;
		float minimumPercentsForNoForecast = MINIMUM_PERCENT_WHEN_EXIST;
		float[] noForecastSectionPercents = null;
		Color[] noForecastSectionColors = null;
		// The no-forecast slice reserves 5 for each non-empty sub-group. For example, two groups
		// without forecast reserve 10 percent, so both sub-sections can keep their own minimum.
		if (noForecastTotalSize > 0) {
			noForecastSectionPercents = new float[4];
			minimumPercentsForNoForecast = underThresholdNoForecastTotalSize > 0 ? MINIMUM_PERCENT_WHEN_EXIST : 0;
			minimumPercentsForNoForecast += lowThresholdNoForecastTotalSize > 0 ? MINIMUM_PERCENT_WHEN_EXIST : 0;
			minimumPercentsForNoForecast += mediumThresholdNoForecastTotalSize > 0 ? MINIMUM_PERCENT_WHEN_EXIST : 0;
			minimumPercentsForNoForecast += highThresholdNoForecastTotalSize > 0 ? MINIMUM_PERCENT_WHEN_EXIST : 0;
			percentsNoForecast = getPercents(totalSize, noForecastTotalSize, minimumPercentsForNoForecast);
			noForecastSectionPercents[0] = getPercents(totalSize, underThresholdNoForecastTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
			noForecastSectionPercents[1] = getPercents(totalSize, lowThresholdNoForecastTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
			noForecastSectionPercents[2] = getPercents(totalSize, mediumThresholdNoForecastTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
			noForecastSectionPercents[3] = getPercents(totalSize, highThresholdNoForecastTotalSize, MINIMUM_PERCENT_WHEN_EXIST);
			
			// Sub-section order runs the other way, from under to high, and must match
			// noForecastSectionPercents and subSectionLabels.
			noForecastSectionColors = new Color[] {
					Threshold.UNDER_THRESHOLD.getColor(),
					Threshold.LOW_THRESHOLD.getColor(),
					Threshold.MEDIUM_THRESHOLD.getColor(),
					Threshold.HIGH_THRESHOLD.getColor()
			};
		}
		
		float centerX = graphCenterPosX;
		// The center sits one radius above startingPosY, so the circle spans from startingPosY to
		// startingPosY plus twice the radius.
		float centerY = startingPosY + circleRadius;
		
		float[] percents = new float[] {
				percentsHighThreshold,
				percentsMediumThreshold,
				percentsLowThreshold,
				percentsUnderThreshold,
				percentsNoForecast
		};
		
		// Brings the five slices down to 100 percent, while the no-forecast slice is held at its
		// larger reserved minimum.
		percents = normalizePercents(percents, 100, MINIMUM_PERCENT_WHEN_EXIST, minimumPercentsForNoForecast);
		
		// Sub-sections are drawn only on the first graph. There they are rescaled to fit inside
		// the normalized no-forecast slice taken from percents[4]. Other graphs pass null and get
		// one plain no-forecast slice.
		if (noForecastSectionPercents != null && graphNumber == 1) {
			percentsNoForecast = percents[4];
			noForecastSectionPercents = normalizePercents(noForecastSectionPercents, percentsNoForecast, MINIMUM_PERCENT_WHEN_EXIST, MINIMUM_PERCENT_WHEN_EXIST);
		} else {
			noForecastSectionPercents = null;
		}
		
		List<CircleSectionLabel> labels = new ArrayList<>();
		List<CircleSectionLabel> subSectionLabels = null;
		
		// ForecastValues supplies the object counts shown in the labels, while the sizes come from
		// the GB sums above.
		ForecastValues forecastValues = new ForecastValues(thresholdList);
		
		labels.add(new CircleSectionLabel(Threshold.HIGH_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsHighThresholdWithForecast(), highThresholdTotalSize)));
		labels.add(new CircleSectionLabel(Threshold.MEDIUM_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsMediumThresholdWithForecast(), mediumThresholdTotalSize)));
		labels.add(new CircleSectionLabel(Threshold.LOW_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsLowThresholdWithForecast(), lowThresholdTotalSize)));
		labels.add(new CircleSectionLabel(Threshold.UNDER_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsUnderThresholdWithForecast(), underThresholdTotalSize)));
		
		// Later graphs label the no-forecast slice as a whole. The first graph instead labels each
		// sub-section by threshold.
		if (graphNumber > 1) {
			labels.add(new CircleSectionLabel(NO_FORECAST_COLOR, getLabelLines(forecastValues.getNumberOfNoForecastObjects(), noForecastTotalSize)));
		} else {
			subSectionLabels = new ArrayList<>();
			
			subSectionLabels.add(new CircleSectionLabel(Threshold.UNDER_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsUnderThresholdWithoutForecast(), underThresholdNoForecastTotalSize)));
			subSectionLabels.add(new CircleSectionLabel(Threshold.LOW_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsLowThresholdWithoutForecast(), lowThresholdNoForecastTotalSize)));
			subSectionLabels.add(new CircleSectionLabel(Threshold.MEDIUM_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsMediumThresholdWithoutForecast(), mediumThresholdNoForecastTotalSize)));
			subSectionLabels.add(new CircleSectionLabel(Threshold.HIGH_THRESHOLD.getColor(), getLabelLines(forecastValues.getObjectsHighThresholdWithoutForecast(), highThresholdNoForecastTotalSize)));
		}
		
		content.drawColorCircleWithSubSections(
				centerX,
				centerY,
				Math.PI/2,
				circleRadius,
				true,
				true,
				true,
				percents,
				colors,
				labels,
				noForecastSectionPercents,
				noForecastSectionColors,
				subSectionLabels
		);
		
		//draw white circle in the middle for better readability
		content.drawCircle(centerX, centerY, circleRadius - 15, Color.WHITE, true);
	}
	
	/**
	 * Builds two lines: a count with the singular name only for exactly one object, then the size.
	 * The size is converted from GB by dividing by 1024 and placed into the TB_LABEL pattern. For
	 * example, 3 objects totalling 1536 GB give the plural name after 3, and the pattern is filled
	 * with 1.5.
	 */
	private String[] getLabelLines(int numberOfObjects, float totalSizeInGB) {
		String[] lines = new String[2];
		String objectName;
		if (numberOfObjects == 1) {
			objectName = getObjectNameSingle();
		} else {
			objectName = getObjectNamePlural();
		}
		lines[0] = numberOfObjects + " " + objectName;
		
		float sizeInTB = totalSizeInGB / 1024;
		
		String tbValue = getPropertyValue(TB_LABEL);
		lines[1] = String.format(tbValue, numberFormatter.format(sizeInTB));
		
		return lines;
	}

	/**
	 * Shrinks percents to sum to maxPercent without pushing any section below its minimum, with
	 * the last section using its own minimum. Only the part above each minimum can be taken, and
	 * the excess is split in proportion to it. Example: {5, 5, 95, 0, 0} sums to 105. Only 95 has
	 * spare (90), so it absorbs all 5 and gives {5, 5, 90, 0, 0}.
	 */
	private float[] normalizePercents(float[] percents, float maxPercent, float minimumPercentForSection,
			float minimumPercentForLastSection) {
		float totalPercents = 0;
		float[] percentsToReduceFromOriginal = new float[percents.length];
		for (int i = 0; i < percents.length; i++) {
			float percent = percents[i];
			totalPercents += percent;
			float minimumForSection;
			if (i == percents.length - 1) {
				minimumForSection = minimumPercentForLastSection;
			} else {
				minimumForSection = minimumPercentForSection;
			}

			percentsToReduceFromOriginal[i] = percent > minimumForSection ? percent - minimumForSection : 0;
		}

		// Already within the limit, so the input array itself is returned unchanged.
		if (totalPercents <= maxPercent) {
			return percents;
		}

		float totalSparePercent = 0;
		for (float sparePercent : percentsToReduceFromOriginal) {
			totalSparePercent += sparePercent;
		}

		float overPercents = totalPercents - maxPercent;
		for (int i = 0; i < percentsToReduceFromOriginal.length; i++) {
			float sparePercent = percentsToReduceFromOriginal[i];
			if (sparePercent > 0) {
				// Sections with no spare keep a reduction of 0, so they stay at their minimum or
				// at zero.
				percentsToReduceFromOriginal[i] = (sparePercent / totalSparePercent) * overPercents;
			}
		}

		// Works on a copy, so the caller's array keeps its values.
		float[] newPercents = Arrays.copyOf(percents, percents.length);
		for (int i = 0; i < newPercents.length; i++) {
			newPercents[i] -= percentsToReduceFromOriginal[i];
		}

		return newPercents;
	}
	
	/**
	 * Sums sizes in GB of the entries whose forecast flag equals withForecast. An empty list gives
	 * 0.
	 */
	private float getThresholdTotalSize(List<ThresholdInfo> thresholdList, boolean withForecast) {
		float thresholdTotalSize = 0;
		for (ThresholdInfo thresholdInfo : thresholdList) {
			if (thresholdInfo.hasForecast() == withForecast) {
				thresholdTotalSize += thresholdInfo.getObjectSizeInGB();
			}
		}
		
		return thresholdTotalSize;
	}
	
	/**
	 * Percent of total. A zero value stays 0 and any other is raised to the given minimum: 20 of
	 * 1000 GB is 2 percent and becomes 5.
	 */
	private float getPercents(float total, float value, float minimumPercentsForNonZeroValues) {
		float percents = (value * 100) / total;
		return percents == 0 ? 0 : Math.max(minimumPercentsForNonZeroValues, percents);
	}

}
