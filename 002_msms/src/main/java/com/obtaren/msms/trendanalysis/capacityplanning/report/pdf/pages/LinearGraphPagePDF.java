/*
 * Renders the PDF report pages that show capacity history and forecast as line graphs, one figure
 * per system or pool and a left and right pair per domain. createPage or continueOnCurrentPage
 * picks a page content stream, and handlePageCreation caps the list and calls drawGraphs.
 * drawGraphs lays graphs out two per row and recurses onto continuation pages until the list is
 * used up. Each graph is drawn by handleGraphDrawing in a fixed order: name, frame, sample and
 * forecast lines split and colored at the three threshold lines, axes with tick labels, then a
 * figure number. Figure numbering lives in instance fields, so one instance renders one section at
 * a time.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.report.ReportGenerator;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Layout values are PDF user-space units. Positions grow upward, so "below" means a smaller y.
 */
public class LinearGraphPagePDF extends PagePDF {

    /**
     * Sample segments under the lowest threshold line use the first color. Each higher band uses
     * the next Threshold's color, and the highest threshold line has its own color.
     */
    private static final Color UNDER_80_THRESHOLD_LINE_COLOR = Threshold.UNDER_THRESHOLD.getColor();
    private static final Color UNDER_90_THRESHOLD_LINE_COLOR = Threshold.LOW_THRESHOLD.getColor();
    private static final Color UNDER_100_THRESHOLD_LINE_COLOR = Threshold.MEDIUM_THRESHOLD.getColor();
    private static final Color THRESHOLD_100_LINE_COLOR = Threshold.HIGH_THRESHOLD.getColor();

    /**
     * Darker variants are used only for the allocated graph of a domain, so its lines differ in
     * tone from the used graph beside it.
     */
    private static final Color UNDER_80_THRESHOLD_ALLOCATED_LINE_COLOR = UNDER_80_THRESHOLD_LINE_COLOR.darker();
    private static final Color UNDER_90_THRESHOLD_ALLOCATED_LINE_COLOR = UNDER_90_THRESHOLD_LINE_COLOR.darker();
    private static final Color UNDER_100_THRESHOLD_ALLOCATED_LINE_COLOR = UNDER_100_THRESHOLD_LINE_COLOR.darker();

    protected static final int LEGEND_FONT_SIZE = 9;
    private static final float SORT_MESSAGE_FONT_SIZE = 9f;

    /**
     * Length of the colored sample stroke in each legend entry.
     */
    private static final int LEGEND_LINE_LENGTH = 12;
    private static final int GAP_BEFORE_LEGEND_RECT = 23;
    private static final int GAP_AFTER_LEGEND_RECT = 52;
    /**
     * Height budget per graph, including its name. First pages use 163 and continuation pages use
     * 170.
     */
    private static final int GRAPH_TOTAL_HEIGHT = 170;
    private static final int GRAPH_TOTAL_HEIGHT_FIRST_PAGE = 163;
    protected static final int FIGURE_NUMBER_FONT_SIZE = 6;
    protected static final int SYSTEM_NAME_FONT_SIZE = 12;
    protected static final int POOL_DOMAIN_NAME_FONT_SIZE = 12;
    protected static final PDType1Font SYSTEM_NAME_UNDER_POOL_FONT = ITALIC_FONT;
    protected static final int SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE = 9;
    protected static final int NO_FORECAST_DATA_FONT_SIZE = 8;

    public static final String SYSTEMS_LINEAR_GRAPH_PAGE_TITLE = "SYSTEMS_LINEAR_GRAPH_PAGE_TITLE";
    public static final String DOMAINS_LINEAR_GRAPH_PAGE_TITLE = "DOMAINS_LINEAR_GRAPH_PAGE_TITLE";
    public static final String POOLS_LINEAR_GRAPH_PAGE_TITLE = "POOLS_LINEAR_GRAPH_PAGE_TITLE";

    public static final String NO_FORECAST_DATA = "NO_FORECAST_DATA";
    public static final String NO_DATA = "NO_DATA";

    private static final float BACKGROUND_SQUARE_LINE_WIDTH = 0.4f;
    private static final float THRESHOLD_LINE_WIDTH = 0.6f;

    private static final float BACKGROUND_SQUARE_SIDE_LENGTH = 10;
    /**
     * Width of the column left of the y axis that holds the value labels. Y-axis label text is
     * truncated to this width.
     */
    private final int Y_AXIS_LABEL_MAX_WIDTH = 25;
    private final int X_AXIS_LABEL_MAX_HEIGHT = 20;
    private static final float Y_AXIS_LABELS_GAP = 20f;
    private static final float X_AXIS_LABELS_GAP = 20f;
    private static final int AXIS_LABELS_FONT_SIZE = 6;
    private static final double X_AXIS_LABELS_ANGLE = (3 * Math.PI / 12); // 45 degrees in radians
    private static final PDType1Font AXIS_LABELS_FONT = FONT;

    //Colors
    private static final Color BACKGROUND_COLOR = new Color(217, 217, 217);//#D9D9D9

    //Forecast line pattern
    private static final int[] FORECAST_LINE_PATTERN = { 5, 10 };
    /**
     * The forecast dash pattern is 5 units drawn and 10 skipped. Starting the counter at 5 puts
     * the forecast segment in the gap phase, so it begins with a 10-unit gap after the last real
     * sample.
     */
    private static final int FORECAST_LINE_PATTERN_OFFSET = FORECAST_LINE_PATTERN[0];
    /**
     * One full dash cycle, 15 units. DistancePassed keeps its counter modulo this value.
     */
    private static final int DASHED_PATTERN_TOTAL_LENGTH = FORECAST_LINE_PATTERN[0] + FORECAST_LINE_PATTERN[1];

    /**
     * Outer radius of the ring that marks where a sample line crosses a threshold. Also the x
     * distance under which a final candidate crossing replaces the last recorded one.
     */
    private static final int INTERSECTION_POINT_RADIUS = 2;

    //Graph drawing
    private static final int GAP_FROM_PAGE_MARGINS = 50;
    private static final int GAP_FROM_PAGE_TITLE = GAP_FROM_PAGE_MARGINS;
    private static final int GAP_BETWEEN_GRAPHS_HORIZONTAL = 15;
    private static final int GAP_BETWEEN_GRAPHS_VERTICAL = 40;
    private static final int GAP_BETWEEN_NAME_AND_GRAPH = 22;
    private static final int GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS = 5;
    private static final boolean SHOULD_DRAW_GRID = false;
    private static final float NOTCH_LENGTH = 3;
    private static final int GAP_BETWEEN_X_AXIS_AND_FIGURE_COUNTER = 40;
    /**
     * Orders crossing points by x, so drawThresholdLine can find the rightmost crossing.
     */
    private Comparator<Point2D.Float> point2DComparator;

    /**
     * Figure index within the section. It is reset to 1 by handlePageCreation and post-incremented
     * by drawFigureNumber. Because it is not reset on continuation pages, numbering runs on across
     * them.
     */
    private int figureNumberCounter;
    /**
     * Section label used in figure numbers: "1" for systems, "2" for domains and "3" for pools,
     * set in handlePageCreation.
     */
    private String sectionForFigureNumber;
    /**
     * Stored so that titles drawn on continuation pages inside the drawGraphs recursion get the
     * same subsection number.
     */
    private int subsectionNumber;

    public LinearGraphPagePDF(XIVPDDocument xivDocument) {
        super(xivDocument);
        point2DComparator = new Point2DComparator();
    }

    /**
     * Starts a fresh page with the chapter header for the data type and draws the graphs on it.
     * The block braces only scope the two statements.
     */
    public void createPage(CapacityDataPDF.CapacityDataType type, List<CapacityDataPDF> capacityData, int subsectionNumber) throws IOException {

        XIVPDPageContentStream contentStream = null;
        {
            contentStream = addPageToDocument(getChapterByType(type));
            handlePageCreation(contentStream, type, capacityData, subsectionNumber);
        }
    }

    /**
     * Reuses the last page created, through reopen, when canPageContinueOnCurrentPage finds room
     * for the title, legend and first graph row. Otherwise it falls back to createPage.
     */
    public void continueOnCurrentPage(CapacityDataPDF.CapacityDataType type, List<CapacityDataPDF> capacityData, int subsectionNumber) throws IOException {
        XIVPDPageContentStream contentStream = xivDocument.getLastPageCreatedContent();
        if (canPageContinueOnCurrentPage(contentStream, type)) {
            handlePageCreation(contentStream.reopen(), type, capacityData, subsectionNumber);
        } else {
            createPage(type, capacityData, subsectionNumber);
        }
    }

    /**
     * Estimates where the first graph would start: 75 for the title, the legend gap, and the gap
     * after the legend. It returns true only if that start is at least 228. Example: start 400 on
     * a system page gives 400-75-23-52=250, so the page continues. Start 320 gives 170, so a new
     * page is made. A null stream means no page exists yet.
     */
    private boolean canPageContinueOnCurrentPage(XIVPDPageContentStream contentStream, CapacityDataPDF.CapacityDataType type) {
        if (contentStream == null) {
            return false;
        }
        float startPositionY = contentStream.getStartPositionY();
        // getGapAfterLegendRect is used so that this estimate matches the spacing drawGraphs
        // actually applies.
        float firstGraphStartPosition = startPositionY - 75 - GAP_BEFORE_LEGEND_RECT - getGapAfterLegendRect(type);
        return firstGraphStartPosition >= 228;
    }

    /**
     * Domain pages get 4 extra units below the legend. Both drawGraphs and the room check use this
     * value, so they agree.
     */
    protected int getGapAfterLegendRect(CapacityDataPDF.CapacityDataType type) {
        return type.isDomain() ? GAP_AFTER_LEGEND_RECT + 4 : GAP_AFTER_LEGEND_RECT;
    }

    /**
     * Sets the figure numbering state, picks the title key and section, and caps the list.
     * drawGraphs then does the rest. IOExceptions are logged, not rethrown. The stream passed in
     * is closed in the finally block, whatever the outcome.
     */
    protected void handlePageCreation(XIVPDPageContentStream contentStream, CapacityDataPDF.CapacityDataType type, List<CapacityDataPDF> capacityData,
            int subsectionNumber) {
        try {
            // Figure numbers restart for each call, so each section on a page numbers from 1.
            figureNumberCounter = 1;
            this.subsectionNumber = subsectionNumber;
            //Draw page title
            String titleKey = null;
            switch (type) {
            case DOMAIN:
                titleKey = DOMAINS_LINEAR_GRAPH_PAGE_TITLE;
                sectionForFigureNumber = "2";
                break;
            case POOL:
                titleKey = POOLS_LINEAR_GRAPH_PAGE_TITLE;
                sectionForFigureNumber = "3";
                break;
            default:
                titleKey = SYSTEMS_LINEAR_GRAPH_PAGE_TITLE;
                sectionForFigureNumber = "1";
                break;
            }

            // At most MAXIMUM_NUMBER_OF_DETAILED_GRAPH_PER_SECTION objects are drawn. The original
            // size is still passed on, so drawGraphs can report how many were left out.
            int originalSize = capacityData.size();
            int limitedSize = Math.min(ReportGenerator.MAXIMUM_NUMBER_OF_DETAILED_GRAPH_PER_SECTION, originalSize);
            // A list exactly one longer than the maximum is drawn in full, so the "more objects"
            // message never reports a single object. Example with a maximum of N: N+1 items are
            // all drawn, while N+2 items draw N and report 2 more.
            if (originalSize == (ReportGenerator.MAXIMUM_NUMBER_OF_DETAILED_GRAPH_PER_SECTION + 1)) {
                limitedSize = originalSize;
            }
            // A mutable copy is needed because drawGraphs removes each drawn item through its
            // iterator. The items left over are what the continuation pages draw.
            List<CapacityDataPDF> limitedList = new LinkedList<>(capacityData.subList(0, limitedSize));
            drawGraphs(type, limitedList, 0, originalSize, contentStream, titleKey, false);

        } catch (IOException e) {
            log.error("Exception during creating PDF page", e);
        } finally {
            try {
                if (contentStream != null) {
                    contentStream.close();
                }
            } catch (IOException e) {
                log.error("Exception during closing PDF page", e);
            }
        }

    }

    /**
     * Maps the data type to the property key of the page header: domain, pool, or system for any
     * other type. It returns the resolved text.
     */
    private String getChapterByType(CapacityDataPDF.CapacityDataType type) {
        String chapter = "PAGE_HEADER_SYSTEM";
        switch (type) {
        case DOMAIN:
            chapter = "PAGE_HEADER_DOMAIN";
            break;
        case POOL:
            chapter = "PAGE_HEADER_POOL";
            break;
        default:
            chapter = "PAGE_HEADER_SYSTEM";
            break;
        }
        return getPropertyValue(chapter);
    }

    /**
     * Draws as many graphs as fit on this page and removes each one from capacityData as it goes.
     * If items remain, it closes this page, marks it as continued, opens a new page and recurses
     * with isContinuing true. capacityDataObjectsProcessed counts across the whole recursion, so
     * the last page can compare it with originalDataSize.
     */
    private void drawGraphs(CapacityDataPDF.CapacityDataType type, List<CapacityDataPDF> capacityData, int capacityDataObjectsProcessed, int originalDataSize,
            XIVPDPageContentStream contentStream, String titleKey, boolean isContinuing) throws IOException {

        int numberOfGraphsHorizontally = 2;

        // Layout example for a 612-wide page: graphTotalWidth = (612-100)/2 - 15 = 241, and
        // systemNameMaxSize = 241-25-5 = 211. Left graphs start at x=50 and right graphs at
        // 612-50-241=321.
        int pageWidth = (int) contentStream.getUpperRightX();
        float yPosition = drawTitle(contentStream, titleKey, isContinuing, subsectionNumber);
        // Only the first page of a section gets the legend and sort message. Continuation pages
        // just leave GAP_FROM_PAGE_TITLE under the title.
        if (!isContinuing) {
            yPosition -= GAP_BEFORE_LEGEND_RECT;
            drawLegend(contentStream, yPosition, pageWidth);
            drawSortMessage(contentStream, yPosition, pageWidth, type);
            yPosition -= getGapAfterLegendRect(type);
        } else {
            // Continuation pages have no legend, so they get a taller graph height (170 instead of
            // 163).
            yPosition -= GAP_FROM_PAGE_TITLE;
        }

        // Continuation pages have no legend, so they get a taller graph height (170 instead of
        // 163).
        int graphTotalHeight = isContinuing ? GRAPH_TOTAL_HEIGHT : GRAPH_TOTAL_HEIGHT_FIRST_PAGE;
        int graphTotalWidth = (pageWidth - GAP_FROM_PAGE_MARGINS * 2) / numberOfGraphsHorizontally
                - (numberOfGraphsHorizontally - 1) * GAP_BETWEEN_GRAPHS_HORIZONTAL;
        // Names and captions are centered in this width, which starts
        // GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS right of the y axis.
        int systemNameMaxSize = graphTotalWidth - Y_AXIS_LABEL_MAX_WIDTH - GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS;

        int currentIndex = 0;

        Iterator<CapacityDataPDF> iterator = capacityData.iterator();
        while (iterator.hasNext()) {
            CapacityDataPDF currentData = iterator.next();
            // Stops the page when less than one graph height plus 65 remains above the bottom.
            // Items not yet drawn stay in the list for the next page.
            if (yPosition < (graphTotalHeight + 65)) {
                break;
            }
            // Non-domain objects alternate left and right by index. handleGraphDrawing lowers
            // yPosition only after a right graph, so two objects share a row.
            boolean isLeftGraph = ((currentIndex % 2) == 0);

            boolean isAllocated = true;
            // A domain fills a whole row by itself: the allocated graph on the left and the used
            // graph on the right. It therefore produces two figure numbers.
            if (type.isDomain()) {
                isLeftGraph = true;
                isAllocated = true;
                yPosition = handleGraphDrawing(contentStream, yPosition, currentData, numberOfGraphsHorizontally, isLeftGraph, graphTotalWidth, graphTotalHeight, systemNameMaxSize,
                        isAllocated, type);
                isLeftGraph = false;
                isAllocated = false;
                yPosition = handleGraphDrawing(contentStream, yPosition, currentData, numberOfGraphsHorizontally, isLeftGraph, graphTotalWidth, graphTotalHeight, systemNameMaxSize,
                        isAllocated, type);
            } else {
                yPosition = handleGraphDrawing(contentStream, yPosition, currentData, numberOfGraphsHorizontally, isLeftGraph, graphTotalWidth, graphTotalHeight, systemNameMaxSize,
                        isAllocated, type);
            }
            // The object is counted and removed only after it is drawn, so the list left over is
            // exactly what still needs a page.
            capacityDataObjectsProcessed++;
            // The object is counted and removed only after it is drawn, so the list left over is
            // exactly what still needs a page.
            iterator.remove();
            currentIndex++;

        }

        // If the last non-domain graph sat alone on the left, yPosition was never lowered for its
        // row, so it is lowered here before the trailing message is placed. When nothing was
        // drawn, (0-1)%2 is -1 in Java, so no row is skipped.
        boolean needToUpdateYPosition = !type.isDomain() && (currentIndex - 1) % 2 == 0 && numberOfGraphsHorizontally > 1;
        if (needToUpdateYPosition) {
            yPosition -= (GAP_BETWEEN_GRAPHS_VERTICAL + graphTotalHeight);

        }

        // Items left over go to a new page. The recursive call draws the continuation, and the
        // stream it was given is closed here after it returns.
        if (!capacityData.isEmpty()) {
            contentStream.close();
            setHasContinuingPage(contentStream.getSourcePage());
            contentStream = addPageToDocument(getChapterByType(type));
            drawGraphs(type, capacityData, capacityDataObjectsProcessed, originalDataSize, contentStream, titleKey, true);
            contentStream.close();
        } else if (capacityDataObjectsProcessed < originalDataSize) {
            String text = String.format(getPropertyValue("MORE_OBJECTS_EXIST"), (originalDataSize - capacityDataObjectsProcessed));
            contentStream.setFont(FONT, 12);
            contentStream.beginText();
            float stringWidth = getStringWidth(12, FONT, text);
            contentStream.moveTextPositionByAmount(pageWidth / 2 - stringWidth / 2, yPosition + X_AXIS_LABELS_GAP);
            contentStream.drawString(text);
            contentStream.endText();
        }
    }

    /**
     * Centers the sort note under the legend row: GAP_BEFORE_LEGEND_RECT below the legend's y, in
     * black 9-point text.
     */
    private void drawSortMessage(XIVPDPageContentStream contentStream, float yPosition, int pageWidth, CapacityDataPDF.CapacityDataType type) throws IOException {

        String text = getPropertyValue(getSortMessageKey(type));
        float labelWidth = getStringWidth(SORT_MESSAGE_FONT_SIZE, FONT, text);
        float x = pageWidth / 2 - labelWidth / 2;

        contentStream.beginText();
        contentStream.setNonStrokingColor(BLACK_COLOR);
        // Centers the sort note under the legend row: GAP_BEFORE_LEGEND_RECT below the legend's y,
        // in black 9-point text.
        contentStream.moveTextPositionByAmount(x, yPosition - GAP_BEFORE_LEGEND_RECT);
        contentStream.setFont(FONT, SORT_MESSAGE_FONT_SIZE);
        contentStream.drawString(text);
        contentStream.endText();
    }

    /**
     * Pool pages say they are sorted by used capacity, and every other type says allocated.
     */
    protected String getSortMessageKey(CapacityDataPDF.CapacityDataType type) {
        if (type.isPool()) {
            return "SORT_MESSAGE_USED";
        } else {
            return "SORT_MESSAGE_ALLOCATED";
        }
    }

    /**
     * yPosition is the top of the graph's slot. The name sits 5 above it, and the plot area starts
     * 22 below it. The y axis gets what is left of graphTotalHeight after the 12-point text
     * height, the 22-unit name gap and a 20-unit reserve. The method returns the next row's
     * yPosition for a right or single-column graph and leaves it unchanged for a left graph.
     */
    private float handleGraphDrawing(XIVPDPageContentStream contentStream, float yPosition, CapacityDataPDF currentData, int numberOfGraphsHorizontally,
            boolean isLeftGraph, int graphTotalWidth, int graphTotalHeight, int systemNameMaxSize, boolean isAllocated, CapacityDataPDF.CapacityDataType type)
            throws IOException {
        int pageWidth = (int) contentStream.getUpperRightX();
        float pageHeight = contentStream.getUpperRightY();

        // Left graphs sit at the page margin. Right graphs sit flush against the right margin.
        int xPosition = getGraphLeftXPosition(numberOfGraphsHorizontally, isLeftGraph, graphTotalWidth, pageWidth, GAP_FROM_PAGE_MARGINS);
        int axisIntersectionX = xPosition + Y_AXIS_LABEL_MAX_WIDTH;
        float y = yPosition;
        float textY = 0;

        // Names sit slightly above the slot top. The plot's top edge is GAP_BETWEEN_NAME_AND_GRAPH
        // below it.
        float translatedY = y + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS;
        drawGraphName(contentStream, systemNameMaxSize, currentData, translatedY, axisIntersectionX, isAllocated);

        // Names sit slightly above the slot top. The plot's top edge is GAP_BETWEEN_NAME_AND_GRAPH
        // below it.
        textY = y - GAP_BETWEEN_NAME_AND_GRAPH;
        float textHeight = getStringHeight(12, FONT);

        // Example: with a height of 163 and a text height of 10, the axis is 163-10-22-20 = 111
        // tall. It then spans from textY-111 up to textY.
        int yAxisHeight = (int) (graphTotalHeight - textHeight - GAP_BETWEEN_NAME_AND_GRAPH - Y_AXIS_LABELS_GAP);
        int xAxisWidth = graphTotalWidth - Y_AXIS_LABEL_MAX_WIDTH;

        // y becomes the x-axis level, the origin that every coordinate conversion below measures
        // from.
        y = textY - yAxisHeight;

        int axisIntersectionY = (int) y;
        drawGraphBackground(contentStream, axisIntersectionX, axisIntersectionY, yAxisHeight, graphTotalWidth - Y_AXIS_LABEL_MAX_WIDTH);
        drawGraphLines(contentStream, axisIntersectionX, axisIntersectionY, yAxisHeight, xAxisWidth, currentData, isAllocated);
        drawAxes(contentStream, pageWidth, (int) pageHeight, graphTotalWidth, axisIntersectionX, axisIntersectionY, xPosition, yAxisHeight, xAxisWidth,
                currentData, isAllocated);

        drawFigureNumber(contentStream, systemNameMaxSize, axisIntersectionY - GAP_BETWEEN_X_AXIS_AND_FIGURE_COUNTER, axisIntersectionX,
                GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS);

        // Only a right graph, or a single-column layout, finishes a row. That is when the next
        // slot drops by one graph height plus the vertical gap.
        if (numberOfGraphsHorizontally == 1 || !isLeftGraph) {
            yPosition = yPosition - (GAP_BETWEEN_GRAPHS_VERTICAL + graphTotalHeight);
        }
        return yPosition;
    }

    /**
     * Draws the heading above a graph, chosen by the data's own type, and centers text in
     * systemNameSize from axisX+5. It then adds a no-data or no-forecast note below the heading,
     * with a gap that depends on the type: 15 for systems, 25 for pools, 20 for domains. A
     * missing-samples note takes priority over a missing-forecast note.
     */
    private void drawGraphName(XIVPDPageContentStream contentStream, int systemNameSize, CapacityDataPDF currentData, float textY, int axisIntersectionX,
            boolean allocated) throws IOException {
        contentStream.setNonStrokingColor(BLACK_COLOR);
        int noForecastDataLabelGapFromGraph = 20;
        // Systems get one centered name, truncated to the caption width.
        if (currentData.getType().isSystem()) {
            contentStream.setFont(FONT, SYSTEM_NAME_FONT_SIZE);
            contentStream.beginText();
            String text = validateOversizeText(systemNameSize, FONT, SYSTEM_NAME_FONT_SIZE, 0, currentData.getSystemName(), "");
            float stringWidth = getStringWidth(SYSTEM_NAME_FONT_SIZE, FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2, textY);
            contentStream.drawString(text);
            contentStream.endText();
            noForecastDataLabelGapFromGraph = 15;
        } else if (currentData.getType().isPool()) {
            textY += 5;
            noForecastDataLabelGapFromGraph = 25;
            //draw pool name
            contentStream.setFont(FONT, POOL_DOMAIN_NAME_FONT_SIZE);
            contentStream.beginText();
            String text = validateOversizeText(systemNameSize, FONT, POOL_DOMAIN_NAME_FONT_SIZE, 0, currentData.getDomainOrPoolName(), "");
            float stringWidth = getStringWidth(POOL_DOMAIN_NAME_FONT_SIZE, FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2, textY);
            contentStream.drawString(text);
            contentStream.endText();

            //draw system name
            contentStream.setFont(SYSTEM_NAME_UNDER_POOL_FONT, SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE);
            contentStream.beginText();
            String systemNameShort = currentData.getSystemName().isEmpty() ? "" : currentData.getSystemName();
            // Pools show the pool name raised by 5 with the owning system below it. The system
            // line is italic 9-point, set 14 units lower, and truncated to 20 units less width.
            text = validateOversizeText(systemNameSize - 20, SYSTEM_NAME_UNDER_POOL_FONT, SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE, 0, systemNameShort, "");
            stringWidth = getStringWidth(SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE, SYSTEM_NAME_UNDER_POOL_FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2,
                    textY - SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE - 5);
            contentStream.drawString(text);
            contentStream.endText();
        } else {

            // Only the left, allocated graph of a domain draws the domain and system names. They
            // are centered on the page at pageWidth/2+10 so they head both graphs of the row.
            if (allocated) {
                //Figure out the domain name
                float pageWidth = contentStream.getUpperRightX();
                // The domain name may use up to a quarter of the page width, and the system line
                // below it a fifth.
                float domainNameMaxWidth = pageWidth / 4;
                contentStream.setFont(FONT, POOL_DOMAIN_NAME_FONT_SIZE);
                contentStream.beginText();
                String text = validateOversizeText(domainNameMaxWidth, FONT, POOL_DOMAIN_NAME_FONT_SIZE, 0, currentData.getDomainOrPoolName(), "");
                float stringWidth = getStringWidth(POOL_DOMAIN_NAME_FONT_SIZE, FONT, text);
                // The domain name may use up to a quarter of the page width, and the system line
                // below it a fifth.
                contentStream.moveTextPositionByAmount(GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS * 2 + pageWidth / 2 - stringWidth / 2, textY + 8);
                contentStream.drawString(text);
                contentStream.endText();

                //Figure out the system name
                contentStream.setFont(SYSTEM_NAME_UNDER_POOL_FONT, SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE);
                contentStream.beginText();
                String systemNameShort = currentData.getSystemName().isEmpty() ? "" : currentData.getSystemName();
                domainNameMaxWidth = pageWidth / 5;
                text = validateOversizeText(domainNameMaxWidth, SYSTEM_NAME_UNDER_POOL_FONT, SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE, 0, systemNameShort, "");
                stringWidth = getStringWidth(SYSTEM_NAME_UNDER_POOL_DOMAIN_FONT_SIZE, SYSTEM_NAME_UNDER_POOL_FONT, text);
                contentStream.moveTextPositionByAmount(GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS * 2 + pageWidth / 2 - stringWidth / 2,
                        textY - 4);
                contentStream.drawString(text);
                contentStream.endText();

            }
            //graph title (allocated or used)
            contentStream.setFont(FONT, 12);
            // Each domain graph is captioned 10 below the name line with the ALLOCATED_LEGEND or
            // USED_LEGEND text for its side.
            contentStream.beginText();
            String graphTitle = allocated ? getPropertyValue("ALLOCATED_LEGEND") : getPropertyValue("USED_LEGEND");
            String text = validateOversizeText(systemNameSize, FONT, 12, 0, graphTitle, "");
            float stringWidth = getStringWidth(12, FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2, textY
                    - 10);
            contentStream.drawString(text);
            contentStream.endText();

        }

        // The flag passed in selects allocated or used data when checking for samples and
        // forecasts.
        if (!currentData.isSamplesDataExists(allocated)) {
            contentStream.setFont(FONT, 8);
            contentStream.beginText();
            String noForecastData = getPropertyValue(NO_DATA);
            String text = validateOversizeText(systemNameSize, FONT, 8, 0, noForecastData, "");
            float stringWidth = getStringWidth(8, FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2, textY
                    - noForecastDataLabelGapFromGraph);
            contentStream.drawString(text);
            contentStream.endText();
        } else if (!currentData.isForecastDataExists(allocated)) {
            contentStream.setFont(FONT, 8);
            contentStream.beginText();
            String noForecastData = getPropertyValue(NO_FORECAST_DATA);
            String text = validateOversizeText(systemNameSize, FONT, 8, 0, noForecastData, "");
            float stringWidth = getStringWidth(8, FONT, text);
            contentStream.moveTextPositionByAmount(axisIntersectionX + GAP_BETWEEN_GRAPH_NAME_AND_Y_AXIS + systemNameSize / 2 - stringWidth / 2, textY
                    - noForecastDataLabelGapFromGraph);
            contentStream.drawString(text);
            contentStream.endText();
        }

    }

    /**
     * Prints the formatted FIGURE_NUMBER text centered under the graph, using the section label
     * and the counter. It is drawn 40 below the x axis, which leaves room for the slanted date
     * labels.
     */
    protected void drawFigureNumber(XIVPDPageContentStream contentStream, int systemNameSize, float textY, int axisIntersectionX,
            int gapBetweenGraphNameAndYAxis) throws IOException {

        contentStream.setFont(FONT, FIGURE_NUMBER_FONT_SIZE);
        contentStream.beginText();
        // Post-increment: the current number is shown and the next graph gets the following one.
        String text = String.format(getPropertyValue("FIGURE_NUMBER"), sectionForFigureNumber, figureNumberCounter++);
        float stringWidth = getStringWidth(FIGURE_NUMBER_FONT_SIZE, FONT, text);
        contentStream.moveTextPositionByAmount(axisIntersectionX + gapBetweenGraphNameAndYAxis + systemNameSize / 2 - stringWidth / 2, textY);
        contentStream.drawString(text);
        contentStream.endText();

    }

    /**
     * Scales the three threshold values into y positions on the same scale as the samples, draws
     * the sample and forecast line, then draws the threshold lines over it. Drawing order matters:
     * the threshold lines need the crossing points collected while the samples are drawn.
     */
    private void drawGraphLines(XIVPDPageContentStream contentStream, int axisIntersectionX, int axisIntersectionY, int yAxisHeight, int xAxisWidth,
            CapacityDataPDF currentData, boolean allocated) throws IOException {
        // Threshold values come back in the same capacity units as the samples, so they share
        // maxHardCapacityValue for scaling.
        int threshold_100 = currentData.getThreshold(Threshold.HIGH_THRESHOLD.getValue(), allocated);
        int threshold_90 = currentData.getThreshold(Threshold.MEDIUM_THRESHOLD.getValue(), allocated);
        int threshold_80 = currentData.getThreshold(Threshold.LOW_THRESHOLD.getValue(), allocated);

        long maxHardCapacityValue = getMaxHardCapacityValue(currentData, allocated);

        // Example: a threshold of 800, a max of 1000, an axis height of 111 and an origin at 300
        // give y = 300 + 111*800/1000 = 388.8.
        float threshold_80_Y = axisIntersectionY + (float) (yAxisHeight * threshold_80) / maxHardCapacityValue;
        float threshold_90_Y = axisIntersectionY + (float) (yAxisHeight * threshold_90) / maxHardCapacityValue;
        float threshold_100_Y = axisIntersectionY + (float) (yAxisHeight * threshold_100) / maxHardCapacityValue;

        Line2D threshold_80_Line = new Line2D.Float(axisIntersectionX, threshold_80_Y, axisIntersectionX + xAxisWidth, threshold_80_Y);
        Line2D threshold_90_Line = new Line2D.Float(axisIntersectionX, threshold_90_Y, axisIntersectionX + xAxisWidth, threshold_90_Y);
        Line2D threshold_100_Line = new Line2D.Float(axisIntersectionX, threshold_100_Y, axisIntersectionX + xAxisWidth, threshold_100_Y);

        Long maxTimestamp = getMaxTimestamp(currentData, allocated);
        Long minTimestamp = getMinTimestamp(currentData, allocated);

        // Sample lines are 1.7 wide. drawThresholdLine later sets 0.6 for the thresholds.
        contentStream.setLineWidth(1.7f);

        //keep track of distance passed in current for forecast line, to handle forecast line pattern
        DistancePassed totalForecastLineDistance = null;
        // Collects crossings per threshold. It records a new crossing only after the series has
        // moved more than 3% of the top threshold away from that threshold.
        IntersectionPointManager intersectionPointManager = new IntersectionPointManager(threshold_80, threshold_90, threshold_100);

        handleSampleLinesDrawing(contentStream, axisIntersectionX, axisIntersectionY, yAxisHeight, xAxisWidth, currentData, maxHardCapacityValue,
                threshold_80_Line, threshold_90_Line, threshold_100_Line, intersectionPointManager, maxTimestamp, minTimestamp,
                totalForecastLineDistance, allocated);

        // Each threshold line gets the color of the band just above it. Its crossing markers are
        // drawn in the same color.
        drawThresholdLine(contentStream, threshold_80_Line, UNDER_90_THRESHOLD_LINE_COLOR,
                intersectionPointManager.getThresholdIntersectionsPoints(Threshold.LOW_THRESHOLD));
        drawThresholdLine(contentStream, threshold_90_Line, UNDER_100_THRESHOLD_LINE_COLOR,
                intersectionPointManager.getThresholdIntersectionsPoints(Threshold.MEDIUM_THRESHOLD));
        drawThresholdLine(contentStream, threshold_100_Line, THRESHOLD_100_LINE_COLOR,
                intersectionPointManager.getThresholdIntersectionsPoints(Threshold.HIGH_THRESHOLD));
        // Strokes any path still open after the last threshold line.
        contentStream.stroke();
    }

    /**
     * Builds one polyline from the actual samples plus only the last forecast sample, so the
     * forecast shows as a single dashed segment from the last real sample to the forecast end.
     * Each segment is split and colored at the thresholds. After each segment, the manager is told
     * the new value so it can re-enable recording of crossings. Nothing is drawn when there are no
     * samples.
     */
    private void handleSampleLinesDrawing(XIVPDPageContentStream contentStream, int axisIntersectionX, int axisIntersectionY, int yAxisHeight,
            int xAxisWidth, CapacityDataPDF currentData, long maxHardCapacityValue, Line2D threshold_80_Line, Line2D threshold_90_Line,
            Line2D threshold_100_Line, IntersectionPointManager intersectionPointManager, Long maxTimestamp, Long minTimestamp,
            DistancePassed totalForecastLineDistance, boolean drawAllocatedHardCapacity) throws IOException {
        List<Sample> samples = getSamples(currentData, drawAllocatedHardCapacity);
        int index = 0;
        if ((samples != null) && !samples.isEmpty()) {
            // Segment index samples.size()-1 runs from the last real sample to the forecast point.
            // From there the dash counter is active. With no forecast sample, the loop ends before
            // reaching that index.
            int forecastStartIndex = samples.size() - 1;
            contentStream.setLineCapStyle(1);

            // Segment index samples.size()-1 runs from the last real sample to the forecast point.
            // From there the dash counter is active. With no forecast sample, the loop ends before
            // reaching that index.
            List<Sample> allSamplesWithForecast = new LinkedList<>(samples);
            allSamplesWithForecast.addAll(getForecastLastSample(currentData, drawAllocatedHardCapacity));

            Iterator<Sample> iterator = allSamplesWithForecast.iterator();
            // The list is known to be non-empty here, so the first next() gives the starting
            // point.
            Sample sample = iterator.next();
            Point2D.Float fromPoint = convertSampleToPoint(sample, axisIntersectionX, axisIntersectionY, xAxisWidth, yAxisHeight, maxHardCapacityValue,
                    minTimestamp, maxTimestamp);
            while (iterator.hasNext()) {
                // PDF line cap 1 is round and 2 is projecting square. Solid history uses round
                // joins of segments, while dashes use square ends.
                if (index == forecastStartIndex) {
                    totalForecastLineDistance = new DistancePassed(FORECAST_LINE_PATTERN_OFFSET);
                    contentStream.setLineCapStyle(2);
                }
                Sample nextSample = iterator.next();
                Point2D.Float toPoint = convertSampleToPoint(nextSample, axisIntersectionX, axisIntersectionY, xAxisWidth, yAxisHeight, maxHardCapacityValue,
                        minTimestamp, maxTimestamp);
                Line2D.Float line = new Line2D.Float(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y);
                drawLineWithThresholdColor(contentStream, line, threshold_80_Line, threshold_90_Line, threshold_100_Line, intersectionPointManager,
                        totalForecastLineDistance, drawAllocatedHardCapacity, currentData.getType());

                // Checked against the segment's end value, so crossings of a threshold are
                // recorded again once the series has left that threshold's band.
                intersectionPointManager.allowIntersectionPointIfNeeded(nextSample.getValue());
                fromPoint = toPoint;
                index++;
            }
        }
    }

    /**
     * With crossings present, the threshold line is drawn only from the left edge to the rightmost
     * crossing, then each crossing gets a ring marker. Without crossings, it spans the full axis
     * width.
     */
    private void drawThresholdLine(XIVPDPageContentStream contentStream, Line2D thresholdLine, Color thresholdLineColor,
            List<java.awt.geom.Point2D.Float> thresholdIntersections) throws IOException {
        contentStream.setStrokingColor(thresholdLineColor);
        contentStream.setLineWidth(THRESHOLD_LINE_WIDTH);
        if (thresholdIntersections != null && !thresholdIntersections.isEmpty()) {
            // Sorting by x makes the last element the rightmost crossing, which ends the line.
            Collections.sort(thresholdIntersections, point2DComparator);
            Point2D.Float lastIntersectionPoint = thresholdIntersections.get(thresholdIntersections.size() - 1);
            // Sorting by x makes the last element the rightmost crossing, which ends the line.
            contentStream.drawLine((float) thresholdLine.getX1(), (float) thresholdLine.getY1(), (float) lastIntersectionPoint.getX(),
                    (float) thresholdLine.getY2());
            for (Point2D.Float point : thresholdIntersections) {
                drawIntersection(contentStream, point, thresholdLineColor);
            }
        } else {
            contentStream.drawLine((float) thresholdLine.getX1(), (float) thresholdLine.getY1(), (float) thresholdLine.getX2(),
                    (float) thresholdLine.getY2());
        }
    }

    /**
     * A filled disk of radius 2 in the threshold color with a white disk of radius 1 on top reads
     * as a ring.
     */
    private void drawIntersection(XIVPDPageContentStream contentStream, Point2D.Float point, Color thresholdLineColor) throws IOException {
        contentStream.drawCircle(point.x, point.y, INTERSECTION_POINT_RADIUS, thresholdLineColor, true);
        contentStream.drawCircle(point.x, point.y, 1, Color.white, true);

    }

    /**
     * Cuts a segment at the two lower thresholds. At each cut, the lower piece is stored with the
     * color of the band below and the upper piece is carried on. The remaining piece gets its
     * color from where its first point lies. Crossings of the top threshold are only recorded,
     * since there is no band above it to cut into. Pieces are then drawn through handleLineDraw,
     * so forecast pieces stay dashed.
     */
    private void drawLineWithThresholdColor(XIVPDPageContentStream contentStream, Line2D.Float line, Line2D threshold_80_Line, Line2D threshold_90_Line,
            Line2D threshold_100_Line, IntersectionPointManager intersectionPointManager, DistancePassed totalForecastLineDistance,
            boolean drawAllocatedHardCapacity, CapacityDataPDF.CapacityDataType capacityDataType) throws IOException {
        Map<java.awt.geom.Line2D.Float, Color> linesToDraw = new HashMap<>();
        // Example: a segment from (60,380) to (80,400) crossing a threshold at y=388.8 splits at
        // (68.8,388.8). The piece below it takes the lowest band's color.
        if (line.intersectsLine(threshold_80_Line)) {

            line = splitLineIfNeeded(line, threshold_80_Line, getLineColor(drawAllocatedHardCapacity, capacityDataType, Threshold.LOW_THRESHOLD.getValue()),
                    linesToDraw, Threshold.LOW_THRESHOLD, intersectionPointManager);
        }
        if (line.intersectsLine(threshold_90_Line)) {
            line = splitLineIfNeeded(line, threshold_90_Line, getLineColor(drawAllocatedHardCapacity, capacityDataType, Threshold.MEDIUM_THRESHOLD.getValue()),
                    linesToDraw, Threshold.MEDIUM_THRESHOLD, intersectionPointManager);
        }
        // Crossing the top threshold is only recorded for markers. The piece's color is chosen
        // below.
        if (line.intersectsLine(threshold_100_Line)) {
            Point2D.Float intersectionPoint = getIntersectionPoint(line, threshold_100_Line);
            intersectionPointManager.addToIntersectionsPointsMap(Threshold.HIGH_THRESHOLD, intersectionPoint);
        }

        // Comparisons use the first point. After splitting, the leftover piece lies on or above
        // any threshold it crossed, so its start decides the band.
        if (line.getY1() < threshold_80_Line.getY1()) {
            linesToDraw.put(line, getLineColor(drawAllocatedHardCapacity, capacityDataType, Threshold.LOW_THRESHOLD.getValue()));
        } else if (line.getY1() < threshold_90_Line.getY1()) {
            linesToDraw.put(line, getLineColor(drawAllocatedHardCapacity, capacityDataType, Threshold.MEDIUM_THRESHOLD.getValue()));
        } else {
            linesToDraw.put(line, getLineColor(drawAllocatedHardCapacity, capacityDataType, Threshold.HIGH_THRESHOLD.getValue()));
        }
        // Pieces of one segment do not overlap, so the HashMap's iteration order does not change
        // the result.
        for (Line2D.Float lineToDraw : linesToDraw.keySet()) {
            Color color = linesToDraw.get(lineToDraw);
            contentStream.setStrokingColor(color);
            handleLineDraw(contentStream, lineToDraw, totalForecastLineDistance);
        }
    }

    /**
     * underThreshold is a threshold value: at or below LOW gives the first band's color, at or
     * below MEDIUM the second, and anything else the third. Domain graphs use the darker variant
     * for allocated data.
     */
    private Color getLineColor(boolean drawAllocatedHardCapacity, CapacityDataPDF.CapacityDataType capacityDataType, int underThreshold) {
        if (underThreshold <= Threshold.LOW_THRESHOLD.getValue()) {
            if (capacityDataType.isDomain()) {
                return drawAllocatedHardCapacity ? UNDER_80_THRESHOLD_ALLOCATED_LINE_COLOR : UNDER_80_THRESHOLD_LINE_COLOR;
            } else {
                return UNDER_80_THRESHOLD_LINE_COLOR;
            }
        } else if (underThreshold <= Threshold.MEDIUM_THRESHOLD.getValue()) {
            if (capacityDataType.isDomain()) {
                return drawAllocatedHardCapacity ? UNDER_90_THRESHOLD_ALLOCATED_LINE_COLOR : UNDER_90_THRESHOLD_LINE_COLOR;
            } else {
                return UNDER_90_THRESHOLD_LINE_COLOR;
            }
        } else if (capacityDataType.isDomain()) {
            return drawAllocatedHardCapacity ? UNDER_100_THRESHOLD_ALLOCATED_LINE_COLOR : UNDER_100_THRESHOLD_LINE_COLOR;
        } else {
            return UNDER_100_THRESHOLD_LINE_COLOR;
        }
    }

    /**
     * A null distance means a solid segment. Otherwise the counter says where in the 5-on, 10-off
     * cycle the line is. Each call draws or skips until the next phase boundary and then recurses
     * on the rest, so the pattern carries on across segments and split pieces. Example from
     * counter 5 with a 30-long line: skip 10, draw 5, skip 10, draw 5.
     */
    private void handleLineDraw(XIVPDPageContentStream contentStream, Line2D.Float lineToDraw, DistancePassed totalForecastLineDistance) throws IOException {
        if (totalForecastLineDistance == null) {
            contentStream.drawLine((float) lineToDraw.getX1(), (float) lineToDraw.getY1(), (float) lineToDraw.getX2(), (float) lineToDraw.getY2());
        } else {
            double currentForecastLineDistance = totalForecastLineDistance.getDistance();
            float lineLength = getLineLength(lineToDraw);
            // A counter of 5 or more means the gap phase. The rest of the gap up to 15 is skipped
            // without drawing.
            if (currentForecastLineDistance >= FORECAST_LINE_PATTERN[0]) {
                // A counter of 5 or more means the gap phase. The rest of the gap up to 15 is
                // skipped without drawing.
                double distanceToSkip = DASHED_PATTERN_TOTAL_LENGTH - currentForecastLineDistance;
                if (lineLength < distanceToSkip) {
                    totalForecastLineDistance.appendDistance(lineLength);
                } else {
                    Point2D.Float pointOnLine = getPointOnLine(lineToDraw, distanceToSkip);
                    Line2D.Float leftLine = new Line2D.Float(lineToDraw.getP1(), pointOnLine);
                    // do not draw
                    totalForecastLineDistance.appendDistance(getLineLength(leftLine));
                    Line2D.Float rightLine = new Line2D.Float(pointOnLine, lineToDraw.getP2());
                    handleLineDraw(contentStream, rightLine, totalForecastLineDistance);
                }
            } else {
                // In the dash phase, up to 5 minus the counter is drawn before the gap starts.
                double distanceToDraw = FORECAST_LINE_PATTERN[0] - currentForecastLineDistance;
                if (lineLength < distanceToDraw) {
                    contentStream.drawLine((float) lineToDraw.getX1(), (float) lineToDraw.getY1(), (float) lineToDraw.getX2(), (float) lineToDraw.getY2());
                    totalForecastLineDistance.appendDistance(lineLength);
                } else {
                    Point2D.Float pointOnLine = getPointOnLine(lineToDraw, distanceToDraw);
                    Line2D.Float leftLine = new Line2D.Float(lineToDraw.getP1(), pointOnLine);
                    contentStream.drawLine((float) leftLine.getX1(), (float) leftLine.getY1(), (float) leftLine.getX2(), (float) leftLine.getY2());
                    totalForecastLineDistance.appendDistance(getLineLength(leftLine));
                    Line2D.Float rightLine = new Line2D.Float(pointOnLine, lineToDraw.getP2());
                    handleLineDraw(contentStream, rightLine, totalForecastLineDistance);
                }
            }
        }
    }

    /**
     * Returns the point that lies the given distance from the start, along the line's direction,
     * using the angle from atan2.
     */
    private Point2D.Float getPointOnLine(Line2D.Float lineToDraw, double distanceToSkip) {
        double delta_x = lineToDraw.getX2() - lineToDraw.getX1();
        double delta_y = lineToDraw.getY2() - lineToDraw.getY1();
        double angle = Math.atan2(delta_y, delta_x);
        double x = lineToDraw.getX1() + distanceToSkip * Math.cos(angle);
        double y = lineToDraw.getY1() + distanceToSkip * Math.sin(angle);
        return new Point2D.Float((float) x, (float) y);
    }

    /**
     * Euclidean length of the segment, used for dash bookkeeping.
     */
    public float getLineLength(Line2D.Float line) {
        return (float) Math.sqrt(Math.pow(line.getX2() - line.getX1(), 2) + Math.pow(line.getY2() - line.getY1(), 2));
    }

    /**
     * Adds the crossing to the manager and stores the piece below the threshold with the given
     * color. It returns the piece above for further checks. Rising segments keep their right piece
     * and falling ones their left piece. If no intersection point is found, the line comes back
     * unchanged.
     */
    private Line2D.Float splitLineIfNeeded(Line2D.Float line, Line2D threshold_Line, Color underThresholdLineColor,
            Map<java.awt.geom.Line2D.Float, Color> linesToDraw, Threshold threshold, IntersectionPointManager intersectionPointManager) {
        Point2D.Float intersectionPoint = getIntersectionPoint(line, threshold_Line);
        if (intersectionPoint != null) {
            intersectionPointManager.addToIntersectionsPointsMap(threshold, intersectionPoint);
            Line2D.Float leftLine = new Line2D.Float(line.getP1(), intersectionPoint);
            Line2D.Float rightLine = new Line2D.Float(intersectionPoint, line.getP2());
            // Rising segments keep their right piece and falling ones their left piece.
            if (line.getP1().getY() < line.getP2().getY()) {
                linesToDraw.put(leftLine, underThresholdLineColor);
                line = rightLine;
            } else {
                linesToDraw.put(rightLine, underThresholdLineColor);
                line = leftLine;
            }
        }
        return line;
    }

    /**
     * Solves P + z·R = Q + u·S for z along line1 using 2D cross products. The caller's
     * intersectsLine check guarantees a crossing exists. Example: (60,80)-(80,120) against y=100
     * from x 50 to 300 gives det = 250*40 = 10000 and z = 250*20/10000 = 0.5, so the point is
     * (70,100).
     */
    public Point2D.Float getIntersectionPoint(Line2D line1, Line2D line2) {
        if (!line1.intersectsLine(line2)) {
            return null;
        }
        Point2D.Float intersectionPoint = null;
        double px = line1.getX1(), py = line1.getY1(), rx = line1.getX2() - px, ry = line1.getY2() - py;
        double qx = line2.getX1(), qy = line2.getY1(), sx = line2.getX2() - qx, sy = line2.getY2() - qy;

        // det is zero only for parallel segments. Since intersectsLine passed, they touch or
        // overlap, and the left end of line1 is returned at line1's first y.
        double det = sx * ry - sy * rx;
        // det is zero only for parallel segments. Since intersectsLine passed, they touch or
        // overlap, and the left end of line1 is returned at line1's first y.
        if (det == 0) {// lines are parallel and overlap
            intersectionPoint = new Point2D.Float((float) (Math.min(line1.getX1(), line1.getX2())), (float) line1.getP1().getY());
        } else {
            // z is the fraction along line1 where the crossing lies.
            double z = (sx * (qy - py) + sy * (px - qx)) / det;
            intersectionPoint = new Point2D.Float((float) (px + z * rx), (float) (py + z * ry));
        }
        return intersectionPoint;
    }

    /**
     * Maps a sample linearly into the plot: value/max scales the axis height and
     * (time-min)/(max-min) scales the axis width. Example: a value of 50 of 200 on a 100-tall axis
     * at origin y 300 gives y=325. Time 250 of a 0..1000 range on a 200-wide axis from x 75 gives
     * x=125.
     */
    private Point2D.Float convertSampleToPoint(Sample sample, int axisIntersectionX, int axisIntersectionY, Integer xAxisWidth, int yAxisHeight,
            long maxHardCapacityValue, Long minTimestamp, Long maxTimestamp) {
        long xAxisTimestampRangeGap = maxTimestamp - minTimestamp;
        int value = sample.getValue();
        float percentFromTotal = ((float) value) / maxHardCapacityValue;
        float yCoordinate = (axisIntersectionY + yAxisHeight * percentFromTotal);
        long timestamp = sample.getTimestamp() - minTimestamp;
        percentFromTotal = ((float) timestamp) / xAxisTimestampRangeGap;
        float xCoordinate = (axisIntersectionX + xAxisWidth * percentFromTotal);
        return new Point2D.Float(xCoordinate, yCoordinate);
    }

    /**
     * Draws only the top and right edges of the plot frame in light gray. The axes drawn later
     * form the other two sides.
     */
    private void drawGraphBackground(XIVPDPageContentStream contentStream, int axisIntersectionX, int axisIntersectionY, int yAxisHeight, int xAxisWidth)
            throws IOException {
        contentStream.setStrokingColor(BACKGROUND_COLOR);
        contentStream.setLineWidth(BACKGROUND_SQUARE_LINE_WIDTH);

        // The 0.6 width set here is the one actually used for the frame.
        contentStream.setLineWidth(THRESHOLD_LINE_WIDTH);
        // draw frame
        int frameY = axisIntersectionY + yAxisHeight;
        contentStream.drawLine(axisIntersectionX, frameY, axisIntersectionX + xAxisWidth, frameY);
        int frameX = axisIntersectionX + xAxisWidth;
        contentStream.drawLine(frameX, axisIntersectionY, frameX, frameY);

        contentStream.stroke();
    }

    /**
     * Draws the black x and y axes with arrowheads and captions. The y axis gets value labels and
     * notches and the x axis gets slanted date labels. Labels use the same max value and timestamp
     * range as the plotted data, so ticks line up with the lines. The returned value is the origin
     * x passed in.
     */
    private int drawAxes(XIVPDPageContentStream contentStream, int pageHeight, int pageWidth, int graphTotalWidth, int axisIntersectionX,
            int axisIntersectionY, int xPosition, int yAxisHeight, int xAxisWidth, CapacityDataPDF currentData, boolean allocated) throws IOException {
        contentStream.setStrokingColor(BLACK_COLOR);
        contentStream.setLineWidth(1.5f);
        // Cap style 0 (butt) ends the axis lines exactly at their coordinates.
        contentStream.setLineCapStyle(0);
        contentStream.setNonStrokingColor(BLACK_COLOR);
        contentStream.setFont(AXIS_LABELS_FONT, 6);
        int xAxisEndXCoordinate = axisIntersectionX + xAxisWidth;
        contentStream.drawLine(axisIntersectionX, axisIntersectionY, xAxisEndXCoordinate, axisIntersectionY);
        //draw arrow

        int triangleHeight = 5;
        // Arrowheads are triangles 4 wide at the base and 5 long.
        int triangleBase = 4;
        contentStream
                .fillPolygon(
                        new float[] { xAxisEndXCoordinate, xAxisEndXCoordinate, xAxisEndXCoordinate + triangleHeight },
                        new float[] { axisIntersectionY + triangleBase / 2, axisIntersectionY - triangleBase / 2, axisIntersectionY });
        contentStream.beginText();
        float textHeight = getStringHeight(6f, AXIS_LABELS_FONT);
        contentStream.moveTextPositionByAmount(xAxisEndXCoordinate + triangleHeight + 2, axisIntersectionY - (textHeight / 3));
        contentStream.drawString(getPropertyValue("TIME_AXIS_LABEL"));
        contentStream.endText();

        int yAxisEndYCoordinate = axisIntersectionY + yAxisHeight;
        // The y axis extends 0.75 past each end, half the 1.5 line width, so it meets the outer
        // edge of the butt-capped x axis and fills the corner.
        contentStream.drawLine(axisIntersectionX, axisIntersectionY - 0.75f, axisIntersectionX, yAxisEndYCoordinate + 0.75f);
        //draw arrow
        contentStream.fillPolygon(new float[] { axisIntersectionX - triangleBase / 2, axisIntersectionX + triangleBase / 2, axisIntersectionX }, new float[] {
                yAxisEndYCoordinate, yAxisEndYCoordinate, yAxisEndYCoordinate + triangleHeight });
        contentStream.beginText();
        String yAxisLabel = getPropertyValue("GB_AXIS_LABEL");
        float stringWidth = getStringWidth(6, AXIS_LABELS_FONT, yAxisLabel);
        contentStream.moveTextPositionByAmount(axisIntersectionX - (stringWidth / 2), yAxisEndYCoordinate + triangleHeight + 2);
        contentStream.drawString(yAxisLabel);
        contentStream.endText();
        contentStream.stroke();

        //draw markings on Y axis
        long maxHardCapacityValue = Math.max(1, getMaxHardCapacityValue(currentData, allocated));

        // About one label per 20 units of height. Example: an axis 111 tall with a max of 1000
        // gives 6 labels, an interval of ceil(1000/6)=167 and a rounded interval of 200. Then
        // 1000/200 gives 5 labels at 200…1000. The long division truncates before Math.ceil, so
        // 1100/200 also gives 5.
        int numberOfLabelsOnYAxis = (int) (yAxisHeight / Y_AXIS_LABELS_GAP) + 1;
        long intervalValue = (long) Math.ceil((float) maxHardCapacityValue / numberOfLabelsOnYAxis);
        // The raw interval is rounded to one significant digit so labels fall on round values.
        intervalValue = roundToNearestInterval(intervalValue);
        numberOfLabelsOnYAxis = (int) Math.ceil(maxHardCapacityValue / intervalValue);

        for (int i = 1; i <= numberOfLabelsOnYAxis; i++) {
            contentStream.beginText();
            long valueToDraw = i * intervalValue;
            float percentFromTotal = ((float) valueToDraw) / maxHardCapacityValue;
            String text = Long.toString(valueToDraw);
            text = validateOversizeText(Y_AXIS_LABEL_MAX_WIDTH, AXIS_LABELS_FONT, 6, 0, text, "");
            stringWidth = getStringWidth(6, AXIS_LABELS_FONT, text);
            float textYPos = axisIntersectionY + yAxisHeight * percentFromTotal;
            // The label is skipped when it would sit above the axis top. Its notch is still drawn.
            if (textYPos <= yAxisEndYCoordinate) { // draw only if this tick has a place
                contentStream.moveTextPositionByAmount(axisIntersectionX - stringWidth - 4, textYPos - 2.3f);
                contentStream.drawString(text);
            }
            contentStream.endText();
            float notchY = axisIntersectionY + yAxisHeight * percentFromTotal;
            contentStream.setLineWidth(0.5f);
            contentStream.drawLine(axisIntersectionX - NOTCH_LENGTH / 2, notchY, axisIntersectionX + NOTCH_LENGTH / 2, notchY);
            contentStream.stroke();
        }

        Long maxTimestamp = getMaxTimestamp(currentData, allocated);
        Long minTimestamp = getMinTimestamp(currentData, allocated);
        float defaultXAxisLabelsGap = X_AXIS_LABELS_GAP;
        // About one label per 20 units of width. Example: a 200-wide axis with a 5-day range
        // starts with 11 labels and about a 10-hour step.
        int numberOfLabelsOnXAxis = (int) (xAxisWidth / defaultXAxisLabelsGap) + 1;

        long timestampRangeGap = maxTimestamp - minTimestamp;
        intervalValue = (long) Math.ceil((float) timestampRangeGap / numberOfLabelsOnXAxis);
        long millisIn24Hours = 24 * 3600 * 1000;
        // Widens the label gap one unit at a time until the step reaches a full day or only one
        // label remains. For the 5-day example, a gap of 41 gives 200/41+1 = 5 labels and an
        // 86,400,000 ms step, so the loop stops. A zero range skips the loop.
        while (intervalValue < millisIn24Hours && intervalValue > 0) {
            defaultXAxisLabelsGap = defaultXAxisLabelsGap + 1;
            numberOfLabelsOnXAxis = (int) (xAxisWidth / defaultXAxisLabelsGap) + 1;
            intervalValue = (long) Math.ceil((float) timestampRangeGap / numberOfLabelsOnXAxis);
            if (numberOfLabelsOnXAxis <= 1) {
                break;
            }
        }
        // The loop runs to numberOfLabelsOnXAxis inclusive, so the range end gets a label when it
        // lands on the axis end. Labels past the axis end are not drawn.
        for (int i = 0; i <= numberOfLabelsOnXAxis; i++) {
            contentStream.beginText();
            long interval = i * intervalValue;
            float percentFromTotal = ((float) interval) / timestampRangeGap;
            String text = reportDateFormatPDF.format(minTimestamp + interval);
            float textXPos = axisIntersectionX + xAxisWidth * percentFromTotal;
            if (textXPos <= xAxisEndXCoordinate) {
                stringWidth = getStringWidth(6, AXIS_LABELS_FONT, text);
                // The start point is moved 14 left and the string width plus 5 below the tick. The
                // text, rotated 45 degrees, then runs up to the right beneath the axis.
                double centeredXPosition = textXPos - 14;
                double centeredYPosition = axisIntersectionY - 5 - stringWidth;
                contentStream.setTextRotation(X_AXIS_LABELS_ANGLE, centeredXPosition, centeredYPosition); // centeredXPosition & centeredYPosition to start draw the string from, not from center
                contentStream.drawString(text);
            }
            contentStream.endText();
            // Notches go only on interior ticks. The ends are already marked by the y axis and the
            // arrow.
            if (i > 0 && i < numberOfLabelsOnXAxis) {
                float notchX = axisIntersectionX + xAxisWidth * percentFromTotal;
                contentStream.drawLine(notchX, axisIntersectionY - NOTCH_LENGTH / 2, notchX, axisIntersectionY + NOTCH_LENGTH / 2);
                contentStream.stroke();
            }
        }
        return axisIntersectionX;
    }

    /**
     * Centers a rounded box holding three entries, each a colored stroke followed by its label.
     * The width formula leaves 13 units of padding on both sides: 13 + (17+w1+13) + (17+w2+13) +
     * (17+w3) + 13 matches 2*13 + 3*12 + 15 + widths + 26.
     */
    private void drawLegend(XIVPDPageContentStream contentStream, float yPosition, int pageWidth) throws IOException {
        float gapBetweenTheLegends = 13;
        String threshold80 = getPropertyValue("PERC_80_THRESHOLD");
        String threshold90 = getPropertyValue("PERC_90_THRESHOLD");
        String threshold100 = getPropertyValue("PERC_100_THRESHOLD");
        float lowThresholdStringWidth = getStringWidth(LEGEND_FONT_SIZE, FONT, threshold80);
        float mediumThresholdStringWidth = getStringWidth(LEGEND_FONT_SIZE, FONT, threshold90);
        float highThresholdStringWidth = getStringWidth(LEGEND_FONT_SIZE, FONT, threshold100);
        float legendRectWidth = gapBetweenTheLegends * 2 + LEGEND_LINE_LENGTH * 3 + 15 + lowThresholdStringWidth + mediumThresholdStringWidth
                + highThresholdStringWidth + 26;
        // Centers a rounded box holding three entries, each a colored stroke followed by its
        // label. The width formula leaves 13 units of padding on both sides: 13 + (17+w1+13) +
        // (17+w2+13) + (17+w3) + 13 matches 2*13 + 3*12 + 15 + widths + 26.
        float lowerLeftX = (pageWidth - legendRectWidth) / 2;

        contentStream.setStrokingColor(LEGEND_RECT_COLOR);
        int rectHeight = 20;
        float lowerLeftY = yPosition - (rectHeight / 2) + 2.5f;
        contentStream.drawRoundRect(lowerLeftX, lowerLeftY, legendRectWidth, rectHeight);

        float currentXPos = lowerLeftX + 13;

        currentXPos = drawThresholdLine(contentStream, currentXPos, yPosition, threshold80, lowThresholdStringWidth,
                Threshold.LOW_THRESHOLD.getColor(), gapBetweenTheLegends);
        currentXPos = drawThresholdLine(contentStream, currentXPos, yPosition, threshold90, mediumThresholdStringWidth,
                Threshold.MEDIUM_THRESHOLD.getColor(), gapBetweenTheLegends);
        currentXPos = drawThresholdLine(contentStream, currentXPos, yPosition, threshold100, highThresholdStringWidth, Threshold.HIGH_THRESHOLD.getColor(),
                gapBetweenTheLegends);
    }

    /**
     * Draws one legend entry at currentXPos and returns the x where the next entry starts. That is
     * the stroke and a 5-unit gap (17 in total), then the label width, then gapBetweenTheLegends.
     */
    protected float drawThresholdLine(XIVPDPageContentStream contentStream, float currentXPos, float yPosition, String text, float stringWidth,
            Color lineColor, float gapBetweenTheLegends) throws IOException {
        contentStream.setStrokingColor(lineColor);
        contentStream.setLineWidth(1.4f);
        float lineYPos = yPosition + 3;
        contentStream.drawLine(currentXPos, lineYPos, currentXPos + LEGEND_LINE_LENGTH, lineYPos);
        contentStream.stroke();

        contentStream.setNonStrokingColor(BLACK_COLOR);
        contentStream.setFont(FONT, LEGEND_FONT_SIZE);
        contentStream.beginText();
        // The text starts 17 after the stroke start: 12 for the stroke plus a 5-unit gap.
        currentXPos += 17;
        contentStream.moveTextPositionByAmount(currentXPos, yPosition + 0.5f);
        contentStream.drawString(text);
        contentStream.endText();

        return currentXPos + gapBetweenTheLegends + stringWidth;
    }

    /**
     * Allocated or used history, matching the graph side.
     */
    private List<Sample> getSamples(CapacityDataPDF currentData, boolean allocated) {
        return allocated ? currentData.getAllocatedHardSamples() : currentData.getUsedHardSamples();
    }

    /**
     * Only the last forecast point is used, so the forecast shows as a straight line to its end.
     * An empty forecast list comes back unchanged and adds nothing.
     */
    private List<Sample> getForecastLastSample(CapacityDataPDF currentData, boolean allocated) {
        List<Sample> list = allocated ? currentData.getForecastAllocatedHardSamples() : currentData.getForecastUsedHardSamples();
        if (!list.isEmpty()) {
            return Arrays.asList(list.get(list.size() - 1));
        }
        return list;
    }

    /**
     * Timestamp bounds for the chosen side. They define the x range of both the lines and the date
     * labels.
     */
    private Long getMinTimestamp(CapacityDataPDF currentData, boolean allocated) {
        return allocated ? currentData.getMinAllocatedHardTimestamp() : currentData.getMinUsedHardTimestamp();
    }

    private Long getMaxTimestamp(CapacityDataPDF currentData, boolean allocated) {
        return allocated ? currentData.getMaxAllocatedHardTimestamp() : currentData.getMaxUsedHardTimestamp();
    }

    /**
     * The y scale reaches the larger of the highest sample and the capacity from getMaxCapacity,
     * so both fit under the axis top.
     */
    private long getMaxHardCapacityValue(CapacityDataPDF currentData, boolean allocated) {
        Integer maxBySamples = allocated ? currentData.getMaxAllocatedHardCapacityValue() : currentData.getMaxUsedHardCapacityValue();
        return Math.max(maxBySamples, currentData.getMaxCapacity(allocated));
    }

    /**
     * Keeps one significant digit with half-up rounding: 167 becomes 200, 1449 becomes 1000, 250
     * becomes 300 and 15 becomes 20. Single-digit values are returned as they are.
     */
    private long roundToNearestInterval(long intervalValue) {
        int digitCount = String.valueOf(intervalValue).length();
        if (digitCount == 1) {
            return intervalValue;
        }
        float numberPowerOfTen = (float) Math.pow(10, digitCount - 1);
        float newInterval = intervalValue / numberPowerOfTen;
        newInterval = Math.round(newInterval) * numberPowerOfTen;
        return ((long) newInterval);
    }

    /**
     * Returns the left x of a graph slot. Single-column layouts and left graphs start at the
     * margin, and right graphs end at the right margin.
     */
    private int getGraphLeftXPosition(int numberOfGraphsHorizontaly, boolean isLeft, int graphTotalWidth, int pageWidth,
            int gapFromPageMargins) {
        if (numberOfGraphsHorizontaly == 1) {
            return gapFromPageMargins;
        }
        if (isLeft) {
            return gapFromPageMargins;
        }
        return pageWidth - gapFromPageMargins - graphTotalWidth;
    }

    /**
     * Orders points by x only. Crossings on one threshold line share a y.
     */
    private static final class Point2DComparator implements Comparator<Point2D.Float> {
        @Override
        public int compare(Point2D.Float o1, Point2D.Float o2) {
            return Double.compare(o1.getX(), o2.getX());
        }
    }

    /**
     * Position within the 15-unit dash cycle for the forecast segment: below 5 means drawing, 5 to
     * 15 means skipping. One instance is shared by every piece of the forecast.
     */
    private static class DistancePassed {
        float distance;

        /**
         * The offset is taken modulo the cycle length. The offset of 5 used here starts in the gap
         * phase.
         */
        public DistancePassed(int offset) {
            distance = offset % DASHED_PATTERN_TOTAL_LENGTH;
        }

        /**
         * Adds the distance and wraps at 15. Values within 0.01 below 15 or below 5 snap to 0 or
         * 5. Without this, float error would leave the counter a hair short of a phase boundary,
         * and the next call would draw or skip a near-zero piece.
         */
        public void appendDistance(float distanceToAppend) {
            distance = (distance + distanceToAppend) % DASHED_PATTERN_TOTAL_LENGTH;
            float delta1 = DASHED_PATTERN_TOTAL_LENGTH - distance;
            float delta2 = FORECAST_LINE_PATTERN[0] - distance;
            // Adds the distance and wraps at 15. Values within 0.01 below 15 or below 5 snap to 0
            // or 5. Without this, float error would leave the counter a hair short of a phase
            // boundary, and the next call would draw or skip a near-zero piece.
            if (((delta1 > 0) && (delta1 < 0.01))) {
                distance = 0;
            } else if ((delta2 > 0) && (delta2 < 0.01)) {
                distance = FORECAST_LINE_PATTERN[0];
            }
        }

        public float getDistance() {
            return distance;
        }
    }

    /**
     * Thins crossing markers for a series that wobbles around a threshold. After a crossing is
     * recorded, further crossings of that threshold are held as a single latest candidate until a
     * sample value leaves the band around it. getThresholdIntersectionsPoints then adds the final
     * candidate.
     */
    private static class IntersectionPointManager {

        /**
         * true means the next crossing of that threshold is recorded. Recording sets it to false,
         * and a value outside the band sets it back to true.
         */
        private Map<Threshold, Boolean> isAllowedOnThresholdMap;
        /**
         * The band half-width is 3% of the top threshold value. For example, with a top threshold
         * of 1000 it is 30, so a threshold of 800 has the band 770 to 830.
         */
        private float verticalPercentToResetFlag = 3;
        private Range lowThresholdRange;
        private Range mediumThresholdRange;
        private Range highThresholdRange;
        private Map<Threshold, List<Point2D.Float>> thresholdsIntersectionsPoints = new HashMap<>();
        /**
         * Latest crossing seen while recording was blocked, one per threshold.
         */
        private Map<Threshold, Point2D.Float> intersectionPointCandidateMap;

        /**
         * Every threshold starts allowed. All three bands use the same delta derived from the top
         * threshold.
         */
        public IntersectionPointManager(int lowThresholdValue, int mediumThresholdValue, int highThresholdValue) {
            isAllowedOnThresholdMap = new HashMap<>(3);
            isAllowedOnThresholdMap.put(Threshold.LOW_THRESHOLD, true);
            isAllowedOnThresholdMap.put(Threshold.MEDIUM_THRESHOLD, true);
            isAllowedOnThresholdMap.put(Threshold.HIGH_THRESHOLD, true);
            intersectionPointCandidateMap = new HashMap<>(3);
            // The band half-width is 3% of the top threshold value. For example, with a top
            // threshold of 1000 it is 30, so a threshold of 800 has the band 770 to 830.
            float deltaValue = (highThresholdValue * verticalPercentToResetFlag) / 100f;
            lowThresholdRange = new Range(lowThresholdValue - deltaValue, lowThresholdValue + deltaValue);
            mediumThresholdRange = new Range(mediumThresholdValue - deltaValue, mediumThresholdValue + deltaValue);
            highThresholdRange = new Range(highThresholdValue - deltaValue, highThresholdValue + deltaValue);
        }

        /**
         * Called with each segment's end value. A value outside a threshold's band (bounds
         * inclusive) allows the next crossing of that threshold to be recorded.
         */
        public void allowIntersectionPointIfNeeded(int value) {
            if (!lowThresholdRange.isInRange(value)) {
                isAllowedOnThresholdMap.put(Threshold.LOW_THRESHOLD, true);
            }
            if (!mediumThresholdRange.isInRange(value)) {
                isAllowedOnThresholdMap.put(Threshold.MEDIUM_THRESHOLD, true);
            }
            if (!highThresholdRange.isInRange(value)) {
                isAllowedOnThresholdMap.put(Threshold.HIGH_THRESHOLD, true);
            }
        }

        public boolean isIntersectionPointAllowed(Threshold threshold) {
            return isAllowedOnThresholdMap.get(threshold);
        }

        /**
         * Creates the list on first use, even when the point only becomes a candidate. That way
         * getThresholdIntersectionsPoints has a list whenever a candidate exists. Null points are
         * ignored.
         */
        private void addToIntersectionsPointsMap(Threshold threshold, Point2D.Float intersectionPoint) {
            if (intersectionPoint == null) {
                return;
            }
            List<Point2D.Float> list = thresholdsIntersectionsPoints.get(threshold);
            if (list == null) {
                list = new ArrayList<>();
                thresholdsIntersectionsPoints.put(threshold, list);
            }
            // An allowed crossing is recorded, clears any pending candidate and blocks further
            // recording. A blocked crossing overwrites the candidate.
            if (isIntersectionPointAllowed(threshold)) {
                list.add(intersectionPoint);
                intersectionPointCandidateMap.remove(threshold);
                isAllowedOnThresholdMap.put(threshold, false);
            } else {
                intersectionPointCandidateMap.put(threshold, intersectionPoint);
            }
        }

        /**
         * Returns the recorded crossings, or null if the threshold was never crossed. A pending
         * candidate is appended, and it replaces the last recorded point when it lies less than 2
         * units further right, so rings do not overlap. After a candidate is added, the map entry
         * is removed, so a second call for that threshold returns null.
         */
        public List<Point2D.Float> getThresholdIntersectionsPoints(Threshold threshold) {
            List<java.awt.geom.Point2D.Float> pointsList = thresholdsIntersectionsPoints.get(threshold);
            Point2D.Float lastPoint = intersectionPointCandidateMap.get(threshold);
            if (lastPoint != null) {
                // A pending candidate is appended, and it replaces the last recorded point when it
                // lies less than 2 units further right, so rings do not overlap.
                if (pointsList.size() > 0) {
                    Point2D.Float currentLastPoint = pointsList.get(pointsList.size() - 1);
                    float distanceBetweenPoints = lastPoint.x - currentLastPoint.x;
                    // A pending candidate is appended, and it replaces the last recorded point
                    // when it lies less than 2 units further right, so rings do not overlap.
                    if (distanceBetweenPoints < INTERSECTION_POINT_RADIUS) { //the lastPoint will replace the currentLastPoint
                        pointsList.remove(pointsList.size() - 1);
                    }
                }
                pointsList.add(lastPoint);
                // After a candidate is added, the map entry is removed, so a second call for that
                // threshold returns null.
                thresholdsIntersectionsPoints.remove(threshold);
            }
            return pointsList;
        }

    }

    /**
     * Closed interval: both bounds count as inside.
     */
    private static class Range {
        float minVal;
        float maxVal;

        public Range(float minVal, float maxVal) {
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        public boolean isInRange(float value) {
            return ((value >= minVal) && (value <= maxVal));
        }

    }

}
