/*
 * Draws the license status report as a PDF page, plus more pages when content overflows. It has a
 * title, a capacity summary block, and either a license table or a no-licenses message. Below that
 * sits a 12-month history with two statistic rows, a stacked bar chart with grid, y-axis numbers,
 * a dashed line through colored circles, legends and an explanation. createPage drives the steps
 * in order, passing a y that decreases because PDF y grows upward. The pageContent field is the
 * shared current stream and is replaced whenever a page is added. drawNBars fills graphPoints,
 * which drawGraphLineAndCircle reads, so the bars must be drawn before the line.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseMessagesResource;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseReportGenerator;
import com.obtaren.msms.trendanalysis.licensing.report.model.LICENSE_TYPE;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseAPI;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseStatistic;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseSummary;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportLicense;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportLicenseData;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableView;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.IRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.NumberRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringAndNumberRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class LicensesStatusPage extends LicensePage {

	private static final float SPACE_FOR_LICENSE_GRAPH = 368.50394F;
	private static final String SDS_LICENSE_STATUS = LicenseMessagesResource.getString("SDS_LICENSE_STATUS");
	private static final String GRAPH_EXPLANATION = LicenseMessagesResource.getString("GRAPH_EXPLANATION");
	private static final String NO_LICENSES_TEXT_2 = LicenseMessagesResource.getString("NO_LICENSES_TEXT_2");
	private static final String NO_LICENSES_TEXT_1 = LicenseMessagesResource.getString("NO_LICENSES_TEXT_1");
	private static final String TOTAL = LicenseMessagesResource.getString("TOTAL");
	private static final String TITLE_FOR_NEW_PAGE = LicenseMessagesResource
			.getString("LicensesStatusPage.TITLE_FOR_NEW_TABLE_PAGE");

	private static final String CONTINUE_SUFFIX = LicenseMessagesResource
			.getString("LicensesStatusPage.CONTINUE_SUFFIX");

	private static final String TOTAL_FORMAT = LicenseMessagesResource.getString("TWO_STRINGS_WITH_SPACE_FORMAT");
	private static final String TOTAL_USABLE_CAPACITY = LicenseMessagesResource
			.getString("TOTAL_USABLE_CAPACITY");
	private static final String TOTAL_AVAILABLE_LICENSED_CAPACITY = LicenseMessagesResource
			.getString("TOTAL_AVAILABLE_LICENSED_CAPACITY");
	private static final String TOTAL_FREE_LICENSED_CAPACITY = LicenseMessagesResource
			.getString("TOTAL_FREE_LICENSED_CAPACITY");
	private static final String TOTAL_NOT_LICENSED_CAPACITY = LicenseMessagesResource
			.getString("TOTAL_NOT_LICENSED_CAPACITY");
	private static final String TOTAL_CAPACITY_WITHOUT_LICENSE_IN_THE_LAST_12_MONTHS = LicenseMessagesResource
			.getString("TOTAL_CAPACITY_WITHOUT_LICENSE_IN_THE_LAST_12_MONTHS");
	private static final String TOTAL_NOT_UTILIZED_CAPACITY_IN_THE_LAST_12_MONTHS = LicenseMessagesResource
			.getString("TOTAL_NOT_UTILIZED_CAPACITY_IN_THE_LAST_12_MONTHS");
	private static final String LICENSE_HISTORY_LAST_12_MONTHS = LicenseMessagesResource
			.getString("LICENSE_HISTORY_LAST_12_MONTHS");
	private static final String COLUMN_CAPACITY = LicenseMessagesResource.getString("COLUMN_CAPACITY");
	private static final String COLUMN_EXPIRATION = LicenseMessagesResource.getString("COLUMN_EXPIRATION");
	private static final String COLUMN_START = LicenseMessagesResource.getString("COLUMN_START");
	private static final String COLUMN_DESCRIPTION = LicenseMessagesResource.getString("COLUMN_DESCRIPTION");
	private static final String COLUMN_TYPE = LicenseMessagesResource.getString("COLUMN_TYPE");

	public static final String CAPACITY = LicenseMessagesResource.getString("CAPACITY");
	private static final String LEGEND_MAX_USABLE_CAPACITY = LicenseMessagesResource
			.getString("LEGEND_MAX_USABLE_CAPACITY");
	private static final String LEGEND_LEASED_PER_USE = LicenseMessagesResource.getString("LEGEND_LEASED_PER_USE");
	private static final String LEGEND_FIXED_LEASE = LicenseMessagesResource.getString("LEGEND_FIXED_LEASE");

	private static final String LEGEND_PERPETUAL = LicenseMessagesResource.getString("LEGEND_PERPETUAL");
	
	private static final float FONT_SIZE_12 = 12f;
	
	private static final float FONT_SIZE_8p5 = 8.5f;
	private static final float FONT_SIZE_7p5 = 7.5f;
	
	private static final float LEGEND_FONT_SIZE = FONT_SIZE_8p5;
	
	private static final float GAP_20 = 20;
	private static final float GAP_5 = 5;
	
	/**
	 * Equals 40 points; drawGraph uses it as the drop from the bars' base line down to the legend
	 * row.
	 */
	private static final float GAP_4 = GAP_5 * 8;

	private static final float LEGENDS_GAP = GAP_5 * 2;
	private static final float LEGEND_TEXT_GAP = GAP_5;
	/**
	 * Side of the filled square drawn before a colored number or legend text.
	 */
	private static final float LEGEND_RECTANGULAR_SIZE = 5.6692915F;
	private static final PDType1Font LEGEND_FONT = REGULAR_FONT;
	
	private static final float CIRCLE_RADIUS = 2.8346457F;
	
	private static final int GRID_LINE_WIDTH = 1;
	private static final int GRAPH_LINE_WIDTH = 1;

	private static final float BAR_WIDTH = 19.84252F;

	private static final float BAR_GAP = 19.84252F;

	private static final int Y_AXIS_WIDTH = 20;

	private static final int Y_AXIS_AREA_GAP = 5;

	private static final int Y_AXIS_LEFT_PAD = 20;

	/**
	 * X of the first bar; the horizontal grid also starts here.
	 */
	private static final float FIRST_BAR_POSITION = 101.69292F;

	/**
	 * Height in points that the maximum scaled value maps to; each graph method derives its scale
	 * as this divided by the maximum.
	 */
	private static final float MAX_AREA_HEIGHT = 141.73228F;
	
	private static final Color COLOR_BALANCED = new Color(253, 199, 34);
	private static final Color COLOR_UNDER_LICENSED = new Color(122, 23, 18);
	private static final Color COLOR_OVER_LICENSED =  new Color(133, 194, 236);
	/**
	 * Colors for the per-type rows in the summary, looked up by renderDetailsCapacity; only three
	 * types are mapped.
	 */
	static Map<LICENSE_TYPE, Color> typeToColor = new HashMap<LICENSE_TYPE, Color>();
	
	static {
		typeToColor.put(LICENSE_TYPE.PERPETUAL, PERPETUAL_COLOR);
		typeToColor.put(LICENSE_TYPE.LEASED_FIXED, LEASED_FIXED_COLOR);
		typeToColor.put(LICENSE_TYPE.LEASED_PER_USE, LEASED_PER_USE_COLOR);
		
	}

	
	/**
	 * Legend entries in drawing order; an entry with a null color is drawn by drawLegends as a
	 * dashed line sample with a circle instead of a square.
	 */
	GraphLegendInfo legends[] = {
			new GraphLegendInfo(PERPETUAL_COLOR, LEGEND_PERPETUAL),
			new GraphLegendInfo(LEASED_FIXED_COLOR, LEGEND_FIXED_LEASE),
			new GraphLegendInfo(null, LEGEND_MAX_USABLE_CAPACITY),

	};

	private static final float[] GRID_LINE_DASH_PATTERN =  {1, 1};
	private static final float[] GRAPH_LINE_DASH_PATTERN =  {1, 1};
	
    private static final float LEGEND_NUMBER_GAP = 2;
	
	/**
	 * One point per month, added by drawNBars and joined by drawGraphLineAndCircle.
	 */
	List<ColorPoint> graphPoints = new ArrayList<LicensesStatusPage.ColorPoint>();

	/**
	 * Current stream; LicenseSpaceManager.newPage replaces it when the table overflows, so later
	 * steps in createPage draw on the newest page.
	 */
	private XIVPDPageContentStream pageContent;

	public LicensesStatusPage(XIVPDDocument xivDocument, LicenseAPI licenseAPI) {
		super(xivDocument, licenseAPI);
	}

	@Override
	public void createPage() throws IOException {

		pageContent = addPageToDocument(0, null);
		int pageHight = (int) pageContent.getUpperRightY();

		float currentY = drawTitle(pageContent, pageHight - 56.692913F, SDS_LICENSE_STATUS, REGULAR_FONT, 24,
				TITLE_COLOR, false);
		 printDebug(pageContent, 0, currentY);

		 printDebug(pageContent, 0, currentY);
		currentY = drawLicenseSummary(pageContent, currentY - GAP_20);
		printDebug(pageContent, 0, currentY);
		 
		List<ReportLicense> licenses = licenseAPI.getAllLicenses();
		// With no licenses, two lines of message text take the table's place.
		if (licenses.isEmpty()) {
			currentY = renderMultipleText(pageContent, currentY - 28.346457F, REGULAR_FONT, 11, TITLE_COLOR,
					true, NO_LICENSES_TEXT_1, NO_LICENSES_TEXT_2);
		} else {
			// The table may span pages; after the call pageContent already points at the last page
			// and the returned y belongs to that page.
			currentY = drawLicenceTable(licenses, pageContent, 56.692913F, currentY - 28.346457F);
			printDebug(pageContent, 0, currentY);
		}
		 // The y compared here is the distance left above the page bottom after the summary and
		 // the table.
		 if(currentY<396.8504F) { 
			 // case there is no space for the graph create new page.
			 pageContent.close(); 
			 pageContent = addPageToDocument(-1, null); 
			 currentY = pageContent.getUpperRightY(); }
		 
		currentY = drawTitle(pageContent, currentY - 56.692913F, LICENSE_HISTORY_LAST_12_MONTHS, REGULAR_FONT, 24, TITLE_COLOR, false);
		printDebug(pageContent, 0, currentY);

		List<ReportLicenseData> list = licenseAPI.getLicenseData();
		// One scaled maximum and unit are computed here and shared by the statistics and the
		// graph, so every bar, grid line and label uses the same unit.
		UnitValue maxValue = unitManager.getScaledMaxValue(list);
		
		
		currentY = renderGraphStatistic(pageContent, currentY, list, maxValue);
		
		// The graph's top edge sits 42.5 points below the last statistic row.
		currentY = drawGraph(pageContent, currentY -  42.519684F, list, maxValue);
		
		drawGraphExplanation(pageContent, 56.692913F, currentY - 28.346457F);
		
		
		pageContent.close();
	
		
	
	}

	/**
	 * Renders two label-and-number rows, the second 5 points below the first. The label column is
	 * as wide as the wider label and the number column as wide as the pattern plus 20, so both
	 * numbers line up. Returns the y below the second row.
	 */
	private float renderGraphStatistic(XIVPDPageContentStream content, float currentY, List<ReportLicenseData> list, UnitValue maxValue) throws IOException {
		
		LicenseStatistic statistic = licenseAPI.getTotalStatistic();
		PDType1Font font = LIGHT_FONT;
		float fontSize = FONT_SIZE_12;
		float maxTextWidth = getMaxWidth(font, fontSize, TOTAL_CAPACITY_WITHOUT_LICENSE_IN_THE_LAST_12_MONTHS, TOTAL_NOT_UTILIZED_CAPACITY_IN_THE_LAST_12_MONTHS);
		// The pattern is chosen from the larger of the two values, and its measured width sets the
		// number column.
		String numberWidth = unitManager.getPatternForMaximum(statistic.getTotalCapacityWithoutLicense(), statistic.getNotUtilizedCapacity());
		float maxNumberWidth = getMaxWidth(font, fontSize, numberWidth) + GAP_20;
		
		IRenderer r;
		
		r = new StringAndNumberRenderer(font, fontSize, BLACK_COLOR, TOTAL_CAPACITY_WITHOUT_LICENSE_IN_THE_LAST_12_MONTHS, maxTextWidth , maxNumberWidth);
		currentY = r.render(content, statistic.getTotalCapacityWithoutLicense(), 56.692913F, currentY - GAP_20);
		
		r = new StringAndNumberRenderer(font, fontSize, BLACK_COLOR, TOTAL_NOT_UTILIZED_CAPACITY_IN_THE_LAST_12_MONTHS, maxTextWidth , maxNumberWidth);
		currentY = r.render(content, statistic.getNotUtilizedCapacity(), 56.692913F, currentY - GAP_5);
		
		
		
		return currentY;
	}

	/**
	 * Renders the italic graph explanation at y and returns the y under it.
	 */
	private float drawGraphExplanation(XIVPDPageContentStream content, float x, float y) throws IOException {
		return renderMultipleText(content, y, ITALIC_FONT, 11, TITLE_COLOR, false, GRAPH_EXPLANATION);
	}

	/**
	 * First renders the total licensed capacity in black. Then it renders one row per license type
	 * in the summary map, each 5 points lower, with a colored square and the type's color. Row
	 * order follows the map's key iteration order. Returns the y of the last row.
	 */
	private float renderDetailsCapacity(XIVPDPageContentStream content, float x, float y, String string, float width, LicenseSummary summary ) throws IOException {
		Map<LICENSE_TYPE, Long> map = summary.getTotalPerLicense();
		Long totalCapacity = summary.getTotalLicensedCapacity();
		float cy = renderCapacity(content, x, y, string, width, totalCapacity, LIGHT_FONT, 11, Color.BLACK);
		
		Set<LICENSE_TYPE> keys = map.keySet();
		float accY = cy;
		for (LICENSE_TYPE key : keys) {
			Long cap = map.get(key);
			// Builds the row label from the total word and the type's summary name.
			String text = String.format(TOTAL_FORMAT, TOTAL, key.getSummaryName());
			
			accY = renderCapacity(content, x, accY - GAP_5, text, width, cap, LIGHT_FONT, 11, typeToColor.get(key), true);
		}
		return accY;
	}
	
	/**
	 * Draws the number in a column of the given width at x, and the label starting width + 20 to
	 * the right. Both use the same y. The returned y comes from the label renderer; the number
	 * renderer's result is not used.
	 */
	private float renderCapacity(XIVPDPageContentStream content, float x, float y, String text, float width, Long value, PDType1Font font, float fontSize, Color color
			) throws IOException {
		
		IRenderer renderer = new NumberRenderer(font, fontSize, color, width);
		renderer.render(content, value, x, y);
		renderer = new StringRenderer(font, fontSize, color);
		x += width + GAP_20;
		y = renderer.render(content, text, x, y);
		return y;

	}

	/**
	 * Same layout as renderCapacity, but only the number takes the given color; the label is
	 * always black.
	 */
	private float renderTotalCapacity(XIVPDPageContentStream content, float x, float y, String text, float width, Long value, PDType1Font font, float fontSize, Color color
			) throws IOException {
		
		IRenderer renderer = new NumberRenderer(font, fontSize, color, width);
		renderer.render(content, value, x, y);
		renderer = new StringRenderer(font, fontSize, Color.BLACK);
		x += width + GAP_20;
		y = renderer.render(content, text, x, y);
		return y;

	}

	
	
	/**
	 * Sets the fill color, then optionally fills a square at x whose top edge is at y. The number
	 * column width from drawLicenseSummary includes the square size plus LEGEND_NUMBER_GAP,
	 * leaving room for it.
	 */
	private float renderCapacity(XIVPDPageContentStream content, float x, float y, String text, float width, Long value,
			PDType1Font font, float fontSize, Color color, boolean drawLegend) throws IOException {
		 
		content.setNonStrokingColor(color);
		if (drawLegend) {
			content.fillRect(x, y -LEGEND_RECTANGULAR_SIZE, LEGEND_RECTANGULAR_SIZE, LEGEND_RECTANGULAR_SIZE);
		}
		return renderCapacity(content, x, y, text, width, value, font, fontSize, color);
	}
	 
	
	/**
	 * Renders three blocks: usable capacity, licensed capacity with its per-type rows, and the
	 * free or not-licensed figure 20 points lower. A vertical line is drawn between the number and
	 * label columns, from half a text height above the first row to half a text height above the
	 * last row. Returns the y of the last row.
	 */
	private float drawLicenseSummary(XIVPDPageContentStream content, float currentY) throws IOException {
		float yStartLine = currentY;
		LicenseSummary summary = licenseAPI.getLicensesSummary();
		
		List<Long> summaryData = summary.getData();
		
		String maxSummaryPattern = unitManager.getPatternForMaximum(summaryData);
		// The column fits the widest summary value plus the legend square and its gap, so the
		// numbers in all rows share one column.
		float capacitytextWidth = PDFDrawUtils.getStringWidth(REGULAR_FONT, FONT_SIZE_12, maxSummaryPattern) + LEGEND_RECTANGULAR_SIZE + LEGEND_NUMBER_GAP;
		
		
		
		float xNumbers =  56.692913F;
	    // The line sits 10 points right of the number column, while labels start 20 points right
	    // of it, so the line falls between them.
	    float xStartLine = xNumbers + capacitytextWidth + LEGENDS_GAP;
	    
		printDebug(content, xNumbers, currentY, capacitytextWidth);
		printVerticalDebug(content, xNumbers, currentY, 100.0F, Color.RED);
		printVerticalDebug(content, xStartLine, currentY, 100.0F, Color.GREEN);
		printVerticalDebug(content, 64.362206F, currentY, 100.0F, Color.GREEN);

		long usedCapacity = summary.getUsedCapacity();
		
		currentY = renderCapacity(content, xNumbers, currentY, TOTAL_USABLE_CAPACITY, capacitytextWidth, usedCapacity, REGULAR_FONT,
				FONT_SIZE_12, Color.BLACK);
		
		
		
		float height = PDFDrawUtils.getStringHeight(REGULAR_FONT, FONT_SIZE_12);
		
		yStartLine += height/2;
		
		currentY = renderDetailsCapacity(content, xNumbers, currentY -GAP_5, TOTAL_AVAILABLE_LICENSED_CAPACITY, capacitytextWidth, summary);
		
		long freeLicenseCapacity = summary.getFreeCapacity();
		
		
		// A negative value selects the not-licensed label and COLOR_NEGATIVE and is shown as its
		// absolute value; for example, -500 prints 500. A positive value uses the free label with
		// COLOR_POSITIVE, and zero uses the free label in black.
		String text = freeLicenseCapacity < 0 ? TOTAL_NOT_LICENSED_CAPACITY : TOTAL_FREE_LICENSED_CAPACITY;
		
		Color color = Color.BLACK;
		
		if(freeLicenseCapacity < 0) {
			color =	COLOR_NEGATIVE;
		}
		if(freeLicenseCapacity > 0) {
			color =	COLOR_POSITIVE;
		}
		
		if(freeLicenseCapacity < 0) {
			freeLicenseCapacity = Math.abs(freeLicenseCapacity);
		}
		
		currentY = renderTotalCapacity(content, xNumbers, currentY - GAP_20, text, capacitytextWidth, freeLicenseCapacity,
				REGULAR_FONT, FONT_SIZE_12, color);
		
		float xEndLine = xStartLine;
		float yEndLine = currentY + height/2;
		
		// A line width of 0 is, in PDF, the thinnest line the device can render.
		content.setLineWidth(0);
		content.drawLine(xStartLine, yStartLine, xEndLine, yEndLine);
		return currentY;

	}
	
	
 

	/**
	 * The base line is currentY minus maxValue times coeff, which is the area height of 141.7
	 * points below currentY. For example, a maximum of 50 gives coeff of about 2.835 points per
	 * unit. Grid and y numbers go up from that base line. The line and circles are drawn after the
	 * bars so they paint over them, and legends sit 40 points below the base. Returns the legend
	 * row's y.
	 */
	private float drawGraph(XIVPDPageContentStream content, float currentY, List<ReportLicenseData> list, UnitValue maxUnitValue) throws IOException {
		
		float maxValue = maxUnitValue.getValue();
		float coeff = MAX_AREA_HEIGHT/maxValue;
		float startY = currentY;
		startY -= maxValue * coeff;
		
		
		drawHorisontalGrid(startY, content, maxUnitValue, list);
		
		drawYNumbers(startY, content, maxUnitValue);
		
		currentY = drawNBars(currentY, content, list);
		
		drawGraphLineAndCircle(content);
		
		currentY = drawLegends(content, currentY - GAP_4, FIRST_BAR_POSITION);
		
		return currentY;
	}

	
	private float drawLicenceTable(List<ReportLicense> licenses, XIVPDPageContentStream content, float x, float y)
			throws IOException {

		// The table width is the page width minus equal left and right margins.
		float tableWidth = content.getUpperRightX() - 56.692913F - 56.692913F;

		PDFTableModel model = new PDFLicenseTableModel(licenses);
		Vector<String> columnNames = new Vector<String>();

		columnNames.add(COLUMN_TYPE);
		columnNames.add(COLUMN_DESCRIPTION);
		columnNames.add(COLUMN_START);
		columnNames.add(COLUMN_EXPIRATION);
		columnNames.add(COLUMN_CAPACITY);

		model.setColumnIdentifiers(columnNames);

		// Widths follow the order of columnNames above.
		float[] colWidths = { 99.2126F, 0, 85.03937F, 85.03937F, 85.03937F };

		return drawTable(content, x, y, tableWidth, colWidths, model, true);

	}
	
	/**
	 * Lays the legends left to right from offset. Each gets a square, or a line-and-circle sample,
	 * then its text after legendSize + LEGEND_TEXT_GAP. x then advances by the text width plus
	 * LEGENDS_GAP. For the sample, x has already moved past the first segment and the circle, so
	 * its text starts after the second segment. Returns y unchanged.
	 */
	private float drawLegends(XIVPDPageContentStream content,float currentY, float offset) throws IOException {
		float x = offset;
		float y = currentY;
		float legendSize = LEGEND_RECTANGULAR_SIZE;
		for (int i = 0; i < legends.length; i++) {

			GraphLegendInfo legend = legends[i];

			Color color = legend.getColor();
			if (color != null) {
				content.setNonStrokingColor(color);
				content.fillRect(x, y, legendSize, legendSize);
			} else {

				// The height is measured at a font size equal to the square side, and the sample
				// line is drawn at half that height so it sits mid-square.
				float h = PDFDrawUtils.getStringHeight(LEGEND_FONT, legendSize);
					
				content.setNonStrokingColor(GRAPH_LINE_COLOR);
				content.setLineDashPattern(GRAPH_LINE_DASH_PATTERN, 0);
					
				float yStartEnd =  y + h / 2;
				
				content.drawLine(x, yStartEnd, x + legendSize, yStartEnd);
				x += legendSize;
				content.drawCircle(x + CIRCLE_RADIUS, yStartEnd, CIRCLE_RADIUS, GRAPH_LINE_COLOR, true);
				x += 2 * CIRCLE_RADIUS;
				content.drawLine(x, yStartEnd, x + legendSize, yStartEnd);
			}

			String text = legend.getText();

			float textWidth = PDFDrawUtils.getStringWidth(LEGEND_FONT, LEGEND_FONT_SIZE, text);

			content.setNonStrokingColor(BLACK_COLOR);
			content.setFont(LEGEND_FONT, LEGEND_FONT_SIZE);
			content.beginText();
			content.moveTextPositionByAmount(x + legendSize + LEGEND_TEXT_GAP, y);
			content.drawString(text);
			content.endText();
			x += legendSize + LEGEND_TEXT_GAP;

			x += textWidth;

			x += LEGENDS_GAP;
		}
		return y;
	}

	/**
	 * Joins consecutive graph points with dashed segments. Both end circles of each segment are
	 * drawn after it so they cover the line ends, which draws inner points twice. With fewer than
	 * two points nothing is drawn, not even a circle.
	 */
	private void drawGraphLineAndCircle(XIVPDPageContentStream content) throws IOException {

		

		ColorPoint prevPoint = null;
		content.setStrokingColor(GRAPH_LINE_COLOR);
		content.setLineDashPattern(GRAPH_LINE_DASH_PATTERN, 0);
		content.setLineWidth(GRAPH_LINE_WIDTH);
		for (ColorPoint point : graphPoints) {
			if (prevPoint == null) {
				prevPoint = point;
				continue;
			}
			content.drawLine(prevPoint.getPoint().x, prevPoint.getPoint().y, point.getPoint().x,
					point.getPoint().y);
			content.drawCircle(point.getPoint().x, point.getPoint().y, CIRCLE_RADIUS, point.getColor(), true);
			content.drawCircle(prevPoint.getPoint().x, prevPoint.getPoint().y, CIRCLE_RADIUS, prevPoint.getColor(), true);
			
			prevPoint = point;
		}
		
		

	}

	
	
	/**
	 * Stacks the perpetual amount from y and the fixed lease on top of it, both scaled to the
	 * shared unit and multiplied by coeff. For example, 20 units at coeff 2.835 give a 56.7-point
	 * segment. The returned point lies at the bar's center x and the scaled hard capacity height,
	 * colored by balance. The month label is centered under the bar, 20 points below the base.
	 */
	private ColorPoint drawLicensesBar(XIVPDPageContentStream content, float startX, float y, ReportLicenseData model, float coeff, UnitValue totalMaxValue) throws IOException {

		float perpetualHeight = unitManager.getScaledValue(totalMaxValue.getUnitName(),model.getPerpetualLicenseGB()) * coeff;

		content.setNonStrokingColor(PERPETUAL_COLOR);
		content.fillRect(startX, y, BAR_WIDTH, perpetualHeight);
		float leasedHeight = unitManager.getScaledValue(totalMaxValue.getUnitName(),model.getLeaseLicenseGB()) * coeff;
		content.setNonStrokingColor(LEASED_FIXED_COLOR);
		content.fillRect(startX, y + perpetualHeight, BAR_WIDTH, leasedHeight);

		float hardCapacityGB = unitManager.getScaledValue(totalMaxValue.getUnitName(),model.getHardCapacityGB());
		Color color = getCircleColor(model);
		
		float centerX = startX + BAR_WIDTH/2;
		float centerY = y + hardCapacityGB * coeff; 

		String month = LicenseReportGenerator.dateMonthFormat.format(model.getMonth().getTime());
		float textWidth = PDFDrawUtils.getStringWidth(LEGEND_FONT, LEGEND_FONT_SIZE, month);
		content.setNonStrokingColor(BLACK_COLOR);
		content.setFont(LEGEND_FONT, LEGEND_FONT_SIZE);
		content.beginText();
		content.moveTextPositionByAmount(centerX - textWidth /2 , y - GAP_20);
		content.drawString(month);
		content.endText();
		return new ColorPoint(new Point2D.Float(centerX, centerY), color);

	}

	/**
	 * Negative balance gives the over-licensed color, positive gives under-licensed, and zero
	 * gives balanced.
	 */
	private Color getCircleColor(ReportLicenseData singleBarModel) {
		long balance = singleBarModel.getBalance();
		Color color = null;
		if (balance < 0) {
			color = COLOR_OVER_LICENSED;
		} else if (balance > 0) {
			color = COLOR_UNDER_LICENSED;
		} else {
			color = COLOR_BALANCED;
		}
		return color;
	}



	/**
	 * Center of one graph circle and its fill color.
	 */
	class ColorPoint {
		private Point2D.Float point;
		private Color color;

		public Point2D.Float getPoint() {
			return point;
		}

		public Color getColor() {
			return color;
		}

		public ColorPoint(Point2D.Float point2, Color color) {
			point = point2;
			this.color = color;
		}

	}

	/**
	 * One legend entry; a null color marks the line-and-circle sample.
	 */
	class GraphLegendInfo {
		private String text;
		private Color color;

		public GraphLegendInfo(Color color, String text) {
			this.color = color;
			this.text = text;

		}

		public Color getColor() {
			return color;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Recomputes the same maximum and scale as drawGraph, so the bars share its base line. Bar x
	 * is FIRST_BAR_POSITION plus count times (BAR_WIDTH + BAR_GAP) truncated to int. For example,
	 * count 2 gives 79.37, truncated to 79, so x is 180.69. Returns the base line.
	 */
	private float drawNBars(float currentY, XIVPDPageContentStream content, List<ReportLicenseData> list) throws IOException {
		float shift = FIRST_BAR_POSITION;
		float barGap = BAR_GAP;
		
		UnitValue totalMaxValue = unitManager.getScaledMaxValue(list);
		float maxValue = totalMaxValue.getValue();
		 int count = 0;
		float coeff = MAX_AREA_HEIGHT/maxValue;
		float y = currentY;
		y -= maxValue * coeff;
		for (ReportLicenseData licenseModel : list) {
			float x = shift + (int) (count * (BAR_WIDTH + barGap));
			
			ColorPoint point = drawLicensesBar(content, x, y, licenseModel, coeff, totalMaxValue);
			
			graphPoints.add(point);
			
			count++;
		}
			
    	return y;

	}

	/**
	 * Labels run from 0 in axis steps while i stays within n times the step, where n is max/step +
	 * 1. For example, max 50 and step 10 give a limit of 60 and seven labels, 0 to 60, each raised
	 * by step times coeff. The loop bounds match drawHorisontalGrid, so labels sit on the grid
	 * lines. The unit name goes one step above the last label.
	 */
	private void drawYNumbers(float currentY, XIVPDPageContentStream content, UnitValue maxUnitValue) throws IOException {
		float maxValue = maxUnitValue.getValue();
		float coeff = MAX_AREA_HEIGHT/maxValue;
		float y = currentY;
		
		PDFont font = LIGHT_FONT;
		float fontSize = FONT_SIZE_7p5;
		
		float startX =  56.692913F;
		 
		float barAxisStep = unitManager.getAxisStep(maxValue);
		float n = maxValue /barAxisStep + 1; 
		float startY = y;
		
		for (float i = 0; i <= n * barAxisStep; i = i + barAxisStep) {
			String number = decimalFormat.format(i);
			// Padding to four characters keeps labels of different lengths starting at the same x.
			number = padLeft(number, 4);
		      
			drawNumber(content, startX, startY, number, font, fontSize);
			
			 startY += barAxisStep * coeff;
		}
		
		// Draw the unit name above the axis numbers
		drawNumber(content, startX, startY, padLeft(maxUnitValue.getUnitName(),4),
				LIGHT_FONT, FONT_SIZE_7p5);
	
		}

	/**
	 * Sets a black fill and the font, then draws the string with its baseline at the given point.
	 */
	private void drawNumber(XIVPDPageContentStream content, float startX, float startY, String number, PDFont font, float fontSize)
			throws IOException {
		content.setNonStrokingColor(Color.BLACK);
		content.beginText();
		content.setFont(font, fontSize);
		content.moveTextPositionByAmount(startX, startY);
		content.drawString(number);
		content.endText();
	}

	/**
	 * Draws dashed lines from FIRST_BAR_POSITION to the right margin, one per axis step, starting
	 * at the base line. The count and spacing match the labels from drawYNumbers.
	 */
	private void drawHorisontalGrid(float currentY, XIVPDPageContentStream content, UnitValue maxUnitValue, List<ReportLicenseData> list)throws IOException 
	{
		float maxValue = maxUnitValue.getValue();

		float pageWidth = content.getUpperRightX();
		float startX = FIRST_BAR_POSITION;
		
		float areaWidth = pageWidth - startX - 56.692913F;
		
		float barAxisStep = unitManager.getAxisStep(maxValue);
		float n = maxValue /barAxisStep + 1; 
		float startY = currentY;
		
		int lineWidth = GRID_LINE_WIDTH;
		float coeff = MAX_AREA_HEIGHT/maxValue;

		
		content.setStrokingColor(GRID_LINE_COLOR);
		
		content.setLineDashPattern(GRID_LINE_DASH_PATTERN, 0);
		content.setLineWidth(lineWidth);
		
		for (float i = 0; i <= n * barAxisStep; i = i + barAxisStep) {
			content.drawLine(startX, startY, startX + areaWidth , startY);
			startY += barAxisStep * coeff;
		}
	}

	/**
	 * The view calls abbreviate on this page for cell text that does not fit, and calls the space
	 * manager to break pages. The returned y is the view's position after the last row, possibly
	 * on a later page.
	 */
	private float drawTable(XIVPDPageContentStream contentStream, float x, float y, float tableWidth, float[] colWidths,
			PDFTableModel model, boolean showHeader) throws IOException {

		LicenseSpaceManager spaceManager = new LicenseSpaceManager();

		PDFTableView view = new PDFLicenseTableView(model, contentStream, x, y, tableWidth, colWidths);
		view.setAbbreviator(this);

		view.setSpaceManager(new LicenseSpaceManager());

		view.setFrameColor(TABLE_FRAME_COLOR);
		view.render();

		printDebug(contentStream, x, view);
		
		return view.getCurrentY();
	}
	
	/**
	 * Breaks the table across pages. It closes the current stream, adds a page, and stores it in
	 * pageContent so createPage continues there. It then draws the continuation title and starts
	 * the next rows 28.3 points below it.
	 */
	private final class LicenseSpaceManager extends DefaultSpaceManager {

		@Override
		public XIVPDPageContentStream newPage(XIVPDPageContentStream content) throws IOException {
			content.close();
			content = addPageToDocument(-1, null);
			
			pageContent = content;
			String titleForNextPages = TITLE_FOR_NEW_PAGE +  CONTINUE_SUFFIX;
			float y = renderMultipleText(pageContent, pageContent.getUpperRightY() - 56.692913F, REGULAR_FONT, 24,
					TITLE_COLOR,false, titleForNextPages);

			pageContent.setStartPositionY(y - 28.346457F);
			return pageContent;
		}

		@Override
		public boolean hasSpace(XIVPDPageContentStream content, float currentY, float tobeAdded) {
			// A row fits only if it leaves more than 28.3 points above the page bottom.
			return currentY > (tobeAdded + 28.346457F);
		}
	}
	
	/**
	 * Shortens text to fit the width through validateOversizeText. If that throws, it logs the
	 * error and returns the text unchanged.
	 */
	@Override
	public String abbreviate(String textToBeShorten, float sizeToFit, PDType1Font font, float fontSize) {
		try {
			return validateOversizeText(sizeToFit, font, fontSize, 0, textToBeShorten, "");
		} catch (IOException e) {
			log.error("cannot abbreviate" + textToBeShorten, e);
			return textToBeShorten;
		}
	}
}
