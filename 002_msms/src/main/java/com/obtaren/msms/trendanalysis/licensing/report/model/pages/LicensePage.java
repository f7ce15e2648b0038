/*
 * Base for license report pages. It holds the LicenseAPI plus shared layout constants in PDF
 * points, fonts, colors and date and number formatters, and provides helpers that draw text onto a
 * XIVPDPageContentStream. drawTitle places one line and returns its baseline, and
 * renderMultipleText chains it to stack lines downward. addPageToDocument creates a blank PDPage,
 * opens a stream on it and inserts the page at a given index or at the end. The nested UnitManager
 * turns capacities counted in GiB into a value with a binary unit, and derives axis steps and
 * fixed-width text patterns from those values.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseAPI;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportLicenseData;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableView;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Base class for any page in PDF report. Should be subclassed
 *
 */
public abstract class LicensePage extends PagePDF implements IAbbreviator  {
	
	/**
	 * Static and shared by every page; its only state is the fixed array of unit constants.
	 */
	public static UnitManager unitManager = new UnitManager();
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.0 prints as "3" and 1.456 as
	 * "1.46"; getPatternForMaximum measures text built with this format.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("#.##");

	public static Locale reportlocale = new Locale("en", "US");
	/**
	 * Pinned to the en-US locale so month abbreviations are English whatever the JVM default is;
	 * monthYearDateFormat below uses the default locale instead.
	 */
	public static SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd-MMM-yyyy", reportlocale);
	public static SimpleDateFormat monthYearDateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

	
	protected LicenseAPI licenseAPI;

	public LicensePage(XIVPDDocument xivDocument, LicenseAPI licenseAPI) {
		super(xivDocument);
		this.licenseAPI = licenseAPI;
	}

	/**
	 * 72 points per inch divided by 2.54 cm per inch; the margins and gaps below are multiples of
	 * it.
	 */
	public static final float POINTS_IN_CM = 28.346457f;
	public static final float ONE_CM = 1 * POINTS_IN_CM;
	public static final float TWO_CM = 2 * POINTS_IN_CM;
	public static final float ONE_AND_HALF_CM = (float)1.5 * POINTS_IN_CM;
	static final float MARGIN_LEFT = 2 * POINTS_IN_CM;
	static final float MARGIN_RIGHT = 2 * POINTS_IN_CM;
	static final float MARGIN_TOP = POINTS_IN_CM * 2;
	public static final float GAP_FROM__PAGE_HEADER = 30;
	/**
	 * Half a centimeter, about 14.17 points; table views subtract it from both sides of a column
	 * to get the width text may use.
	 */
	public static final float CELL_MARGIN = POINTS_IN_CM / 2;
	public static final float BOTTOM_MARGIN = POINTS_IN_CM;

	public static final PDType1Font LIGHT_FONT = PDType1Font.HELVETICA;
	public static final PDType1Font REGULAR_FONT = PDType1Font.HELVETICA_BOLD;
	public static final PDType1Font ITALIC_FONT = PDType1Font.HELVETICA_OBLIQUE;

	public static final float FONT_SIZE_24 = 24;
	public static final float FONT_SIZE_10 = 10;
	public static final float FONT_SIZE_11 = 11;
	public static final float TABLE_TEXT_SIZE = FONT_SIZE_11;

	public static final Color COLOR_NEGATIVE = new Color(122, 23, 18);
	public static final Color COLOR_POSITIVE = new Color(58, 170, 53);
	public static final Color PERPETUAL_COLOR = new Color(39, 74, 97);
	public static final Color LEASED_FIXED_COLOR = new Color(66, 121, 188);
	public static final Color LEASED_PER_USE_COLOR = new Color(147, 181, 188);
	public static final Color GRID_LINE_COLOR = new Color(147, 181, 188);
	public static final Color GRAPH_LINE_COLOR = Color.BLACK;
	public static final Color TABLE_HEADER_TEXT_COLOR = new Color(66, 121, 188);
	public static final Color TABLE_FRAME_COLOR = new Color(147, 181, 188);
	public static final Color TABLE_TEXT_COLOR = Color.BLACK;

	static final boolean DEBUG = false;

	/**
	 * Sets the fill color, then draws text with its baseline half a text height below topPosition
	 * and returns that baseline. When center is true, x is (page width - text width) / 2; on a
	 * 612-point page with 200-point text that is 206. Otherwise x is MARGIN_LEFT. The page width
	 * is cut to an int before the subtraction.
	 */
	protected float drawTitle(XIVPDPageContentStream contentStream, float topPosition, String text, PDType1Font font, float fontSize,
			Color color, boolean center) throws IOException {
		contentStream.setNonStrokingColor(color);

		int pageWidth = (int) contentStream.getUpperRightX();
		float textWidth = PDFDrawUtils.getStringWidth(font, fontSize, text);
		float textHeight = PDFDrawUtils.getStringHeight(font, fontSize);

		contentStream.beginText();
		contentStream.setFont(font, fontSize);
		float lastY = topPosition - textHeight / 2;
		float startX = (center) ? (pageWidth - textWidth) / 2 : MARGIN_LEFT;

		contentStream.moveTextPositionByAmount(startX, lastY);

		contentStream.drawString(text);
		contentStream.endText();
		return lastY;
	}

	/**
	 * Right-aligns a in a field count characters wide by building a format such as "%1$5s";
	 * padLeft("ab", 5) gives "   ab", and longer strings are not cut.
	 */
	public static String padLeft(String a, int count) {
		return String.format("%1$" + count + "s", a);
	}

	public void createPage() throws IOException {
	}

	@Override
	protected XIVPDPageContentStream addPageToDocument(int index, String chapterForTOC) {
		// If opening the stream throws, the error is logged and null is returned, but the page is
		// still added to the document.
		PDPage newPage = new PDPage();
		XIVPDPageContentStream contentStream = null;
		try {
			contentStream = new XIVPDPageContentStream(xivDocument, newPage);
		} catch (IOException e) {
			log.error("Exception during creating PDF page", e);
		}
		
		// A negative index appends the page at the end; zero or more inserts it at that position.
		if(index >= 0) 
			xivDocument.addPage(newPage, index);
		else 
			xivDocument.addPage(newPage);
		return contentStream;

	}

	protected float printDebug(XIVPDPageContentStream contentStream, float x, PDFTableView tableView) throws IOException {
		float cy = tableView.getCurrentY();
		return printDebug(contentStream, x, cy);
	}
	protected float printDebug(XIVPDPageContentStream contentStream, float x, float y) throws IOException {
		return printDebug(contentStream, x, y, contentStream.getUpperRightX());
	}
	

	protected float printDebug(XIVPDPageContentStream contentStream, float x, float y, float width) throws IOException {
		return printDebug(contentStream, x, y, x+width, y, Color.RED);
	}

	protected float printVerticalDebug(XIVPDPageContentStream contentStream, float x, float y, float height, Color color) throws IOException {
		return printDebug(contentStream, x, y, x, y-height, color);
	}
	
	public static float printDebug(XIVPDPageContentStream contentStream, float x, float y, float xend, float yend, Color color)
			throws IOException {
		return 0;
	}

	/**
	 * Units are declared in rising order, so a unit's ordinal n means 1024^n GiB; GiB is ordinal
	 * 0.
	 */
	public static class UnitManager {
		public enum CAPACITY_UNIT {
			GiB, TiB, PiB, EiB, ZiB, YiB
		};

		CAPACITY_UNIT[] units = CAPACITY_UNIT.values();

		private final float CAPACITY_MULTIPLIER = 1024;

		/**
		 * This method aims to find minimal step around maxValue / 10 which will result 
		 * to nice numbers
		 * @param maxValue
		 */
		public float getAxisStep(float maxValue) {
			// Rounds a tenth of the maximum to a multiple of 0.05, 0.5 or 5, depending on its
			// size. For maxValue 37: step 3.7, 3.7 / 0.5 = 7.4 rounds to 7, giving 3.5. For
			// maxValue 430: step 43, 43 / 5 = 8.6 rounds to 9, giving 45. A step below 0.1 or
			// above 100 is returned as it is; maxValue 2000 gives 200.
			float step = maxValue / 10;
			float result = step;
			if(step >= 0.1f && step < 1) {
				float split = (float) 0.05;
				result = split * Math.round(step / split);
			}
			else if(step >= 1 && step < 10) {
				float split = (float) 0.5;
				result = split * Math.round(step / split);
			}
			else if(step >= 10 && step <= 100) {
				float split = (float) 5;
				result = split * Math.round(step / split);
			}
			
			return result;
		}
		
		public UnitValue getUnitValue(long valueGB) {
			// The sign is set aside so negative values scale like positive ones. For 3072: 3072 is
			// not below 1024, so it becomes 3.0 and the loop moves to TiB, giving 3 TiB. For -500
			// the result is -500 GiB, and 0 gives 0 GiB.
			float sign = Math.signum(valueGB);
			float value = Math.abs(valueGB);
			for (int i = 0; i < units.length; i++) {
				if (value < CAPACITY_MULTIPLIER)
					return new UnitValue(sign * value, units[i].name());
				else
					value = value / CAPACITY_MULTIPLIER;
			}
			// Reached only when the value is still 1024 or more after dividing through YiB; the
			// leftover value is returned with the unit name "N/A".
			log.error("cannot get UnitValue from:" + valueGB);
			return new UnitValue(sign * value, "N/A");
		}

		public float getValue(long valueGB) {
			UnitValue uv = getUnitValue(valueGB);
			return uv.getValue();

		}

		public UnitValue getScaledMaxValue(List<ReportLicenseData> list) {
			// Chooses the entry with the largest getMaxValue; Collections.max throws
			// NoSuchElementException on an empty list.
			ReportLicenseData maxLicense = Collections.max(list, new Comparator<ReportLicenseData>() {
				@Override
				public int compare(ReportLicenseData o1, ReportLicenseData o2) {
					return Long.compare(o1.getMaxValue(), o2.getMaxValue());
				}
			});
			long max = maxLicense.getMaxValue();
			return getUnitValue(max);
		}

		public float getScaledValue(String name, Long value) {
			// Divides by 1024 raised to the unit's ordinal: "TiB" has ordinal 1, so 2048 becomes
			// 2. A name that is not a CAPACITY_UNIT, such as "N/A", makes valueOf throw
			// IllegalArgumentException.
			int n = CAPACITY_UNIT.valueOf(name).ordinal();
			double factor = Math.pow(CAPACITY_MULTIPLIER, n);
			return (float) (value / factor);
		}

		public String getCurrentUnitName(Long num) {
			UnitValue uv = getUnitValue(num);
			return uv.getUnitName();
		}

		public <T> String getPatternForMaximum(long ...array ) {
			List<Long> list = new ArrayList<>();
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);
			}
			return getPatternForMaximum(list);
		}
		/**
		 * 
		 * @param list
		 * @return string filled with '0' letters using as pattern. Length of pattern is the length of the longest formatted value from list
		 */
		public <T> String getPatternForMaximum(List<Long> list) {
			// Formats each value the way it is shown, as value, space, unit, and keeps the longest
			// length. For 3072 and 1536 the texts are "3 TiB" and "1.5 TiB", so the result is
			// "0000000". An empty list gives an empty string.
			int max = 0;
			for (Long item : list) {
				UnitValue unitValue = getUnitValue(item);
				String text = String.format("%s %s", decimalFormat.format(unitValue.getValue()), unitValue.getUnitName());
				max = Math.max(max, text.length());
			}
			char[] fill = new char[max];
			Arrays.fill(fill, '0');
			String pattern = new String(fill);
			return pattern;
		}
	}
	
	
	/**
	 * Width of the widest string in the given font and size; 0 when no strings are passed.
	 */
	public float getMaxWidth(PDType1Font font, float fontSize, String...strings) {
		float max = 0;
		for (int i = 0; i < strings.length; i++) {
			String item = strings[i];
			float width = PDFDrawUtils.getStringWidth(font, fontSize, item);
			max = Math.max(max, width);
		}
		return max;
	}

	public float renderMultipleText(XIVPDPageContentStream contentStream, float topPosition, PDType1Font font, float fontSize,
			Color color, boolean center, String ...text) throws IOException {
		float textHeight = PDFDrawUtils.getStringHeight(font, fontSize);
		for (int i = 0; i < text.length; i++) {
			// Each line moves down a full text height, half inside drawTitle and half here. With
			// topPosition 700 and height 10, the first baseline is 695, the next top is 690 and
			// its baseline is 685.
			topPosition = drawTitle(contentStream, topPosition, text[i] , font, fontSize, color, center)  - textHeight / 2;
		}
		return topPosition;
	}

	@Override
	public String abbreviate(String textToBeShorten, float maxWidth, PDType1Font pdFont, float pdFontSize) {
		// No shortening is done here; the text comes back as given whatever maxWidth, font and
		// size are.
		return textToBeShorten;
	}
}
