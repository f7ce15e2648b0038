/*
 * Base for the report's PDF pages. Subclasses add a page through addPageToDocument, which creates
 * the page, its content stream and its table-of-contents entry in the shared XIVPDDocument, and
 * then draw on it with drawTitle and the text helpers. Page text comes from the document's
 * properties, looked up by key and trimmed. Title and chapter patterns get the document's current
 * part number as their first format argument. Each page's title and chapter are stored in its
 * TOCData, which the document later reads for headers and the table of contents.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra;

import java.awt.Color;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public abstract class PagePDF {
	private static final String SHORTED_TEXT = "SHORTED_TEXT";
	protected static final PDType1Font FONT = PDType1Font.HELVETICA;
	protected static final PDType1Font BOLD_FONT = PDType1Font.HELVETICA_BOLD;
	protected static final PDType1Font ITALIC_FONT = PDType1Font.HELVETICA_OBLIQUE;

	/**
	 * Four percentage bands with lower bounds 0, 80, 90 and 100. Only the 80, 90 and 100 bounds
	 * are used to classify, so any value below 80, negatives included, is UNDER_THRESHOLD, and any
	 * value of 100 or more is HIGH_THRESHOLD.
	 */
	public static enum Threshold {
		UNDER_THRESHOLD(0, new Color(146, 180, 199)),
		LOW_THRESHOLD(80, new Color(255, 200, 32)),
		MEDIUM_THRESHOLD(90, new Color(217, 120, 94)),
		HIGH_THRESHOLD(100, new Color(124, 0, 0));
		
		private int thresholdValue;
		private Color thresholdColor;
		private Threshold(int thresholdValue, Color thresholdColor) {
			this.thresholdValue = thresholdValue;
			this.thresholdColor = thresholdColor;
		}
		
		public int getValue() {
			return thresholdValue;
		}
		
		public Color getColor() {
			return thresholdColor;
		}
		
		public static boolean isUnderThreshold(int value) {
			return value < LOW_THRESHOLD.getValue();
		}
		
		public static boolean isLowThreshold(int value) {
			return value >= LOW_THRESHOLD.getValue() && value < MEDIUM_THRESHOLD.getValue();
		}
		
		public static boolean isMediumThreshold(int value) {
			return value >= MEDIUM_THRESHOLD.getValue() && value < HIGH_THRESHOLD.getValue();
		}
		
		public static boolean isHighThreshold(int value) {
			return value >= HIGH_THRESHOLD.getValue();
		}
		
		/**
		 * Checks the bands from the lowest upward. For example, 85 fails isUnderThreshold (85 >=
		 * 80) and passes isLowThreshold (85 < 90), giving LOW_THRESHOLD; 90 gives MEDIUM_THRESHOLD
		 * and 120 gives HIGH_THRESHOLD.
		 */
		public static Threshold getThresholdByValue(int value) {
			if (isUnderThreshold(value)) {
				return UNDER_THRESHOLD;
			} else if (isLowThreshold(value)){
				return LOW_THRESHOLD;
			} else if (isMediumThreshold(value)) {
				return MEDIUM_THRESHOLD;
			} else {
				return HIGH_THRESHOLD;
			}
		}
		
		public static Color getColorByThreshold(int value) {
			return getThresholdByValue(value).getColor();
		}
	}
	
	private static final PDType1Font CHAPTER_FONT = BOLD_FONT;
	private static final PDType1Font TITLE_FONT = BOLD_FONT;
	protected static Color TITLE_COLOR = new Color(89, 89, 89);
	protected static final float CHAPTER_FONT_SIZE = 25;
	protected static final float TITLE_FONT_SIZE = 18;
	protected static final float SUB_TITLE_FONT_SIZE = 14;
	protected static final int GAP_WHERE_PAGE_START = 75;
	protected static final int GAP_BETWEEN_2_PAGES_WHEN_MERGED = 40;
	protected static final int GAP_WHERE_PAGE_ENDS = 65;
	protected static final int GAP_BETWEEN_TITLE_AND_CHAPTER_TITLE = 45;
	protected static final int LEGEND_BOX_SIZE = 6;
	protected static final int LEGEND_FONT_SIZE = 8;
	protected static final PDType1Font LEGEND_FONT = FONT;
	protected static final int GAP_BETWEEN_LEGEND_BOX_AND_LABEL = 5;
	protected static final Color BLACK_COLOR = Color.black;
	protected static final Color WHITE = Color.white;
	
	public static final String PROPERTIES_FILE = "conf/capacity_report_pdf.properties";
	protected static final Logger log = Logger.getLogger(PagePDF.class);
	
	protected static final Color LEGEND_RECT_COLOR  = new Color(209, 223, 231);
	protected static final int LEGEND_RECT_MARGINS = 13;
	protected static final int LEGEND_RECT_HEIGHT = 20;
	
	protected static final String PERC_80_THRESHOLD = "PERC_80_THRESHOLD";
	protected static final String PERC_90_THRESHOLD = "PERC_90_THRESHOLD";
	protected static final String PERC_100_THRESHOLD = "PERC_100_THRESHOLD";
	protected static final String PAGE_HEADER_SYSTEM = "PAGE_HEADER_SYSTEM";
	protected static final String PAGE_HEADER_DOMAIN = "PAGE_HEADER_DOMAIN";
	protected static final String PAGE_HEADER_POOL = "PAGE_HEADER_POOL";
	protected static final String PAGE_HEADER_LINEAR_GRAPHS = "PAGE_HEADER_LINEAR_GRAPHS";
	
	protected XIVPDDocument xivDocument;
	protected DateFormat reportDateFormatPDF;
	/**
	 * Uses the same short, locale-based date format as the document's page header.
	 */
	public PagePDF(XIVPDDocument xivDocument) {
		this.xivDocument = xivDocument;
		reportDateFormatPDF = DateFormat.getDateInstance(DateFormat.SHORT, xivDocument.getLocale());
	}
	
	/**
	 * Draws the page into the document. Pages built from report data have their own createPage
	 * taking that data and leave this one empty.
	 */
	public void createPage() throws IOException {
	}

	/**
	 * Appends the page at the end of the document; index -1 selects the appending branch.
	 */
	protected XIVPDPageContentStream addPageToDocument(String chapterForTOC) {
		return addPageToDocument(-1, chapterForTOC);
	}
	
	/**
	 * A negative index appends; zero or more inserts at that position. The page must be added
	 * before its TOCData is read, because the document creates that entry only inside addPage. If
	 * the stream cannot be created, the error is logged, the page is still added, and null is both
	 * stored as the last page content and returned.
	 */
	protected XIVPDPageContentStream addPageToDocument(int index, String chapterForTOC) {
		PDPage page = new PDPage();
		XIVPDPageContentStream content = null;
		try {
			content = new XIVPDPageContentStream(xivDocument, page);
		} catch (IOException e) {
			log.error("Exception during creating PDF page", e);
		}
		
		if (index >= 0) {
			xivDocument.addPage(page, index);
		} else {
			xivDocument.addPage(page);
		}
		
		xivDocument.setLastPageCreatedContent(content);
		// The chapter is a format pattern; for example, "Part %d" with current part 2 becomes
		// "Part 2". A null chapter leaves the entry without one, so the footer pass draws no
		// chapter header for the page.
		xivDocument.getTocData(page).setChapter(chapterForTOC == null ? null : String.format(chapterForTOC, xivDocument.getCurrentDocumentPart()));
		
		return content;
	}
	
	/**
	 * Returns null when the key is missing or the properties were not loaded; otherwise returns
	 * the value without surrounding whitespace.
	 */
	protected String getPropertyValue(String propertyName) {
		String propertyValue = xivDocument.getPropertyValue(propertyName);
		if (propertyValue != null) {
			propertyValue = propertyValue.trim();
		}
		return propertyValue;
	}
	
	protected float getStringWidth(float fontSize, PDFont font, String text) throws IOException{
		return PDFDrawUtils.getStringWidth(font, fontSize, text);
	}
	
	protected float getStringHeight(float fontSize, PDFont font) throws IOException{
		return PDFDrawUtils.getStringHeight(font, fontSize);
	}

	/**
	 * Trims from the middle: each round drops the last character of the left part and the first
	 * character of the right part, keeping both ends of the original, and formats the pair through
	 * the SHORTED_TEXT pattern. It stops when the result plus suffix fits within sizeToFit plus
	 * the gap, or when both parts are empty; in the second case the result can still be too wide.
	 */
	private String shortenText(String leftPart, String rightPart, String suffixText, PDFont font, float fontSize, float sizeToFit, float gapBetweenBoxAndLabel) throws IOException {
		String text = String.format(getPropertyValue(SHORTED_TEXT), leftPart, rightPart);
		float textWidth = getStringWidth(fontSize, font, text+suffixText);
		float widthOverlapped = textWidth - sizeToFit - gapBetweenBoxAndLabel;
		if (widthOverlapped > 0 && (!leftPart.isEmpty() || !rightPart.isEmpty())) {
			String newLeftPart = leftPart.isEmpty() ? "" : leftPart.substring(0, leftPart.length() - 1);
			String newRightPart = rightPart.isEmpty() ? "" : rightPart.substring(1, rightPart.length());
			return shortenText(newLeftPart, newRightPart, suffixText, font, fontSize, sizeToFit, gapBetweenBoxAndLabel);
		} else {
			return text + suffixText;
		}
	}
	
	/**
	 * Returns the text plus suffix unchanged when it fits within sizeToFit plus
	 * gapBetweenBoxAndLabel. Otherwise it halves the text and starts shortening with one character
	 * already cut from each half; for example, "abcdefgh" splits into "abcd" and "efgh", and the
	 * first attempt formats "abc" and "fgh".
	 */
	protected String validateOversizeText(float sizeToFit, PDFont font, float fontSize, float gapBetweenBoxAndLabel, String textToBeShorten, String suffixText) throws IOException {
		String text = textToBeShorten + suffixText;
		float textWidth = getStringWidth(fontSize, font, text);
		float widthOverlapped = textWidth - sizeToFit - gapBetweenBoxAndLabel;
		if (widthOverlapped > 0) {
			int length = textToBeShorten.length()/2;
			String leftPart = textToBeShorten.substring(0, length);
			String rightPart = textToBeShorten.substring(length, textToBeShorten.length());
			
			return shortenText(leftPart.substring(0, leftPart.length() - 1), rightPart.substring(1, rightPart.length()),
					suffixText, font, fontSize, sizeToFit, gapBetweenBoxAndLabel);
		}
		return text;
	}
	
	/**
	 * Returns the Y of the title baseline. The start Y drops by 40 on a stream merged onto another
	 * page and by 75 otherwise: a fresh page with start Y 792 puts the title at 717, or at 672
	 * when a chapter title is drawn first at 717. For a continued page nothing is drawn, and the
	 * result is raised by the title font height.
	 */
	protected float drawTitle(XIVPDPageContentStream content, String titleKey, boolean isContinued, Object ... params) throws IOException {
		float upperRightY = content.getStartPositionY();
		float yPosition = upperRightY - (content.isMergedWithAnotherPage() ? GAP_BETWEEN_2_PAGES_WHEN_MERGED : GAP_WHERE_PAGE_START);
		
		if (isContinued) {
			return yPosition + getStringHeight(TITLE_FONT_SIZE, TITLE_FONT);
		}
		
		if (shouldDrawChapterTitle()) {
			yPosition = drawChapterTitle(content, yPosition);
		}

		float upperRightX = content.getUpperRightX();
		content.beginText();
		content.setFont(TITLE_FONT, TITLE_FONT_SIZE);
		content.setNonStrokingColor(TITLE_COLOR);
		String title = getPropertyValue(titleKey);
		// The current document part is always the first format argument, ahead of any caller
		// parameters.
		List<Object> paramsForFormat = new ArrayList<>();
		paramsForFormat.add(content.getDocument().getCurrentDocumentPart());
		if (params != null && params.length > 0) {
			for (Object param : params) {
				paramsForFormat.add(param);
			}
		}
		title = String.format(title, paramsForFormat.toArray());
		float stringWidth = getStringWidth(TITLE_FONT_SIZE, TITLE_FONT, title);
		// Centers the title: half the page's right edge minus half the text width.
		content.moveTextPositionByAmount(upperRightX/2 - stringWidth/2, yPosition);
		content.drawString(title);
		content.endText();
		
		// The TOC entry keeps the first title set on the page; a later drawTitle on the same page
		// becomes its secondary TOC title.
		XIVPDDocument.TOCData tocData = content.getDocument().getTocData(content.getSourcePage());
		tocData.setPageTitle(title);
		return yPosition;
	}
	
	/**
	 * Draws the chapter recorded for this page by addPageToDocument, centered, and returns a Y 45
	 * points lower for the page title.
	 */
	private float drawChapterTitle(XIVPDPageContentStream content, float yPosition) throws IOException {
		XIVPDDocument.TOCData tocData = content.getDocument().getTocData(content.getSourcePage());
		String chapter = tocData.getChapter();
		content.setFont(CHAPTER_FONT, CHAPTER_FONT_SIZE);
		content.setNonStrokingColor(TITLE_COLOR);
		content.beginText();
		float stringWidth = getStringWidth(CHAPTER_FONT_SIZE, CHAPTER_FONT, chapter);
		content.moveTextPositionByAmount(content.getUpperRightX()/2 - stringWidth/2, yPosition);
		content.drawString(chapter);
		content.endText();
		return yPosition - GAP_BETWEEN_TITLE_AND_CHAPTER_TITLE;
	}
	
	/**
	 * Marks the page so that the footer pass adds the continued-on-next-page note above its page
	 * number.
	 */
	protected void setHasContinuingPage(PDPage page) {
		xivDocument.getTocData(page).setHasContinuingPage(true);
	}
	
	/**
	 * Subclasses return true here to have drawTitle draw the chapter title above the page title.
	 */
	protected boolean shouldDrawChapterTitle() {
		return false;
	}
	
}
