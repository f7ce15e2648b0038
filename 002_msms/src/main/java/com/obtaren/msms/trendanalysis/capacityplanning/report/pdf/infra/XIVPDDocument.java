/*
 * PDF document holding the report's shared state: text properties loaded from the classpath,
 * locale, user name, current part number and one TOCData per page. Pages registered through either
 * addPage overload get a TOCData, and page classes fill it with a title and chapter while drawing.
 * addPageFooterAndHeader then walks every page in order, numbers it, and appends the page number,
 * an optional continued note, a dated header and a chapter header. getAllTocData sorts entries by
 * those numbers, so its order is meaningful only after that pass.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.FrontPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.TableOfContentsPagePDF;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class XIVPDDocument extends PDDocument {
	
	protected static final Logger log = Logger.getLogger(XIVPDDocument.class);
	public static final PDFont PAGE_HEADER_FOOTER_FONT = PDType1Font.HELVETICA;
	/**
	 * Header and footer offsets in PDF points: the header line sits 30 below the page top and 15
	 * in from the side edges, and the page number sits 30 above the bottom.
	 */
	public static final int PAGE_HEADER_GAP_FROM_TOP = 30;
	public static final int PAGE_HEADER_GAP_FROM_MARGINS = 15;
	public static final int PAGE_HEADER_ROWS_NUM = 1;
	public static final int PAGE_HEADER_GAP_FROM_TITLE = 25;
	public static final int PAGE_NUMBER_GAP_FROM_BUTTOM = 30;
	public static final int PAGE_BOTTOM_RESERVED_MARGINS = 65;

	public static final Color PAGE_HEADER_FOOTER_COLOR = Color.GRAY;
	public static final int HEADER_FONT_SIZE = 9;
	public static final int PAGE_NUMBER_FONT_SIZE = 9;

	private Properties properties;
	private DateFormat reportDateFormatPDF;
	/**
	 * Stream of the most recently added page, set by PagePDF.addPageToDocument and by
	 * XIVPDPageContentStream.reopen.
	 */
	private XIVPDPageContentStream lastPageCreatedContent;
	/**
	 * Holds entries only for pages added through this class's addPage overloads; getTocData
	 * returns null for any other page.
	 */
	private Map<PDPage, TOCData> pageToTOCDataMap = new HashMap<>();
	private Locale locale;
	private String userName;
	private String userGuideLink;
	/**
	 * Starts at 1 and is the first format argument of chapter and title patterns.
	 */
	private int currentDocumentPart = 1;
	
	/**
	 * A null parameter object is replaced by defaults. A null user name becomes "N/A", and a null
	 * properties file name falls back to PagePDF.PROPERTIES_FILE, loaded from the classpath. If
	 * loading throws IOException, the error is logged and properties stays null, so every
	 * getPropertyValue call returns null.
	 */
	public XIVPDDocument(AdditionalReportParams reportParams) throws IOException {
		if (reportParams == null) {
			reportParams = new AdditionalReportParams();
		}
		this.locale = reportParams.getLocale();
		this.userName = reportParams.getUserName() == null ? "N/A" : reportParams.getUserName();
		this.userGuideLink = reportParams.getUserGuideLink();
		reportDateFormatPDF = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		String propertiesFile = reportParams.getPropertiesFileName();
		propertiesFile = propertiesFile == null ? PagePDF.PROPERTIES_FILE : propertiesFile;
		properties = new Properties();
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(propertiesFile);
			properties.load(is);
		} catch (IOException e) {
			log.error("Can't read properties file " + PagePDF.PROPERTIES_FILE, e);
			properties = null;
		}
	}
	
	public void setLastPageCreatedContent(XIVPDPageContentStream content) {
		this.lastPageCreatedContent = content;
	}
	
	public XIVPDPageContentStream getLastPageCreatedContent() {
		return lastPageCreatedContent;
	}
	
	/**
	 * Returns null for an empty key, an unknown key or unloaded properties. Unlike
	 * PagePDF.getPropertyValue, it does not trim the value.
	 */
	public String getPropertyValue(String propertyName) {
		return properties != null && !Util.isEmpty(propertyName) ? properties.getProperty(propertyName) : null;
	}
	
	/**
	 * Builds the table-of-contents page first and the front page second.
	 */
	public void addFrontPageAndTOC () throws IOException {
		TableOfContentsPagePDF tocPage = new TableOfContentsPagePDF(this);
		tocPage.createPage();
		
		FrontPagePDF fronPage = new FrontPagePDF(this);
		fronPage.createPage();
	}

	/**
	 * Needs every page to exist already, since the total page count goes into each footer and this
	 * is where each TOCData gets its page number. Each page gets a new stream in append mode, so
	 * existing content is kept and the graphics state is reset before drawing.
	 */
	public void addPageFooterAndHeader() throws IOException {
		PDDocument doc = (PDDocument) this;
		List allPages = doc.getDocumentCatalog().getAllPages();
		PDFont font = PAGE_HEADER_FOOTER_FONT;
		for (int i = 0; i < allPages.size(); i++) {
			// Swap width and height for pages rotated by 90 or 270 degrees
			float fontSize = 9;
			PDPage page = (PDPage) allPages.get(i);
			PDRectangle pageSize = page.findMediaBox();
			int rotation = page.findRotation();
			// On rotated pages drawString turns the text a quarter turn, and the page number is
			// centered on half the swapped height without subtracting its width.
			boolean rotate = rotation == 90 || rotation == 270;
			float pageWidth = rotate ? pageSize.getHeight() : pageSize.getWidth();
			float pageHeight = rotate ? pageSize.getWidth() : pageSize.getHeight();
			// Create a new content stream with append mode to add content
			PDPageContentStream contentStream = new PDPageContentStream(doc, (PDPage) allPages.get(i), true, true, true);

			// Define the text content and calculate the text width and height
			int pageNumber = i + 1;
			TOCData tocData = getTocData(page);
			tocData.setPageNumber(pageNumber);
			// PAGE_NUMBER receives the page number and the total, for example 3 and 10 for the
			// third of ten pages. On an unrotated page 612 wide with a 40-point string, x is (612
			// - 40) / 2 = 286 and y is 30.
			String pageNum = String.format(getPropertyValue("PAGE_NUMBER"), pageNumber, allPages.size());
			float stringWidth = PDFDrawUtils.getStringWidth(font, fontSize, pageNum);
			double centeredXPosition = rotate ? pageHeight / 2 : (pageWidth - stringWidth) / 2f;
			double centeredYPosition = PAGE_NUMBER_GAP_FROM_BUTTOM;
			
			// Draw the text and close the resources
			contentStream.beginText();
			contentStream.setFont(font, fontSize);
			contentStream.setNonStrokingColor(PAGE_HEADER_FOOTER_COLOR);
			
			drawString(pageNum, rotate, contentStream, centeredXPosition, centeredYPosition);
			// The continued note is centered the same way, 20 points above the page number.
			if (tocData.hasContinuingPage()) {
				String text = getPropertyValue("CONTINUED_ON_NEXT_PAGE");
				stringWidth = PDFDrawUtils.getStringWidth(font, fontSize, text);
				centeredXPosition = rotate ? pageHeight / 2 : (pageWidth - stringWidth) / 2f;
				drawString(text, rotate, contentStream, centeredXPosition, centeredYPosition + 20);
			}
			
			fontSize = HEADER_FONT_SIZE;
			contentStream.setFont(font, fontSize);
			// The header shows the date this method runs, in the locale's short format.
			String dateText = reportDateFormatPDF.format(new Date());
			String header1 = String.format(getPropertyValue("PAGE_HEADER_LINE_1"), dateText);
			stringWidth = PDFDrawUtils.getStringWidth(font, fontSize, header1);
			drawString(header1, rotate, contentStream, PAGE_HEADER_GAP_FROM_MARGINS, pageHeight - PAGE_HEADER_GAP_FROM_TOP);

			String header2 = tocData.getChapter();
			if (header2 != null) {
				stringWidth = PDFDrawUtils.getStringWidth(font, fontSize, header2);
				// Right-aligns the chapter: on a 612-wide page with 100-point text, x is 612 - 15
				// - 100 = 497.
				drawString(header2, rotate, contentStream, pageWidth - PAGE_HEADER_GAP_FROM_MARGINS - stringWidth, pageHeight - PAGE_HEADER_GAP_FROM_TOP);
			}

			contentStream.endText();

			// Close the content stream
			contentStream.close();
		}
	}

	/**
	 * Both calls set the text matrix outright, so each string is placed at the given position and
	 * not relative to the previous one; the rotated form turns the text by 90 degrees about that
	 * point.
	 */
	private void drawString(String text, boolean rotate, PDPageContentStream contentStream, double xPosition, double yPosition) throws IOException {
		if (rotate) {
			contentStream.setTextRotation(Math.PI / 2, xPosition, yPosition);
		} else {
			contentStream.setTextTranslation(xPosition, yPosition);
		}
		contentStream.drawString(text);
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getUserGuideLink() {
		return userGuideLink;
	}
	
	public void setCurrentDocumentPart(int currentDocumentPart) {
		this.currentDocumentPart = currentDocumentPart;
	}
	
	public int getCurrentDocumentPart() {
		return currentDocumentPart;
	}
	
	/**
	 * Appends through PDDocument and registers an empty TOCData for the page.
	 */
	@Override
	public void addPage(PDPage page) {
		super.addPage(page);
		pageToTOCDataMap.put(page, new TOCData(page));
	}
	
	/**
	 * Inserts at the given position among the root page node's kids, sets the page's parent and
	 * updates the node's page count, then registers a TOCData as the appending overload does.
	 */
	public void addPage(PDPage page, int index) {
		PDPageNode rootPages = getDocumentCatalog().getPages();
        rootPages.getKids().add(index, page);
        page.setParent(rootPages);
        rootPages.updateCount();
        
        pageToTOCDataMap.put(page, new TOCData(page));
	}
	
	/**
	 * Per-page record read by the headers and the table of contents; the page number stays 0 until
	 * addPageFooterAndHeader runs.
	 */
	public static class TOCData implements Comparable<TOCData> {
		private int pageNumber;
		private String pageTitle;
		private boolean hasContinuingPage = false;
		private String chapter;
		private PDPage page;
		private String secondaryTitleInToc;
		public TOCData(PDPage page) {
			this.page = page;
		}
		
		public PDPage getPage() {
			return page;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
		
		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}
		
		public String getPageTitle() {
			return pageTitle;
		}
		
		/**
		 * The first title set is kept; any later one is stored as the secondary TOC title,
		 * replacing an earlier secondary one.
		 */
		public void setPageTitle(String pageTitle) {
			if (this.pageTitle != null) {
				setSecondaryTitleInToc(pageTitle);
			} else {
				this.pageTitle = pageTitle;
			}
		}
		
		public boolean hasContinuingPage() {
			return hasContinuingPage;
		}
		
		public void setHasContinuingPage(boolean hasContinuingPage) {
			this.hasContinuingPage = hasContinuingPage;
		}
		
		public String getChapter() {
			return chapter;
		}
		
		public void setChapter(String chapter) {
			this.chapter = chapter;
		}
		
		public void setSecondaryTitleInToc(String pageTitle) {
			this.secondaryTitleInToc = pageTitle;
		}
		
		public String getSecondaryTitleInToc() {
			return secondaryTitleInToc; 
		}
		
		/**
		 * Orders by page number only; entries with equal numbers, such as all the zeros before the
		 * footer pass, compare as equal.
		 */
		@Override
		public int compareTo(TOCData o) {
			return Integer.compare(pageNumber, o.pageNumber);
		}
	}
	
	public TOCData getTocData(PDPage page) {
		return pageToTOCDataMap.get(page);
	}
	
	/**
	 * Returns a new sorted list, so changing it leaves the map unchanged, though the TOCData
	 * objects themselves are shared.
	 */
	public List<TOCData> getAllTocData() {
		List<TOCData> data = new ArrayList<>(pageToTOCDataMap.values());
		Collections.sort(data);
		return data;
	}

}
