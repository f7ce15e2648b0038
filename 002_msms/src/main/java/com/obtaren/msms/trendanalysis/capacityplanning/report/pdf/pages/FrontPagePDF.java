/*
 * Draws the front page of a capacity-planning PDF report: a logo with a title under it, an icons
 * image with the current month and day printed over it, a date/time line and a user line, and a
 * six-line disclaimer near the bottom. createPage adds a page, then drawFrontPage runs the drawing
 * steps in a fixed order on one content stream, which is closed in a finally block. Text is placed
 * by centring the string's measured width within a span, with y counted upward from the page
 * bottom. Text lines come from getPropertyValue keys, some filled in with String.format.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

public class FrontPagePDF extends PagePDF
{
	private static final String XIV_LOGO_PNG = "xivLogo.png";
    /**
     * Disclaimer lines are centred within the page width minus this margin on each side, starting
     * at this margin.
     */
    private static final float PAGE_MARGINS = 30;

    /**
     * Baseline of the lowest disclaimer line, in points above the page bottom.
     */
    private static final float GAP_FROM_BOTTOM_PAGE = 30;

	private static final PDType1Font DISCLAIMER_FONT = FONT;
    private static final int DISCLAIMER_FONT_SIZE = 7;
	private static final PDType1Font CALENDAR_FONT = BOLD_FONT;
    private static final int CALENDAR_MONTH_FONT_SIZE = 15;
    private static final int CALENDAR_DAY_FONT_SIZE = 35;
	private static final PDType1Font REGULAR_FONT = FONT;
    private static final int REGULAR_FONT_SIZE = 16;
	private static final PDType1Font TITLE_FONT = FONT;
    private static final int TITLE_FONT_SIZE = 25;

	private static final Color TEXT_COLOR = Color.darkGray;
	private static final Color CALENDAR_TEXT_COLOR = Color.darkGray;
	private static final Color DISCLAIMER_TEXT_COLOR = Color.gray;
    private static final float GAP_BETWEEN_DISCLAIMER_LINES = 10;
    private static final float GAP_BETWEEN_REGULAR_LINES = 30;
    
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December, so the twelve
     * entries cover every month.
     */
    private static final String[] MONTH_SHORT_NAMES = { "Jan", "Feb", "Mar", "Apr" ,"May", "June", "July","Aug","Sep", "Oct", "Nov", "Dec"}; 

    /**
     * Short-style time formatter in the document's locale, used for the time part of the date/time
     * line.
     */
    private DateFormat timeFormatter;

    public FrontPagePDF(XIVPDDocument xivDocument)
    {
        super(xivDocument);
        
        timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, xivDocument.getLocale());
    }

	@Override
    public void createPage() throws IOException
    {
        // Starts as null so the finally block can tell whether a stream was opened before closing
        // it.
        XIVPDPageContentStream content = null;
        
        try
        {
            content = addPageToDocument(0, null);
            drawFrontPage(content);
        }
        catch(IOException e)
        {
            // The exception is logged and not rethrown, so callers return normally even if the
            // page was only partly drawn.
            log.error("Exception during creating PDF page", e);
        }
        finally
        {
            try
            {
                if(content != null)
                {
                    content.close();
                }
            }
            catch(IOException e)
            {
                log.error("Exception during closing PDF page", e);
            }
        }
    }

    private void drawFrontPage(XIVPDPageContentStream content) throws IOException
    {
        // One timestamp feeds the calendar, the date/time line and the disclaimer year, so they
        // all agree even if drawing runs past midnight.
        Date currentDate = new Date(System.currentTimeMillis());
        Calendar calender = Calendar.getInstance();
		calender.setTime(currentDate);
        
        drawDummyFirstImage(content);
        handleLogoImage(content);
        handleIconsImage(content, currentDate);
        handleLowerText(content, currentDate);
        handleDisclaimerText(content, calender.get(Calendar.YEAR));
    }
    
    private void drawDummyFirstImage(XIVPDPageContentStream content) throws IOException {
    	String imageName = XIV_LOGO_PNG;
    	float imageLowerLeftY = content.getUpperRightY();
    	float imageRatio = 0.25f;
    	drawCenteredImage(content, imageName, imageLowerLeftY, imageRatio);
	}

	private void handleDisclaimerText(XIVPDPageContentStream content, int year) throws IOException
    {
        //get disclaimer text lines
        String disclaimerLine1 = getPropertyValue("DISCLAIMER_LINE_1");
        String disclaimerLine2 = getPropertyValue("DISCLAIMER_LINE_2");
        String disclaimerLine3 = getPropertyValue("DISCLAIMER_LINE_3");
        String disclaimerLine4 = getPropertyValue("DISCLAIMER_LINE_4");
        // The DISCLAIMER_LINE_5 property is a format string that receives the year as its single
        // string argument.
        String disclaimerLine5 = String.format(getPropertyValue("DISCLAIMER_LINE_5"),Integer.toString(year));
        String disclaimerLine6 = getPropertyValue("DISCLAIMER_LINE_6");
        
        // Font and colour are set once here, because printDisclaimerLine changes neither.
        content.setFont(DISCLAIMER_FONT, DISCLAIMER_FONT_SIZE);
        content.setNonStrokingColor(DISCLAIMER_TEXT_COLOR);
        
        float currentY = GAP_FROM_BOTTOM_PAGE;
        //line 6
        printDisclaimerLine(content, disclaimerLine6, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //line 5
        printDisclaimerLine(content, disclaimerLine5, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //bigger gap
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //line 4
        printDisclaimerLine(content, disclaimerLine4, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //line 3
        printDisclaimerLine(content, disclaimerLine3, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //line 2
        printDisclaimerLine(content, disclaimerLine2, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
        //line 1
        printDisclaimerLine(content, disclaimerLine1, currentY);
        currentY += GAP_BETWEEN_DISCLAIMER_LINES;
	}

	protected void printDisclaimerLine(XIVPDPageContentStream content,
			String disclaimerLine, float currentY) throws IOException
	{
		float textNumOfLines;
		// For a page 612 points wide the span is 612 - 60 = 552, so a line w wide starts at 30 +
		// 276 - w/2.
		float totalWidth = content.getUpperRightX() - PAGE_MARGINS * 2;
        
        content.beginText();
        textNumOfLines = getCenterTextStartX(totalWidth, disclaimerLine, DISCLAIMER_FONT, DISCLAIMER_FONT_SIZE, PAGE_MARGINS);
        // A fresh text object starts with its position at the origin, so this move lands on
        // absolute page coordinates.
        content.moveTextPositionByAmount(textNumOfLines, currentY);
        content.drawString(disclaimerLine);
        content.endText();
	}

    protected void handleIconsImage(XIVPDPageContentStream content, Date currentDate) throws IOException
    {
        float pageHeight = content.getUpperRightY();
        //get iconsImage
        String imageName = "frontPageIcons.png";
        //define top and left side to load image to
        float imageLowerLeftY = pageHeight * 0.5f;
        float imageRatio = 0.25f;
        //load image
        float iconImageLeftX = drawCenteredImage(content, imageName, imageLowerLeftY, imageRatio);
        //figure out relation to left side of number space place on image 
        float greaterHorizontalSpace = 1.5f;
        // Shifts the calendar text 1.5 points right of the image's left edge.
        iconImageLeftX += greaterHorizontalSpace;
        //draw calendar on this space
        drawCalendar(content, currentDate, iconImageLeftX);
    }

	protected void drawCalendar(XIVPDPageContentStream content,
			Date currentDate, float iconImageLeftX) throws IOException
	{
		String currentDateStr;
        // Width in points within which the month and day strings are centred, measured from
        // iconImageLeftX.
        float calendarIconWidth = 63f;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
		String monthShortName = MONTH_SHORT_NAMES[calendar.get(Calendar.MONTH)];
		
		//draw the month
        content.beginText();
        content.setFont(CALENDAR_FONT, CALENDAR_MONTH_FONT_SIZE);
        content.setNonStrokingColor(CALENDAR_TEXT_COLOR);
        // The literal 15 matches CALENDAR_MONTH_FONT_SIZE, so the width is measured at the size
        // actually drawn.
        float calendarTextStartX = getCenterTextStartX(calendarIconWidth, monthShortName, CALENDAR_FONT, 15, iconImageLeftX);
        // Unlike x, the y values 438 and 406 are fixed numbers, not derived from the image
        // position, so changing the page height or imageLowerLeftY does not move them.
        content.moveTextPositionByAmount(calendarTextStartX, 438);
        content.drawString(monthShortName);
        content.endText();
        
        //draw the day
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentDateStr = Integer.toString(currentDay);
        // Pads single-digit days with a leading zero so the day is always two characters, e.g. 7
        // becomes "07".
        if (currentDay < 10) {
        	currentDateStr = '0' + currentDateStr;
        }
        content.setFont(CALENDAR_FONT, CALENDAR_DAY_FONT_SIZE);
        calendarTextStartX = getCenterTextStartX(calendarIconWidth, currentDateStr, CALENDAR_FONT, 35, iconImageLeftX);
        content.beginText();
        content.moveTextPositionByAmount(calendarTextStartX, 406);
        content.drawString(currentDateStr);
        content.endText();
        
	}

    protected void handleLogoImage(XIVPDPageContentStream content) throws IOException
    {
        float pageHeight = content.getUpperRightY();
        //draw image
        String imageName = XIV_LOGO_PNG;
        // Logo's lower edge sits at three quarters of the page height; the title baseline goes 35
        // points below that edge.
        float imageLowerLeftY = pageHeight * 0.75f;
        float imageRatio = 0.25f;
        drawCenteredImage(content, imageName, imageLowerLeftY, imageRatio);
        //draw title below
        content.setNonStrokingColor(TEXT_COLOR);
        content.setFont(TITLE_FONT, TITLE_FONT_SIZE);
        // Shifts the centred title 2 points to the left.
        float centerFix = -2;
        float yPos = imageLowerLeftY - 35;
        // Page width is truncated to an int to fit the printCenteredText parameter.
        printCenteredText(content, yPos, centerFix, (int)content.getUpperRightX(), pageHeight, getPropertyValue("FRONT_PAGE_TITLE"), TITLE_FONT, TITLE_FONT_SIZE);
    }

    protected void handleLowerText(XIVPDPageContentStream content, Date currentDate) throws IOException
    {
        int pageWidth = (int)content.getUpperRightX();
        float pageHeight = content.getUpperRightY();
        String time = timeFormatter.format(currentDate);
        String date = reportDateFormatPDF.format(currentDate);
        // DATE_TIME_LINE is a format string taking the date first and the time second.
        String dateStr = String.format(getPropertyValue("DATE_TIME_LINE"), date, time);
        
        content.setNonStrokingColor(TEXT_COLOR);
        content.setFont(REGULAR_FONT, REGULAR_FONT_SIZE);
        //date and time
        float yPos = pageHeight/2 - 100;
        float centerFix = 0;		//to adjust the text to be exactly centered
        printCenteredText(content, yPos, centerFix, pageWidth, pageHeight, dateStr, REGULAR_FONT, REGULAR_FONT_SIZE);
        //user
        yPos -= GAP_BETWEEN_REGULAR_LINES;		//go to next line
        centerFix = 0;
        String userStr = String.format(getPropertyValue("USER_LINE"),xivDocument.getUserName());
        printCenteredText(content, yPos,centerFix, pageWidth, pageHeight, userStr, REGULAR_FONT, REGULAR_FONT_SIZE);
    }

	protected float drawCenteredImage(XIVPDPageContentStream content,
			String imageName,float imageLowerLeftY,float imageRatio) throws IOException
	{
		float imageWidth;
        float imageHeight;
        float imageLowerLeftX;
        PDPixelMap pdPixelMap;
        
		// If the image cannot be loaded nothing is drawn and 0 is returned as the left x.
		BufferedImage image = MSMSConf.getImageFile(imageName);
		if(image != null)
        {
            pdPixelMap = new PDPixelMap(content.getDocument(), image);
            
            // The image's pixel size is scaled by imageRatio into points, e.g. 400x200 pixels at
            // 0.25 gives 100x50.
            imageWidth = pdPixelMap.getWidth() * imageRatio;
            imageHeight = pdPixelMap.getHeight() * imageRatio;
            
            // Centres the image horizontally: on a 612-point page a 100-point image starts at 306
            // - 50 = 256.
            imageLowerLeftX = content.getUpperRightX()/2 - imageWidth/2;
            
            content.drawXObject(pdPixelMap, imageLowerLeftX, imageLowerLeftY, imageWidth, imageHeight);
            return imageLowerLeftX;
        }
		return 0;
	}

    
    protected void printCenteredText(XIVPDPageContentStream content, float yPos, float xOffset, int pageWidth, float pageHeight,
                                   String text, PDType1Font font, int fontSize) throws IOException
    {
        float textNumOfLines;
        
        content.beginText();
        // Offset 0 centres over the full page width; xOffset is then added to fine-tune the
        // position.
        textNumOfLines = getCenterTextStartX(pageWidth, text, font, fontSize, 0);
        content.moveTextPositionByAmount(textNumOfLines + xOffset, yPos);
        content.drawString(text);
        content.endText();
    }
    
    
    protected float getCenterTextStartX(float totalWidth, String text, PDType1Font font, int fontSize, float offset) throws IOException
    {
        float stringWidth = getStringWidth(fontSize, font, text);
        // Start x is the span's left edge plus half the span minus half the string: offset 30,
        // span 552 and a 100-point string give 30 + 276 - 50 = 256.
        float startX = offset + totalWidth / 2 - stringWidth / 2; 
        return startX;
    }

}
