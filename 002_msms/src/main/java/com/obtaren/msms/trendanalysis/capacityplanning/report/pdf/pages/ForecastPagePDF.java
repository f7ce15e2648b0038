/*
 * Lays out one forecast page of a capacity-planning PDF report from a ThresholdContainer that
 * holds current-state, next-6-month and next-12-month threshold lists. createPage adds a page and
 * draws a title and a subtitle picked by how many objects have forecasts. It then draws either a
 * single info label, or a row of centred count blocks followed by graph columns with their
 * legends. Each drawing step takes a y coordinate and returns the new one, so the steps must run
 * top to bottom in order. Subclasses supply property keys, object names, graph sizes and the graph
 * drawing itself. Legend entries that pass the bottom margin are gathered as leftovers and drawn
 * recursively on continuation pages.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ForecastValues;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdContainer;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdInfo;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdLists;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Base class for forecast pages; subclasses supply the wording keys, sizes and graph drawing, and
 * this class does the layout, subtitle choice and legend paging.
 */
public abstract class ForecastPagePDF extends PagePDF {
    
    /**
     * Property keys for the column state labels drawn by drawStateLabels, and for the count-block
     * prefixes used when objects do have forecasts.
     */
    private static final String NEXT_6_MONTHS = "NEXT_6_MONTHS";
    private static final String NEXT_12_MONTHS = "NEXT_12_MONTHS";
    private static final String CURRENT_STATE = "CURRENT_STATE";
    private static final String WILL_REACH = "WILL_REACH";
	private static final String WILL_STAY_UNDER = "WILL_STAY_UNDER";
	/**
	 * Prefix keys for count blocks when no object has a forecast: row 0 is singular and row 1
	 * plural, chosen by the block's count; column 0 is used for the under block, column 1 for low
	 * and medium, column 2 for high.
	 */
	private static final String [][] NO_FORECAST_STATES= {
	        {
	            "IS_UNDER",
	            "IS_OVER",
	            "HAS_REACHED"
	            
	        },
	        {
	            
	            "ARE_UNDER",
	            "ARE_OVER",
	            "HAVE_REACHED"
	        }
	};
    
    
    /**
     * Extra height per legend entry when a system name line is drawn under it; also raises the
     * bottom-margin limit in drawLegend by the same amount.
     */
    private static final int LEGEND_BOX_SYSTEM_NAME_HEIGHT = 7;
    private static final int SYSTEM_LEGEND_FONT_SIZE = 6;
    private static final PDType1Font SYSTEM_LEGEND_FONT = ITALIC_FONT;
    /**
     * Gray used for the no-forecast count block and for the no-forecast half or whole of legend
     * boxes.
     */
    protected static final Color NO_FORECAST_COLOR = new Color(148,148,148);
    
    private static final int STATE_LABELS_FONT_SIZE = 11;
    private static final int NORMAL_FONT_SIZE = 9;
    private static final int BOLD_FONT_SIZE = 12;
    private static final int OBJECTS_NUMBER_FONT_SIZE = 32;
    private static final int GAP_BETWEEN_ROWS = 3;
    /**
     * Half of this value is the default gap between a column's state label line and its first
     * legend entry.
     */
    protected static final int GRAPH_ALIGNMENT_SIZE = 60;
    private static final int GAP_BEWEEN_GRAPH_AND_LABEL = 5;
    /**
     * Vertical distance from the title to the first subtitle row, and again from the shifted
     * position to the second row.
     */
    private static final int SUBTITLE_GAP_FROM_TITLE = 35;
    private static final int SECOND_ROW_SUBTITLE_GAP_SUBTITLE = 30;
    /**
     * Extra drop for the part of a second subtitle after its last newline.
     */
    private static final int SUBTITLE_SPLIT_ROWS_GAP = 20;
    
    public ForecastPagePDF(XIVPDDocument xivDocument) {
        super(xivDocument);
    }
    
    /**
     * Passed to addPageToDocument for the first page and for every continuation page, so all of
     * them share one chapter name.
     */
    protected abstract String getChapterNameForTOC();
    
    @Override
    protected boolean shouldDrawChapterTitle() {
        // we need title every page
        return true;
    }
    
    /**
     * Drives the whole page: picks the furthest non-empty forecast horizon, draws the title and
     * subtitle, then decides between a short info label and the full block-and-graph layout. Each
     * step returns the y it reached and the next step starts from it.
     */
    public void createPage(final ThresholdContainer thresholdContainer) {
        XIVPDPageContentStream content = null;
        try {
            content = addPageToDocument(getChapterNameForTOC());
            
            int numOfObjects = thresholdContainer.getNumberOfObjects();
            
            ThresholdLists currentState = thresholdContainer.getCurrentState();
            ThresholdLists next6Months = thresholdContainer.getNext6Months();
            ThresholdLists next12Months = thresholdContainer.getNext12Months();
            
            // Picks the latest horizon that has entries: 12 months if non-empty, else 6, else the
            // current state with monthsPeriod 0. Example: empty 12-month list and non-empty
            // 6-month list gives monthsPeriod 6.
            ThresholdLists mostRecentThresholdList = currentState;
            int monthsPeriod = 0;
            if (!next12Months.isEmpty()) {
                monthsPeriod = 12;
                mostRecentThresholdList = thresholdContainer.getNext12Months();
            } else if (!next6Months.isEmpty()) {
                monthsPeriod = 6;
                mostRecentThresholdList = thresholdContainer.getNext6Months();
            }
            
            float startingPosY = drawTitle(content, getForecastTitleKey(), false);
            
            // Values for today and for the chosen horizon; the equality check between them decides
            // whether anything changes over the horizon.
            ForecastValues todayForecastValues = new ForecastValues(currentState);
            ForecastValues mostRecentForecastValues = new ForecastValues(mostRecentThresholdList);
            startingPosY = drawSubtitle(content, monthsPeriod, numOfObjects, startingPosY,
                    mostRecentForecastValues, todayForecastValues);
            
            
            
            // Since && binds tighter than ||, this is true either when no object has a forecast
            // and all share one threshold, or when every object has a forecast, all share one
            // threshold and today matches the horizon. The second case equals drawSubtitle's
            // second branch, so the subtitle already states the whole result and the blocks and
            // graphs are left out.
            boolean shouldSkipContent = (mostRecentForecastValues.getNumberOfNoForecastObjects() == numOfObjects) && mostRecentForecastValues.areAllObjectsWithoutForecastHaveSameThresholdValue() ||
                (mostRecentForecastValues.getNumberOfNoForecastObjects() == 0 && mostRecentForecastValues.areAllObjectsWithForecastHaveSameThresholdValue() && todayForecastValues.equals(mostRecentForecastValues));
            
            if (shouldSkipContent) {
                // Only the optional additional-info label is drawn, 30 below the subtitle.
                startingPosY = drawAdditionalInfoLabel(content, startingPosY, 30);
                // Records the reached y on the stream, as drawLegends does after legends.
                content.setStartPositionY(startingPosY);
            } else {
                int gapBetweenLabels = 20;
                int gapFromGraph = 70;
                // Thresholds found in any horizon, so the block row shows the same threshold set
                // whichever horizon it counts, even when a count is zero.
                Set<Threshold> existingThresholdColors = getThresholdExistingInAtLeastOneGraph(thresholdContainer);
                startingPosY = drawCenteredSplittedStrings(content, FONT, mostRecentThresholdList,
                        mostRecentForecastValues, numOfObjects, startingPosY, gapBetweenLabels, gapFromGraph, existingThresholdColors);
                
            	drawContent(content, startingPosY, numOfObjects, thresholdContainer);
            }
        } catch (IOException e) {
            // The error is logged and not rethrown, so the document keeps whatever was drawn
            // before the failure.
            log.error("Exception during creating PDF page", e);
        } finally {
            try {
                content.close();
            } catch (IOException e) {
                log.error("Exception during closing PDF page", e);
            }
        }
    }

    
    /**
     * Collects each threshold kind that has at least one object, with or without forecast, in any
     * of the three lists. Example: high entries only in the 12-month list still add
     * HIGH_THRESHOLD.
     */
    private Set<Threshold> getThresholdExistingInAtLeastOneGraph(ThresholdContainer thresholdContainer) {
        Set<Threshold> existingThresholdColors = new HashSet<PagePDF.Threshold>();
        
        List<ThresholdLists> thresholdLists = Arrays.asList(thresholdContainer.getCurrentState(), 
                thresholdContainer.getNext6Months(), thresholdContainer.getNext12Months());
        for (ThresholdLists lists : thresholdLists) {
            ForecastValues forecastValues = new ForecastValues(lists);
            if (forecastValues.getObjectsHighThresholdWithForecast() > 0 || forecastValues.getObjectsHighThresholdWithoutForecast() > 0) {
                existingThresholdColors.add(Threshold.HIGH_THRESHOLD);
            }
            if (forecastValues.getObjectsMediumThresholdWithForecast() > 0 || forecastValues.getObjectsMediumThresholdWithoutForecast() > 0) {
                existingThresholdColors.add(Threshold.MEDIUM_THRESHOLD);
            }
            if (forecastValues.getObjectsLowThresholdWithForecast() > 0 || forecastValues.getObjectsLowThresholdWithoutForecast() > 0) {
                existingThresholdColors.add(Threshold.LOW_THRESHOLD);
            }
            if (forecastValues.getObjectsUnderThresholdWithForecast() > 0 || forecastValues.getObjectsUnderThresholdWithoutForecast() > 0) {
                existingThresholdColors.add(Threshold.UNDER_THRESHOLD);
            }
        }
        
        return existingThresholdColors;
    }
    
    /**
     * Draws one of three subtitle layouts and returns the y to continue from: all objects without
     * forecast, all objects with forecast in one unchanging threshold, or the default single row
     * naming the months period and object count.
     */
    private float drawSubtitle(XIVPDPageContentStream content, int monthsPeriod,
            int numOfObjects, float mainTitlePosY, ForecastValues mostRecentForecastValues, ForecastValues todayForecastValues)
            throws IOException {
        content.setFont(FONT, 14.0F);

        // First case: the chosen horizon has no forecast for any object.
        if (mostRecentForecastValues.getNumberOfNoForecastObjects() == numOfObjects) {
            String noForecastAvailableKey = getNoForecastForAllLabelKey();
            // The _SINGLE suffix selects singular wording when exactly one object is reported.
            if (numOfObjects == 1) {
                noForecastAvailableKey = noForecastAvailableKey + "_SINGLE";
            }
            String firstSubtitle =  String.format(getPropertyValue(noForecastAvailableKey), numOfObjects);
            String secondSubtitle = null;
            Color secondSubtitleColor = BLACK_COLOR;

            String date = reportDateFormatPDF.format(new Date());
            
            // When every no-forecast object sits in one threshold, the second row names that
            // threshold's value and takes its color; otherwise a generic current-state row with
            // today's date is used in black.
            if (mostRecentForecastValues.areAllObjectsWithoutForecastHaveSameThresholdValue()) {
                // Threshold value of the first non-zero no-forecast bucket, which under the check
                // above is the shared one.
                int noForecastSameValueForAll =  getNoForecastSameValueForAll(mostRecentForecastValues);
                String noForecastSameValueForAllKey = getNoForecastSameValueForAllKey(noForecastSameValueForAll);
                secondSubtitle =  String.format(getPropertyValue(noForecastSameValueForAllKey), date, Integer.toString(noForecastSameValueForAll));
                secondSubtitleColor = Threshold.getColorByThreshold(noForecastSameValueForAll);
            
            } else {
                String key = getNoForecastCurrentStateLabelKey();
                if (numOfObjects == 1) {
                    noForecastAvailableKey = noForecastAvailableKey + "_SINGLE";
                }
                
                secondSubtitle =  String.format(getPropertyValue(key), date);
            }
            
            return drawSubtitleRows(content, mainTitlePosY,
                    firstSubtitle, BLACK_COLOR, FONT, 14.0F,
                    secondSubtitle, secondSubtitleColor, BOLD_FONT, 14.0F);

        } else if (mostRecentForecastValues.getNumberOfNoForecastObjects() == 0 && mostRecentForecastValues.areAllObjectsWithForecastHaveSameThresholdValue() && todayForecastValues.equals(mostRecentForecastValues)) {
            Threshold sameThresholdForAll = getWithForecastSameValueForAll(mostRecentForecastValues);
            String firstSubtitleKey = getWithForecastSameValueForAllLabelKey(sameThresholdForAll.getValue(), numOfObjects);

            String date = reportDateFormatPDF.format(new Date());
            // Format arguments in order: today's date, the object count and the shared threshold
            // value; both rows use that threshold's color.
            String firstSubtitle =  String.format(getPropertyValue(firstSubtitleKey), date, Integer.toString(numOfObjects), Integer.toString(sameThresholdForAll.getValue()));

            String secondSubtitle =  getSameForecastValueForAllLabel(sameThresholdForAll);
            return drawSubtitleRows(content, mainTitlePosY,
                    firstSubtitle, sameThresholdForAll.getColor(), FONT, 14.0F,
                    secondSubtitle, sameThresholdForAll.getColor(), BOLD_FONT, 14.0F);

        }
        
        // Default case: one row formatted with the months period and the object count, e.g. 12 and
        // 5. Example: both forecast lists empty but not every object lacking a forecast gives
        // monthsPeriod 0.
        Object[] params = null;
        params = new Object[2];
        params[0] = monthsPeriod;
        params[1] = numOfObjects;
        String subTitleKey = getForecastSubTitleKey();
        if (numOfObjects == 1) {
            subTitleKey +="_SINGLE";
        }
        String text =  String.format(getPropertyValue(subTitleKey), params);
        
        float stringWidth = getStringWidth(14.0F, FONT, text);
        content.beginText();
        // Centres the text: x is half the page width minus half the text width, 35 below the
        // title.
        content.moveTextPositionByAmount(content.getUpperRightX() / 2 - stringWidth / 2, mainTitlePosY - SUBTITLE_GAP_FROM_TITLE);
        content.drawString(text);
        content.endText();
        return mainTitlePosY - SUBTITLE_GAP_FROM_TITLE;
    }


    /**
     * Builds the second-row text for the unchanging-threshold case, naming the threshold value and
     * the value of the next Threshold constant in declaration order, clamped to the last constant.
     * HIGH_THRESHOLD uses its own key.
     */
    private String getSameForecastValueForAllLabel(Threshold threshold) {
        Threshold[] allThresholds = Threshold.values();
        // Math.min keeps the index in range, so the last constant pairs with itself.
        Threshold nextThreshold = allThresholds[Math.min(Threshold.values().length - 1, threshold.ordinal() + 1)];
        String objectNameWithCapacityDescription = getObjectWithCapacityName();
        String key = threshold.equals(Threshold.HIGH_THRESHOLD) ? "WITH_FORECAST_SAME_VALUE_ALWAYS_HIGH" : "WITH_FORECAST_SAME_VALUE_ALWAYS";
        return String.format(getPropertyValue(key), objectNameWithCapacityDescription, 
                Integer.toString(threshold.getValue()), Integer.toString(nextThreshold.getValue()));
    }

    /**
     * Draws a centred first row 35 below the title and, when a second text is given, a second row
     * 65 below the title, split at its last newline into two rows 20 apart. Example: title y 700
     * gives rows at 665, 635 and 615. Without a second text it returns mainTitlePosY unchanged.
     */
    private float drawSubtitleRows(XIVPDPageContentStream content,
            float mainTitlePosY, String firstSubtitle, Color firstSubtitleColor,
            PDType1Font firstSubtitleFont, float firstSubtitleFontSize, String secondSubtitle, Color secondSubtitleColor,
            PDType1Font secondSubtitleFont, float secondSubtitleFontSize)
            throws IOException {
        content.setFont(firstSubtitleFont, firstSubtitleFontSize);
        content.setNonStrokingColor(firstSubtitleColor);
        float stringWidth = getStringWidth(firstSubtitleFontSize, firstSubtitleFont, firstSubtitle);
        content.beginText();
        content.moveTextPositionByAmount(content.getUpperRightX() / 2 - stringWidth / 2, mainTitlePosY - SUBTITLE_GAP_FROM_TITLE);
        content.drawString(firstSubtitle);
        content.endText();
        
        // The second row is optional; empty or null text skips it.
        if (!Util.isEmpty(secondSubtitle)) {
            mainTitlePosY = mainTitlePosY - SECOND_ROW_SUBTITLE_GAP_SUBTITLE;
    
            content.setNonStrokingColor(secondSubtitleColor);
            
            content.setFont(secondSubtitleFont, secondSubtitleFontSize);
            stringWidth = getStringWidth(secondSubtitleFontSize, secondSubtitleFont, secondSubtitle);
            String firstPart = secondSubtitle;
            String secondPart = null;
            // Only the last newline splits; any earlier newlines stay in the first part.
            if (firstPart.contains("\n")) {
                int endLineIndex = firstPart.lastIndexOf("\n");
                firstPart = firstPart.substring(0, endLineIndex);
                secondPart = secondSubtitle.substring(endLineIndex + 1);
            }
            
            stringWidth = getStringWidth(secondSubtitleFontSize, secondSubtitleFont, firstPart);
            
            // Together with the 30 subtracted above this puts the second row 65 below the title.
            mainTitlePosY -= SUBTITLE_GAP_FROM_TITLE;
            content.beginText();
            content.moveTextPositionByAmount(content.getUpperRightX() / 2 - stringWidth / 2, mainTitlePosY);
            content.drawString(firstPart);
            content.endText();
            
            if (secondPart != null) {
                // The text after the newline goes 20 below the second row, and that lower y is
                // returned.
                mainTitlePosY -= SUBTITLE_SPLIT_ROWS_GAP;
                stringWidth = getStringWidth(secondSubtitleFontSize, secondSubtitleFont, secondPart);
                content.beginText();
                content.moveTextPositionByAmount(content.getUpperRightX() / 2 - stringWidth / 2, mainTitlePosY);
                content.drawString(secondPart);
                content.endText();
            }
            
        }
        
        return mainTitlePosY;
    }


    /**
     * Returns the threshold value of the first non-zero no-forecast bucket, checked under, low,
     * medium, and falls back to high when all three are zero. Callers rely on all no-forecast
     * objects sharing one threshold, so the first non-zero bucket is that threshold.
     */
    private int getNoForecastSameValueForAll(
            ForecastValues forecastValues) {
        if (forecastValues.getObjectsUnderThresholdWithoutForecast() > 0) {
            return Threshold.UNDER_THRESHOLD.getValue();
        } else if (forecastValues.getObjectsLowThresholdWithoutForecast() > 0) {
            return Threshold.LOW_THRESHOLD.getValue();
        } else if (forecastValues.getObjectsMediumThresholdWithoutForecast() > 0) {
            return  Threshold.MEDIUM_THRESHOLD.getValue();
        } else {
            return  Threshold.HIGH_THRESHOLD.getValue();
        }
    }

    /**
     * Same search as getNoForecastSameValueForAll but over objects with forecasts, returning the
     * Threshold itself so its color and value can both be used.
     */
    private Threshold getWithForecastSameValueForAll(
            ForecastValues forecastValues) {
        if (forecastValues.getObjectsUnderThresholdWithForecast() > 0) {
            return Threshold.UNDER_THRESHOLD;
        } else if (forecastValues.getObjectsLowThresholdWithForecast() > 0) {
            return Threshold.LOW_THRESHOLD;
        } else if (forecastValues.getObjectsMediumThresholdWithForecast() > 0) {
            return  Threshold.MEDIUM_THRESHOLD;
        } else {
            return  Threshold.HIGH_THRESHOLD;
        }
    }

    /**
     * Draws the subclass's additional-info text centred, gapFromYPos below yPos, and returns a y
     * 10 above that baseline (30 / 3 in integer arithmetic). Example: yPos 500 with gap 30 draws
     * at 470 and returns 480. With no text it returns yPos unchanged and draws nothing.
     */
    private float drawAdditionalInfoLabel(XIVPDPageContentStream content, float yPos, int gapFromYPos) throws IOException {
        String additionalInfoText = getAdditionalInfoText();
        if (Util.isEmpty(additionalInfoText)) {
            return yPos;
        }
        
        float labelWidth = getStringWidth(NORMAL_FONT_SIZE, BOLD_FONT, additionalInfoText);
        float x = content.getUpperRightX() / 2 - labelWidth / 2;
        yPos = yPos - gapFromYPos;
        
        content.beginText();
        content.setNonStrokingColor(BLACK_COLOR);
        content.moveTextPositionByAmount(x, yPos);
        content.setFont(FONT, NORMAL_FONT_SIZE);
        content.drawString(additionalInfoText);
        content.endText();
        
        return yPos + SECOND_ROW_SUBTITLE_GAP_SUBTITLE / 3;
    }
    
    /**
     * Default of null means no additional-info label is drawn anywhere on the page.
     */
    protected String getAdditionalInfoText() {
        return null;
    }

    protected abstract String getForecastTitleKey();
    
    protected abstract String getForecastSubTitleKey();
    
    protected abstract String getNoForecastForAllLabelKey();
    
    /**
     * Chooses the second-row key from the shared threshold value found by
     * getNoForecastSameValueForAll.
     */
    protected abstract String getNoForecastSameValueForAllKey(int noForecastSameValueForAll);
    
    /**
     * Chooses the first-row key for the unchanging-threshold case from the threshold value and the
     * object count.
     */
    protected abstract String getWithForecastSameValueForAllLabelKey(int capacityValue, int numberOfObjects);

    protected abstract String getNoForecastCurrentStateLabelKey();
    
    /**
     * Key whose text is formatted with a single percent value for the no-forecast count blocks.
     */
    protected abstract String getNoForecastUsageOrAllocationLabelKey();
    
    protected abstract String getObjectWithCapacityName();
    
    protected abstract String getObjectNamePlural();
    
    protected abstract String getObjectNameSingle();
    
    /**
     * When true, each legend entry gets a second, smaller line with the system name, and its row
     * height grows by LEGEND_BOX_SYSTEM_NAME_HEIGHT.
     */
    protected abstract boolean shouldDrawSystemNameInLegend();
    
    /**
     * Builds the count blocks for the chosen horizon, then spreads them evenly across the page
     * width under the subtitle and returns the y of their first label line.
     */
    private int drawCenteredSplittedStrings(XIVPDPageContentStream content, PDFont font,
            ThresholdLists thresholdLists, ForecastValues forecastValues, int numOfObjects, float startingPosY, int gapBetweenLabels, int gapFromGraph, Set<Threshold> existingThresholdColors) throws IOException {
        float upperRightX = content.getUpperRightX();
        
        ArrayList<CenterTextObject> centerTextObjects = new ArrayList<>();
        int numberOfNoForecastObjects = forecastValues.getNumberOfNoForecastObjects();
        // No object has a forecast: always four blocks, under, low, medium, high, ignoring
        // existingThresholdColors, each with singular or plural wording by its own count. The
        // under block uses the low threshold's value in its label.
        if (numberOfNoForecastObjects == numOfObjects) {
            int numberOfObjects = forecastValues.getObjectsUnderThresholdWithoutForecast();
            String [] labels = numberOfObjects == 1 ? NO_FORECAST_STATES[0] :  NO_FORECAST_STATES[1]; 
            centerTextObjects.add(createCenterTextObject(numberOfObjects, labels[0], getUsageOrAllocationPercentsLabel(Threshold.LOW_THRESHOLD.getValue()), Threshold.UNDER_THRESHOLD.getColor()));
            numberOfObjects = forecastValues.getObjectsLowThresholdWithoutForecast();
            labels = numberOfObjects == 1 ? NO_FORECAST_STATES[0] :  NO_FORECAST_STATES[1]; 
            centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsLowThresholdWithoutForecast(), labels[1], getUsageOrAllocationPercentsLabel(Threshold.LOW_THRESHOLD.getValue()), Threshold.LOW_THRESHOLD.getColor()));
            numberOfObjects = forecastValues.getObjectsMediumThresholdWithoutForecast();
            labels = numberOfObjects == 1 ? NO_FORECAST_STATES[0] :  NO_FORECAST_STATES[1]; 
            centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsMediumThresholdWithoutForecast(), labels[1], getUsageOrAllocationPercentsLabel(Threshold.MEDIUM_THRESHOLD.getValue()), Threshold.MEDIUM_THRESHOLD.getColor()));
            numberOfObjects = forecastValues.getObjectsHighThresholdWithoutForecast();
            labels = numberOfObjects == 1 ? NO_FORECAST_STATES[0] :  NO_FORECAST_STATES[1]; 
            centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsHighThresholdWithoutForecast(), labels[2], getUsageOrAllocationPercentsLabel(Threshold.HIGH_THRESHOLD.getValue()), Threshold.HIGH_THRESHOLD.getColor()));
            
        } else {
            // Allocation wording is used only on SystemsPagePDF pages; all others use usage
            // wording. Under and low both use the first key of the array.
            boolean isAllocation = this instanceof SystemsPagePDF;
            String[] percentsText = isAllocation ? new String[] { "PERC_80_ALLOCATION", "PERC_90_ALLOCATION", "PERC_100_ALLOCATION" } : new String[] { "PERC_80_USAGE", "PERC_90_USAGE", "PERC_100_USAGE" };
            // The gray no-forecast block appears only when some, but not all, objects lack a
            // forecast.
            if (numberOfNoForecastObjects > 0) {
                String currentlyHaveNo = numberOfNoForecastObjects == 1 ? "CURRENTLY_HAS_NO" : "CURRENTLY_HAVE_NO";
                centerTextObjects.add(createCenterTextObject(numberOfNoForecastObjects, currentlyHaveNo, getPropertyValue("FORECAST_DATA"), NO_FORECAST_COLOR));
            }
            
            // A threshold block is added when that threshold has objects in any horizon, so it may
            // show a count of zero for this horizon.
            if (existingThresholdColors.contains(Threshold.UNDER_THRESHOLD)) {
                centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsUnderThresholdWithForecast(), WILL_STAY_UNDER, getPropertyValue(percentsText[0]), Threshold.UNDER_THRESHOLD.getColor()));
            }
            if (existingThresholdColors.contains(Threshold.LOW_THRESHOLD)) {
                centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsLowThresholdWithForecast(), WILL_REACH, getPropertyValue(percentsText[0]), Threshold.LOW_THRESHOLD.getColor()));
            }
            if (existingThresholdColors.contains(Threshold.MEDIUM_THRESHOLD)) {
                centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsMediumThresholdWithForecast(), WILL_REACH, getPropertyValue(percentsText[1]), Threshold.MEDIUM_THRESHOLD.getColor()));
            }
            if (existingThresholdColors.contains(Threshold.HIGH_THRESHOLD)) {
                centerTextObjects.add(createCenterTextObject(forecastValues.getObjectsHighThresholdWithForecast(), WILL_REACH, getPropertyValue(percentsText[2]), Threshold.HIGH_THRESHOLD.getColor()));
            }
        }
        
        // Widest prefix or threshold label across all blocks, so every block is offset by the same
        // half width from its centre.
        float maxStringWidth = 0;
        for (int i = 0; i < centerTextObjects.size(); i++) {
            CenterTextObject centerTextObject = centerTextObjects.get(i);
            maxStringWidth = Math.max(maxStringWidth, getStringWidth(NORMAL_FONT_SIZE, font, centerTextObject.getPrefixLabel()));
            maxStringWidth = Math.max(maxStringWidth, getStringWidth(NORMAL_FONT_SIZE, font, centerTextObject.getThresholdLabel()));
        }

        float numberOfLabels = centerTextObjects.size();

        int gapFromTitle = 20;
        // The blocks sit 20 plus their total height below the start. Example: start 665 with
        // height 68 gives y 577.
        int y = ((int)startingPosY - (int)CenterTextObject.getTotalHeight()) - gapFromTitle;
        for (int i = 0; i < numberOfLabels; i++) {
            // Block i is centred at (i + 1) / (n + 1) of the page width. Example: width 612 and 4
            // blocks gives centres 122.4, 244.8, 367.2 and 489.6.
            float centeredXPos = (i + 1) * upperRightX / (numberOfLabels + 1);
            int x = (int)(centeredXPos - maxStringWidth / 2);
            drawCenteredSplittedString(content, x, y, centerTextObjects.get(i));
        }

        return y;
    }

    /**
     * Fills the subclass's usage-or-allocation text with one percent value.
     */
    private String getUsageOrAllocationPercentsLabel(int value) {
        return String.format(getPropertyValue(getNoForecastUsageOrAllocationLabelKey()), value);
    }

    /**
     * Only the prefix is looked up here; the threshold label arrives already resolved.
     */
    private CenterTextObject createCenterTextObject(int numberOfObjects, String prefixLabelKey, String thresholdLabel, Color color) {
        return new CenterTextObject(numberOfObjects, getObjectNameSingle(), getObjectNamePlural(), getPropertyValue(prefixLabelKey), thresholdLabel, color);
    }

    /**
     * Prepares the graph columns and hands them to drawingGraphs. Normally the columns are the
     * three horizons; when no object has a current forecast, it switches to four legend-only
     * columns split by threshold from the current state.
     */
    private void drawContent(XIVPDPageContentStream content,
            float startingPosY, int numOfObjects,
            final ThresholdContainer thresholdContainer) throws IOException {
        ArrayList<ThresholdLists> listOfLists = new ArrayList<ThresholdLists>();
        listOfLists.add(thresholdContainer.getCurrentState());
        listOfLists.add(thresholdContainer.getNext6Months());
        listOfLists.add(thresholdContainer.getNext12Months());
        
        ThresholdLists thresholdList = thresholdContainer.getCurrentState();
        ForecastValues forecastValues = new ForecastValues(thresholdList);
        // True when every object lacks a forecast in the current state; this switches to the
        // current-state-only layout.
        boolean showOnlyCurrentState = forecastValues.getNumberOfNoForecastObjects() == numOfObjects;
        
        // In horizon mode the info label goes here, 40 below the blocks; in current-only mode
        // drawLegends places it under the first column instead.
        if (!showOnlyCurrentState) {
            startingPosY = drawAdditionalInfoLabel(content, startingPosY, 40);
        }

        // Drop from the blocks to the column state labels, leaving room for the graph above them.
        // Example: graph height 100 and gap 5 gives 155.
        int startGraphY = 50 + getGapBetweenGraphAndGraphLabel() + getGraphHeight(numOfObjects);
        boolean shouldDrawLegendOnly = showOnlyCurrentState || shouldSkipGraphs(numOfObjects);

        // Replaces the three horizons with four lists, one per threshold (under, low, medium,
        // high), each holding only that threshold's current entries. It also uses a small 20 drop
        // since no graph is drawn.
        if (showOnlyCurrentState) {
            startGraphY = 20;
            listOfLists.clear();

            ThresholdLists underThreshold = new ThresholdLists();
            underThreshold.getUnderThresholdList().addAll(thresholdContainer.getCurrentState().getUnderThresholdList());
            listOfLists.add(underThreshold); 
            ThresholdLists lowThreshold = new ThresholdLists();
            lowThreshold.getLowThresholdList().addAll(thresholdContainer.getCurrentState().getLowThresholdList());
            listOfLists.add(lowThreshold); 
            ThresholdLists mediumThreshold = new ThresholdLists();
            mediumThreshold.getMediumThresholdList().addAll(thresholdContainer.getCurrentState().getMediumThresholdList());
            listOfLists.add(mediumThreshold); 
            ThresholdLists highThreshold = new ThresholdLists();
            highThreshold.getHighThresholdList().addAll(thresholdContainer.getCurrentState().getHighThresholdList());
            listOfLists.add(highThreshold);
        }
        
        
        // Starts on the first page; the recursion for continuation pages passes false.
        drawingGraphs(content, startingPosY - startGraphY, numOfObjects, listOfLists, shouldDrawLegendOnly, showOnlyCurrentState, true);
    }
    
    protected boolean shouldSkipGraphs(int numOfObjects) {
        return false;
    }
    
    protected boolean shouldDrawUnderThresholdLegends(int numOfObjects) {
        return false;
    }
    
    protected int getGapBetweenGraphAndGraphLabel() {
        return GAP_BEWEEN_GRAPH_AND_LABEL;
    }

    /**
     * Draws each column in order: state label, graph, then legends. It collects the legend entries
     * that did not fit and, if there are any, opens a new page and calls itself with those
     * leftovers as legend-only columns.
     */
    private void drawingGraphs(XIVPDPageContentStream content, float startingPosY, int numOfObjects,
            ArrayList<ThresholdLists> thresholdLists, boolean drawLegendOnly, boolean showOnlyCurrentState, boolean isFirstPage) throws IOException {
        float upperRightX = content.getUpperRightX();
        float upperRightY = content.getUpperRightY();
        
        ArrayList<ThresholdLists> listOfLeftOvers = new ArrayList<ThresholdLists>();
        
        boolean fitCurrentPage = true;
        float graphWidth = getGraphWidth(numOfObjects);
        float graphHeight = getGraphHeight(numOfObjects);
        
        int numberOfGraphs = thresholdLists.size();
        // Four columns arise only in current-only mode and get no extra legend width so they fit
        // side by side; other layouts widen legends by the subclass's allowance.
        float allowedOffsetForLegends =  numberOfGraphs == 4 ?  0 : getAllowedOffsetForLegends();
        // The column index is 1-based because drawStateLabels, getGraphCenterXPos and
        // drawObjectsGraph all expect graph numbers starting at 1.
        for (int i = 1; i < numberOfGraphs + 1 ; i ++) {
            float graphCenterPosX = getGraphCenterXPos(upperRightX, i, numberOfGraphs, !showOnlyCurrentState);
            
            if (!showOnlyCurrentState) {
                // State labels (current, 6 months, 12 months) are drawn only in horizon mode.
                drawStateLabels(content, startingPosY, graphWidth, graphHeight, numOfObjects, i, (graphCenterPosX), drawLegendOnly);
            }
            
            ThresholdLists thresholdList = thresholdLists.get(i - 1);
            
            float y = startingPosY - getGapBetweenLegendsAndGraphs(drawLegendOnly);
            float graphLeftPosX = graphCenterPosX - graphWidth / 2;
            // Forecast columns (2 and later) append the date an object reaches its threshold; the
            // current-state column never does.
            boolean appendDateString = i > 1 && !showOnlyCurrentState;
            graphLeftPosX = getCenteredLegendXPosition(graphLeftPosX, graphWidth, allowedOffsetForLegends, thresholdList, showOnlyCurrentState, appendDateString, numOfObjects);
            
            if (!drawLegendOnly) {
                drawObjectsGraph(content, graphCenterPosX, startingPosY, numOfObjects, thresholdList, i);
            }
            
            boolean showUnderThresholdLegends = shouldDrawUnderThresholdLegends(numOfObjects);
            // No-forecast entries appear in the first column, in current-only mode, or on every
            // column when the subclass shows under-threshold legends; other columns skip them.
            boolean showNoForecastLegends = i == 1 || showOnlyCurrentState || showUnderThresholdLegends;
            boolean splitNoForecastLegends = !showOnlyCurrentState;
            
            ThresholdLists thresholdLeftOvers = new ThresholdLists();
            NoForecastLegendStatus noForecastLegendStatus = NoForecastLegendStatus.SKIP;
            // Box style for no-forecast entries: split threshold/gray by default, solid threshold
            // color in current-only mode, and solid gray in later columns when under-threshold
            // legends are shown.
            if (showNoForecastLegends) {
                noForecastLegendStatus = NoForecastLegendStatus.DRAW_SPLIT_LEGEND;
                if (!splitNoForecastLegends) {
                    noForecastLegendStatus = NoForecastLegendStatus.DRAW_NO_SPLIT_THRESHOLD_COLOR;
                }
                if (showUnderThresholdLegends && i > 1) {
                    noForecastLegendStatus = NoForecastLegendStatus.DRAW_NO_SPLIT_GRAY_COLOR;
                }
            }
            
            // The info label goes only under the first column of the first page in current-only
            // mode, and only when its text is non-empty.
            boolean shouldDrawAdditionalInfoLabel = i == 1 && showOnlyCurrentState && isFirstPage && !Util.isEmpty(getAdditionalInfoText());
            LegendDrawingOptions legendDrawingOptions = new LegendDrawingOptions(drawLegendOnly, appendDateString, noForecastLegendStatus, showUnderThresholdLegends, shouldDrawAdditionalInfoLabel);
			drawLegends(content, thresholdLeftOvers, thresholdList, graphLeftPosX,
                    y, graphWidth + allowedOffsetForLegends, legendDrawingOptions);
            
            // One leftover in any column makes the whole set of columns continue on a new page.
            fitCurrentPage = fitCurrentPage && thresholdLeftOvers.isEmpty();
            listOfLeftOvers.add(thresholdLeftOvers);
        }
        
        // Closes this page, marks it as continued, and draws the leftovers legend-only from 75
        // below the top of a new page. The recursion repeats until every entry fits.
        if (!fitCurrentPage) {
            content.close();
            setHasContinuingPage(content.getSourcePage());
            content = addPageToDocument(getChapterNameForTOC());

            drawingGraphs(content, (float) (upperRightY - 75.0), numOfObjects, listOfLeftOvers, true, showOnlyCurrentState, false);
            content.close();
        }
    }
    
    /**
     * Default gap of 30 between a column's state label line and its first legend entry; subclasses
     * may vary it by legend-only mode.
     */
    protected float getGapBetweenLegendsAndGraphs(boolean drawLegendOnly) {
        return GRAPH_ALIGNMENT_SIZE / 2;
    }

    /**
     * Shifts the legend's left x so the widest entry plus its box is centred on the graph, but
     * never further left than the graph's left edge minus the allowed offset. Example: left 100,
     * width 120, offset 20, widest text 89 gives centre 160, half width 50, and returns max(80,
     * 110) = 110.
     */
    private float getCenteredLegendXPosition(float graphLeftPosX,
            float graphWidth, float allowedOffset, ThresholdLists thresholdList,
            boolean forCurrentStatesOnly, boolean appendDateString, int numOfObjects) throws IOException {
        final int gapBetweenBoxAndLabel = 5;
        final int legendBoxWidth = 6;
        
        float graphCenterPosX = graphLeftPosX + graphWidth / 2;
        
        List<ThresholdInfo> additionalListWithNoDate = new LinkedList<ThresholdInfo>();
        
        List<ThresholdInfo> relevantList = null;
        // In current-only mode each column holds a single threshold list, so the first non-empty
        // one is that column's list; when all are empty the legend is centred on the graph.
        if (forCurrentStatesOnly) {
            if (!thresholdList.getUnderThresholdList().isEmpty()) {
                relevantList = thresholdList.getUnderThresholdList();
            } else if (!thresholdList.getLowThresholdList().isEmpty()) {
                relevantList = thresholdList.getLowThresholdList();
            } else if (!thresholdList.getMediumThresholdList().isEmpty()) {
                relevantList = thresholdList.getMediumThresholdList();
            } else if (!thresholdList.getHighThresholdList().isEmpty()) {
                relevantList = thresholdList.getHighThresholdList();
            }
        } else {
            relevantList = new LinkedList<ThresholdInfo>();
            // Under-threshold entries are measured without a date, as drawLegends draws them,
            // while low, medium and high entries may carry one.
            if (shouldDrawUnderThresholdLegends(numOfObjects)) {
                additionalListWithNoDate.addAll(thresholdList.getUnderThresholdList());
            }
            relevantList.addAll(thresholdList.getLowThresholdList());
            relevantList.addAll(thresholdList.getMediumThresholdList());
            relevantList.addAll(thresholdList.getHighThresholdList());
        }
        
        float offsetFromCenter = 0;
        if (relevantList != null) {
            float maxStringWidth = 0;
            for (ThresholdInfo thresholdInfo : relevantList) {
                maxStringWidth = getMaxWidthForLegend(maxStringWidth, appendDateString, thresholdInfo, graphWidth + allowedOffset);
            }
            
            for (ThresholdInfo thresholdInfo : additionalListWithNoDate) {
                maxStringWidth = getMaxWidthForLegend(maxStringWidth, false, thresholdInfo, graphWidth + allowedOffset);
            }
            
            // Half of the widest text plus the 6-point box and 5-point gap.
            offsetFromCenter = (maxStringWidth + legendBoxWidth + gapBetweenBoxAndLabel) / 2;
        }
        
        return Math.max(graphLeftPosX - allowedOffset, graphCenterPosX - offsetFromCenter);
    }

    /**
     * Measures one legend entry, with its date when asked, as it will be drawn: the text from
     * validateOversizeText for the width less the 6-point box, at 8 points in the legend font. It
     * returns the larger of this and the running maximum.
     */
    protected float getMaxWidthForLegend(float maxStringWidth, boolean appendDateString, ThresholdInfo thresholdInfo, float maxWidth) throws IOException {
        String objectName = thresholdInfo.getObjectName();
        String date = "";
        if (appendDateString) {
            date = getDateForLegend(thresholdInfo);
        }
        
        String text = validateOversizeText(maxWidth - 6.0F, LEGEND_FONT, 8.0F, 5.0F, objectName, date);
        float stringWidth = getStringWidth(8.0F, LEGEND_FONT, text);
        maxStringWidth = Math.max(maxStringWidth, stringWidth);
        return maxStringWidth;
    }

    
    /**
     * Spaces column centres at page width / (n + 1). When spreading, columns before the middle
     * move 40 left and those after move 40 right. Example: width 612 with 3 columns gives 113, 306
     * and 499.
     */
    protected float getGraphCenterXPos(float upperRightX, int graphNumber, int numberOfGraphs, boolean spreadOnPageWidth) {
        float centerXPos = upperRightX / (numberOfGraphs + 1) * graphNumber;
        if (spreadOnPageWidth) {
            int offset = 40;
            if (graphNumber < Math.ceil((float)numberOfGraphs / 2)) {
                centerXPos -= offset; 
            } else if (graphNumber >  Math.ceil((float)numberOfGraphs / 2)) {
                centerXPos += offset;
            }
        }
        
        return centerXPos;
    }
    
    protected int getLeftGraphXOffset() {
        return 10;
    }
    
    protected abstract float getStateLabelsXOffset(int numOfObjects);

    protected abstract int getAllowedOffsetForLegends();

    protected abstract int getGraphWidth(int numOfObjects);

    protected abstract int getGraphHeight(int numOfObjects);

    /**
     * Draws a column's legend groups from high down to low, then under when enabled. Each group
     * continues from the y the previous one reached, and entries that do not fit go to the
     * matching leftover list.
     */
    private void drawLegends(XIVPDPageContentStream content,
            ThresholdLists thresholdLeftOvers, ThresholdLists thresholdLists,
            float x, float yPos, float graphSize, LegendDrawingOptions legendDrawingOptions) throws IOException {
        thresholdLists.sort();
        yPos = drawLegend(content, Threshold.HIGH_THRESHOLD.getColor(), thresholdLists.getHighThresholdList(), thresholdLeftOvers.getHighThresholdList(), x, yPos, graphSize, legendDrawingOptions);
        yPos = drawLegend(content, Threshold.MEDIUM_THRESHOLD.getColor(), thresholdLists.getMediumThresholdList(), thresholdLeftOvers.getMediumThresholdList(), x, yPos, graphSize, legendDrawingOptions);
        yPos = drawLegend(content, Threshold.LOW_THRESHOLD.getColor(), thresholdLists.getLowThresholdList(), thresholdLeftOvers.getLowThresholdList(), x, yPos, graphSize, legendDrawingOptions);
        if (legendDrawingOptions.isShowUnderThresholdLegends()) {
            // The options object is shared across the groups, so the date flag is turned off only
            // for under-threshold entries and then restored.
            boolean originalValue = legendDrawingOptions.appendDateString; 
            legendDrawingOptions.appendDateString = false;
            yPos = drawLegend(content, Threshold.UNDER_THRESHOLD.getColor(), thresholdLists.getUnderThresholdList(), thresholdLeftOvers.getUnderThresholdList(), x, yPos, graphSize, legendDrawingOptions);
            legendDrawingOptions.appendDateString = originalValue;
        }
        
        if (legendDrawingOptions.shouldDrawAdditionalInfoLabel()) {
            // Fixed position at y 69, just under the 71-point legend margin; drawLegend reserves
            // 10 extra points above it when this label is due.
            drawAdditionalInfoLabel(content, 69, 0);
        }
        
        // Legend-only pages record the lowest y reached, keeping the smaller value across columns;
        // pages with graphs reset the start position to 0.
        if (legendDrawingOptions.isDrawLegendOnly()) {
            content.setStartPositionY(Math.min(content.getStartPositionY(), yPos));
        } else {
            content.setStartPositionY(0);
        }
        
    }

    /**
     * Draws each entry as a 6-point colored box plus its name, moving down 14 points per entry, or
     * 21 with a system name line. It returns the y after the last entry drawn. Entries below the
     * margin are added to thresholdLeftovers instead.
     */
    private float drawLegend(XIVPDPageContentStream content, Color thresholdColor, 
            List<ThresholdInfo> thresholdInfos, List<ThresholdInfo> thresholdLeftovers, float x, float yPos, 
            float graphSize, LegendDrawingOptions legendDrawingOptions) throws IOException {
        final int legendSystemNameHeight = shouldDrawSystemNameInLegend() ? LEGEND_BOX_SYSTEM_NAME_HEIGHT : 0;
        final int gapBetweenBoxAndLabel = 5;
        
        NoForecastLegendStatus noForecastLegendStatus = legendDrawingOptions.getNoForecastLegendStatus();
        for (ThresholdInfo thresholdInfo : thresholdInfos) {
        	// Reserves 10 more points of bottom margin when the additional-info label will be
        	// drawn under this column.
        	int additionalInfoNeeded = legendDrawingOptions.shouldDrawAdditionalInfoLabel() ? 10 : 0;
            
            // entries that no longer fit above the bottom margin go to the continuation page
            if (yPos < 71 + legendSystemNameHeight + additionalInfoNeeded) {
                thresholdLeftovers.add(thresholdInfo);
            } else {
                // Entries with a forecast always get a solid box in the threshold color.
                if (thresholdInfo.hasForecast()) {
                    content.setNonStrokingColor(thresholdColor);
                    content.fillRect(x, yPos, 6.0F, 6.0F);
                } else {
                    if (noForecastLegendStatus.equals(NoForecastLegendStatus.SKIP)) {
                        // Skipped no-forecast entries are neither drawn nor moved down for, so
                        // they leave no gap.
                        continue;
                    }
                    if (noForecastLegendStatus.equals(NoForecastLegendStatus.DRAW_SPLIT_LEGEND)) {
                        // Split box holding both the threshold color and the no-forecast gray.
                        content.drawSplitBox(x, yPos, 6.0F, thresholdColor, NO_FORECAST_COLOR);
                    } else {
                        if (noForecastLegendStatus.equals(NoForecastLegendStatus.DRAW_NO_SPLIT_THRESHOLD_COLOR)) {
                            content.setNonStrokingColor(thresholdColor);
                        } else {
                            content.setNonStrokingColor(NO_FORECAST_COLOR);
                        }
                        content.fillRect(x, yPos, 6.0F, 6.0F);
                    }
                }
                
                content.setNonStrokingColor(BLACK_COLOR);
                content.setFont(LEGEND_FONT, 8.0F);
                content.beginText();
                int centerLabelToBox = 0;
                content.moveTextPositionByAmount(x + 6.0F + gapBetweenBoxAndLabel, yPos + (float) centerLabelToBox);
                
                String date = "";
                if (legendDrawingOptions.isAppendDateString()) {
                    date = getDateForLegend(thresholdInfo);
                }
                
                // The name and optional date are passed through validateOversizeText with the
                // legend width less the 6-point box.
                String text = validateOversizeText(graphSize - 6.0F, LEGEND_FONT, 8.0F, gapBetweenBoxAndLabel, thresholdInfo.getObjectName(), date);
                content.drawString(text);
                
                content.endText();
                
                if (shouldDrawSystemNameInLegend()) {
                    content.beginText();
                    
                    content.setFont(SYSTEM_LEGEND_FONT, SYSTEM_LEGEND_FONT_SIZE);
                    // The system name goes 8 points below the entry's baseline, in the smaller
                    // italic font.
                    content.moveTextPositionByAmount(x + 6.0F + gapBetweenBoxAndLabel, yPos - 6.0F - 2.0F);
                    text = validateOversizeText(graphSize - 6.0F, SYSTEM_LEGEND_FONT, SYSTEM_LEGEND_FONT_SIZE, gapBetweenBoxAndLabel,
                            thresholdInfo.getSystemName(), "");
                    content.drawString(text);
                    content.endText();
                }

                // Moves down 12 plus the optional system-name height plus 2, e.g. 14 without a
                // system name.
                yPos = yPos - (12 + legendSystemNameHeight + 2);
            }
        }
        return yPos;
    }

    /**
     * Returns the threshold date in parentheses with a leading space only when it lies in the
     * future; past or current dates and the Long.MAX_VALUE - 1 marker give an empty string.
     */
    protected String getDateForLegend(ThresholdInfo thresholdInfo) {
        if (Long.MAX_VALUE - 1 == thresholdInfo.getThresholdDate()) {
            return "";
        } else {
            long timeDifference = System.currentTimeMillis() - thresholdInfo.getThresholdDate();
            if (timeDifference < 0) {
                return " (" + reportDateFormatPDF.format(thresholdInfo.getThresholdDate()) +  ")";
            } else {
                return "";
            }
            
        }
    }

    /**
     * Centres the column's state label on its centre x: the current state in the regular font, the
     * 6- and 12-month columns in italic. With a graph the label is raised by graph height plus gap
     * so it sits above the graph; legend-only columns keep it at startingPosY.
     */
    private void drawStateLabels(PDPageContentStream content, float startingPosY, float graphWidth, float graphHeight, int numOfObjects, int i, float startingPosX, boolean drawLegendOnly) throws IOException {
        content.beginText();
        content.setNonStrokingColor(BLACK_COLOR);
        String text = null;
        PDFont font = null;
        switch (i) {
            case 1:  text = getPropertyValue(CURRENT_STATE);
                     font = FONT;
                     break;
            case 2: text = getPropertyValue(NEXT_6_MONTHS);
                     font = ITALIC_FONT;
                     break;
            case 3: text = getPropertyValue(NEXT_12_MONTHS);
                     font = ITALIC_FONT;
                     break;
            default: 
                break;
        }

        content.setFont(font, STATE_LABELS_FONT_SIZE);

        float stringWidth = getStringWidth(STATE_LABELS_FONT_SIZE, font, text);
        float x = startingPosX - stringWidth / 2; 
        float y = startingPosY;

        
        if (!drawLegendOnly) {
            y += graphHeight + getGapBetweenGraphAndGraphLabel();
        }
        
        content.moveTextPositionByAmount(
                x, y);

        content.drawString(text);
        
        
        content.endText();
    }

    /**
     * Unpacks a count block into the number, the singular or plural object name, and its two label
     * lines.
     */
    private void drawCenteredSplittedString(PDPageContentStream content, int startingPosX, int startingPosY, CenterTextObject centerTextObject) throws IOException {
        drawCenteredSplittedString(content, startingPosX, startingPosY, centerTextObject.getFontColor(), 
                centerTextObject.getNumberOfObjects(), centerTextObject.getObjectName(), centerTextObject.getPrefixLabel(), centerTextObject.getThresholdLabel());
    }

    /**
     * Draws a block upward from startingPosY, every line centred in a box as wide as the block's
     * widest label. Label lines go down 9 points each; the object name sits 15 above the first
     * label and the count 33 above it, at 12 and 32 points. Example: y 577 puts labels at 577 and
     * 568, the name at 592 and the count at 610.
     */
    private void drawCenteredSplittedString(PDPageContentStream content, int startingPosX, 
            int startingPosY, Color fontColor, int numOfObjects, String objectName, String... stringArr) throws IOException {
        PDFont font = BOLD_FONT;
        content.setFont(font, NORMAL_FONT_SIZE);
        content.setNonStrokingColor(fontColor);
        float maxStringWidth = 0;
        for (int i = 0; i < stringArr.length; i++) {
            String currentText = stringArr[i];
            float stringWidth = getStringWidth(NORMAL_FONT_SIZE, font, currentText);
            maxStringWidth = Math.max(maxStringWidth, stringWidth);
        }

        float currentPosY = 0;
        for (int i = 0; i < stringArr.length; i++) {
            String currentText = stringArr[i];
            currentPosY = startingPosY - i * NORMAL_FONT_SIZE;
            drawCenteredString(content, startingPosX, currentText, font, NORMAL_FONT_SIZE, maxStringWidth, currentPosY);
        }
        
        // currentPosY is at the last label line here, so adding 9 per line plus 6 lands 15 above
        // the first line for two lines.
        currentPosY += NORMAL_FONT_SIZE * stringArr.length + 6;
        drawCenteredString(content, startingPosX, objectName, font, BOLD_FONT_SIZE, maxStringWidth, currentPosY);
        
        currentPosY += 18;
        drawCenteredString(content, startingPosX, String.valueOf(numOfObjects), font, OBJECTS_NUMBER_FONT_SIZE, maxStringWidth, currentPosY);
    }

    /**
     * Centres one string within a box of maxStringWidth starting at startingPosX: x = start + box
     * / 2 - text width / 2.
     */
    private void drawCenteredString(PDPageContentStream content,
            float startingPosX, String text, PDFont font, int fontSize, float maxStringWidth, float startingPosY) throws IOException {
        float stringWidth = getStringWidth(fontSize, font, text);
        content.beginText();
        content.setFont(font, fontSize);
        float x = startingPosX + maxStringWidth / 2 - stringWidth / 2;
        content.moveTextPositionByAmount(x, startingPosY);
        content.drawString(text);
        content.endText();
    }

    
    /**
     * Subclasses draw a column's graph centred on startingPosX; this is called only for columns
     * that are not legend-only, with the 1-based column number.
     */
    protected abstract void drawObjectsGraph(XIVPDPageContentStream content,
            float startingPosX, float startingPosY, int numOfObjects,
            ThresholdLists thresholdList, int graphNumber) throws IOException;


    /**
     * private class to create table similar to this:
     * 
     * 28
     * System(s)
     * currently have
     * no forecast data
     * 
     * 1
     * System will stay
     * under 80%
     * 
     *
     */
    private static class CenterTextObject {
        /**
         * Count shown large at the top of the block; it also picks the singular or plural object
         * name.
         */
        private int numberOfObjects;
        private String objectNameSingle;
        private String objectNamePlural;
        private String prefixLabel;
        private String thresholdLabel;
        private Color fontColor;
        
        public CenterTextObject (int numberOfObjects, String objectNameSingle, String objectNamePlural, String prefixLabel, 
                String thresholdLabel, Color fontColor) {
            this.numberOfObjects = numberOfObjects;
            this.objectNameSingle = objectNameSingle;
            this.objectNamePlural = objectNamePlural;
            this.prefixLabel = prefixLabel;
            this.thresholdLabel = thresholdLabel;
            this.fontColor = fontColor;
        }

        public int getNumberOfObjects() {
            return numberOfObjects;
        }
        
        /**
         * Singular only for exactly one object; zero and larger counts use the plural.
         */
        public String getObjectName() {
            if (numberOfObjects == 1) {
                return objectNameSingle;
            } else {
                return objectNamePlural;
            }
        }
        
        public String getPrefixLabel() {
            return prefixLabel;
        }
        
        public String getThresholdLabel() {
            return thresholdLabel;
        }

        public Color getFontColor() {
            return fontColor;
        }

        /**
         * 4 × 9 + 32 = 68, the height used to place the block row below the subtitle.
         */
        public static float getTotalHeight() {
            return NORMAL_FONT_SIZE * 4 + OBJECTS_NUMBER_FONT_SIZE;
        }
    }
    
    /**
     * How drawLegend draws a legend entry without a forecast: omitted, a solid threshold-color
     * box, a solid gray box, or a split box of both.
     */
    public enum NoForecastLegendStatus {
        SKIP, DRAW_NO_SPLIT_THRESHOLD_COLOR, DRAW_NO_SPLIT_GRAY_COLOR, DRAW_SPLIT_LEGEND
    }
    
    /**
     * Per-column legend settings built in drawingGraphs. appendDateString is changed and restored
     * by drawLegends around the under-threshold group.
     */
    private static class LegendDrawingOptions {
        private boolean drawLegendOnly;
        private boolean appendDateString;
        private NoForecastLegendStatus noForecastLegendStatus;
        private boolean showUnderThresholdLegends;
        private boolean shouldDrawAdditionalInfoLabel;
        
        public LegendDrawingOptions (boolean drawLegendOnly, boolean appendDateString, NoForecastLegendStatus noForecastLegendStatus,
                boolean showUnderThresholdLegends, boolean shouldDrawAdditionalInfoLabel) {
            this.drawLegendOnly = drawLegendOnly;
            this.appendDateString = appendDateString;
            this.noForecastLegendStatus = noForecastLegendStatus;
            this.showUnderThresholdLegends = showUnderThresholdLegends;
            this.shouldDrawAdditionalInfoLabel = shouldDrawAdditionalInfoLabel;
        }

        public boolean isAppendDateString() {
            return appendDateString;
        }

        public NoForecastLegendStatus getNoForecastLegendStatus() {
            return noForecastLegendStatus;
        }

        public boolean isShowUnderThresholdLegends() {
            return showUnderThresholdLegends;
        }

        public boolean isDrawLegendOnly() {
            return drawLegendOnly;
        }

        public boolean shouldDrawAdditionalInfoLabel() {
            return shouldDrawAdditionalInfoLabel;
        }
    }
}
