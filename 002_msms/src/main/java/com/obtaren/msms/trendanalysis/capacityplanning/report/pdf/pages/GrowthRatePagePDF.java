/*
 * Draws one horizontal arrow per growth rate, scaled against the largest growth, with a
 * right-aligned name on the left and free-space text on the right. createPage starts a new page,
 * and continueOnCurrentPage reuses the last page's stream when enough room is left.
 * handlePageCreation sorts the rates, asks the subclass for the maximum growth and minimum arrow
 * width, and hands off to drawArrows. drawArrows lays out the title, legend, column titles and
 * rows from the top down. Rows that would fall below the bottom limit go to a new page through a
 * recursive call with isContinuing set, which skips the legend and column titles.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.GrowthRate;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public abstract class GrowthRatePagePDF extends PagePDF
{
	/**
	 * Property key resolved by getPropertyValue; the resolved template is formatted with a number
	 * string and an int in drawTextAlonesideArrow.
	 */
	protected static final String UNALLOCATED_LABEL = "UNALLOCATED_LABEL";
	
	
	protected static final Color ARROW_FONT_COLOR = Color.white;
	protected static final int ARROW_FONT_SIZE = 6;
	protected static final Color ALLOCATION_ARROW_COLOR = new Color(87,136,163);
    protected static final int NAME_FONT_SIZE = 8;
    protected static final int SYSTEM_LEGEND_FONT_SIZE = 6;
    protected static final int FULL_ARROW_WIDTH = 220;
    protected static final int ARROW_HEAD_WIDTH = 6;
    /**
     * canPageContinueOnCurrentPage needs room for min(3, list size) rows before it reuses the
     * current page.
     */
    private static final int MINIMUM_ARROWS_TO_FIT = 3;
    
    protected static final int GAP_BEFORE_ARROWS_DRAWING = 60;
    
    /**
     * Names are right-aligned to end at this x; drawArrows also passes it to drawArrow as the gap
     * from the right edge for the free-space text.
     */
    protected static final float OBJECT_NAME_END_X = 170f;
    /**
     * Width limit passed to validateOversizeText when fitting object and system names.
     */
    private static final int OBJECT_NAME_MAX_WIDTH = 100;
    
    protected static final float FREE_SPACE_TEXT_GAP_FROM_RIGHT_MARGINS = 170f;
    private static final int COLUMNS_LABELS_FONT_SIZE = 11;

    
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.456 prints "3.46" and 2.0 prints
	 * "2".
	 */
	protected DecimalFormat numberFormatter = new DecimalFormat("#.##");
	
	
	public GrowthRatePagePDF(XIVPDDocument xivDocument)
	{
		super(xivDocument);
	}
	
	protected abstract String getChapterNameForTOC();
	
	/**
	 * Returns false and adds no page when the list is null or empty; otherwise it adds a page
	 * under the subclass's TOC chapter name and returns true.
	 */
	public boolean createPage(List<? extends GrowthRate> growthRates)
	{
		if(growthRates==null || growthRates.size()==0)
		{
			return false;	
		}
		XIVPDPageContentStream content = addPageToDocument(getChapterNameForTOC());
		handlePageCreation(content,growthRates);

		return true;
	}

	/**
	 * The stream is always closed in finally, and an IOException is logged rather than rethrown.
	 */
	protected void handlePageCreation(XIVPDPageContentStream content,List<? extends GrowthRate> growthRates)
	{
		if(growthRates==null || growthRates.size()==0)
		{
			return;	
		}
		try
		{
			// Sorts the caller's list in place by GrowthRate's natural order, so the list must be
			// mutable and its elements comparable.
			Collections.sort(growthRates);

			GrowthData growthData = calculateMaxGrowthAndMinArrowWidth(growthRates);
			float maxGrowth = growthData.getMaxGrowth();
			float minArrowWidth = growthData.getMinArrowWidth();

			drawArrows(growthRates,content,maxGrowth,minArrowWidth,false);
			
		}
		catch(IOException e)
		{
			log.error("Exception during creating PDF page",e);
		}
		finally
		{
			try
			{
				content.close();
			}
			catch(IOException e)
			{
				log.error("Exception during closing PDF page",e);
			}
		}
	}

	/**
	 * Returns true for any non-empty list, whether the rows were appended to the last page or
	 * started on a new one.
	 */
	public boolean continueOnCurrentPage(List<? extends GrowthRate> growthRates)
	{
		if(growthRates==null || growthRates.size()==0)
		{
			return false;	
		}
		XIVPDPageContentStream content = xivDocument.getLastPageCreatedContent();
		if(canPageContinueOnCurrentPage(content,growthRates.size()))
		{
			// reopen is needed because handlePageCreation closes the stream it is given.
			handlePageCreation(content.reopen(),growthRates);
		}
		else
		{
			createPage(growthRates);
		}
		return true;

	}

	/**
	 * Estimates the height needed as if a fresh page were starting: 75 for the title, the
	 * subclass's legend height, 25 for column titles, then min(3, size) row gaps. For example, if
	 * the legend step leaves 200, column titles leave 175 and three 25-unit rows leave 100, which
	 * is at least 65, so the page continues.
	 */
	private boolean canPageContinueOnCurrentPage(XIVPDPageContentStream content,int size)
	{
		if(content==null)
		{
			return false;
		}
		
		float startPositionY = content.getStartPositionY();
		float lastArrowStartPosition = startPositionY - 75;
		lastArrowStartPosition = getYPositionAfterLegendDrawing(lastArrowStartPosition,false);
		lastArrowStartPosition = getYPositionAfterColumnsTitlesDrawing(lastArrowStartPosition,false);

		int minimumArrowsRows = Math.min(MINIMUM_ARROWS_TO_FIT,size); //get minimum value to fit in page (3 or less)
		lastArrowStartPosition -= getGapBetweenLabels()*minimumArrowsRows;
		// 65 is the same bottom limit drawArrows uses when deciding to break rows.
		return (lastArrowStartPosition>=65f);
	}

	protected abstract GrowthData calculateMaxGrowthAndMinArrowWidth(List<? extends GrowthRate> growthRates) throws IOException;
	
	protected abstract String getTitleKey();
	
	/**
	 * Row i sits at yPosition - i*gap and stops once y < 65 + gap. With yPosition 500 and gap 25
	 * the cutoff is 90: row 16 at y=100 is drawn and row 17 at y=75 starts the leftovers.
	 */
	private void drawArrows(List<? extends GrowthRate> systemGrowthRates,XIVPDPageContentStream content,float maxGrowth,float minimumArrowWidth,boolean isContinuing) throws IOException
	{
		float upperRightX = content.getUpperRightX();
		float yPosition = drawTitle(content,getTitleKey(),isContinuing);

		float gapBetweenTitleAndLegend = 30.0f;
		if(!isContinuing)
		{
			// The legend goes 30 units below the title, and only on a non-continuing page.
			drawLegend(content,upperRightX,yPosition-gapBetweenTitleAndLegend);
		}
		// Called even when continuing; the subclass decides how much space, if any, to skip.
		yPosition = getYPositionAfterLegendDrawing(yPosition,isContinuing);

		if(!isContinuing)
		{
			drawColumnsTitles(content,yPosition,isContinuing);
			yPosition = getYPositionAfterColumnsTitlesDrawing(yPosition,isContinuing);
		}
		
		float gapBetweenBoxAndLabel = 5f;
		int systemNameSize = OBJECT_NAME_MAX_WIDTH;
		int arrowWidth = FULL_ARROW_WIDTH;

		int leftOverIndex = -1;
		for(int i=0;i<systemGrowthRates.size();++i)
		{
			GrowthRate systemGrowthRate = systemGrowthRates.get(i);
			content.setNonStrokingColor(BLACK_COLOR);
			
			content.setFont(FONT,NAME_FONT_SIZE);
			float y = yPosition - i*getGapBetweenLabels();
			// The last y stored here, including that of a row that did not fit, is where
			// canPageContinueOnCurrentPage later starts measuring.
			content.setStartPositionY(y);
			if(y<(65+getGapBetweenLabels()))
			{
				leftOverIndex = i;
				break;
			}

			content.beginText();
			String name = systemGrowthRate.getName();
			// The name is fitted to OBJECT_NAME_MAX_WIDTH and right-aligned at OBJECT_NAME_END_X.
			// When a system name is shown, this line is raised 5 units and the system name goes 3
			// below y in italics.
			String text = validateOversizeText(systemNameSize,FONT,NAME_FONT_SIZE,gapBetweenBoxAndLabel,name,"");
			content.moveTextPositionByAmount(OBJECT_NAME_END_X - getStringWidth(NAME_FONT_SIZE,FONT,text),shouldDrawSystemName() ? y+5f : y);
			content.drawString(text);
			content.endText();

			if(shouldDrawSystemName())
			{
				content.beginText();
				content.setFont(ITALIC_FONT,SYSTEM_LEGEND_FONT_SIZE);
				name = systemGrowthRate.getSystemName();
				text = validateOversizeText(systemNameSize,ITALIC_FONT,SYSTEM_LEGEND_FONT_SIZE,gapBetweenBoxAndLabel,name,"");
				content.moveTextPositionByAmount(OBJECT_NAME_END_X - getStringWidth(SYSTEM_LEGEND_FONT_SIZE,FONT,text),y-3f);
				content.drawString(text);
				content.endText();
			}
			float yArrow = y+6.0f;
			// Centres a full-width arrow on the page; with upperRightX 612 this gives 306 - 110 =
			// 196. Shorter arrows share this left edge.
			float x = upperRightX/2 - (arrowWidth/2);
			float arrowHeadWidth = ARROW_HEAD_WIDTH;
			Color arrowColor = ALLOCATION_ARROW_COLOR;
			
			drawArrow(content,OBJECT_NAME_END_X, systemGrowthRate, upperRightX, arrowWidth,
					  systemGrowthRate.getAllocationGrowthRate(), systemGrowthRate.getUnallocatedInTB(),
					  systemGrowthRate.getUnuallocatedInPercentage(), maxGrowth, minimumArrowWidth, x, yArrow,
					  arrowHeadWidth, arrowColor,getPropertyValue(getUnusedLabelKey()));
		}

		// The finished page is marked as having a continuation, and the remaining sublist is drawn
		// on a new page; overflow there recurses again.
		if(leftOverIndex > 0) //rows that did not fit continue on a new page
		{
			content.close();
			setHasContinuingPage(content.getSourcePage());
			content = addPageToDocument(getChapterNameForTOC());
			drawArrows(systemGrowthRates.subList(leftOverIndex,systemGrowthRates.size()),content,maxGrowth,minimumArrowWidth,true);
			content.close();
		}
		
	}
	
	protected boolean shouldDrawSystemName()
	{
		return false;
	}

	protected String getUnusedLabelKey()
	{
		return UNALLOCATED_LABEL;
	}
	
	protected abstract int getGapBetweenLabels();
	
	protected void drawArrow(PDPageContentStream content, float gapFromRightPageMargins, GrowthRate growthRate,
							 float upperRightX,float arrowWidth, float growthRateValue, float valueInTB, float valueInPercentage,
							 float maxGrowth,float minimumArrowWidth,float x, float yArrow, float arrowHeadWidth,
							 Color arrowColor,String labelTemplate) throws IOException
	{
		// A negative growth gives zero length, so the minimum width is used. Growth 5 with max 20
		// and width 220 gives 55; growth 1 gives 11, which is raised to a minimum of, say, 30.
		float arrowWidthMultiplier = growthRateValue<0f ? 0f : growthRateValue/maxGrowth;
		float currentArrowWidth = arrowWidth*arrowWidthMultiplier;
		currentArrowWidth = Math.max(minimumArrowWidth,currentArrowWidth);
		paintArrow(content, x, yArrow+1, currentArrowWidth, arrowHeadWidth, arrowColor, false);

		drawTextInsideArrow(content, growthRateValue, x, yArrow-5.5f, currentArrowWidth, arrowHeadWidth);

		drawTextAlonesideArrow(content, labelTemplate, valueInTB, valueInPercentage, gapFromRightPageMargins, upperRightX, yArrow-6f);
	}

	

	/**
	 * Fills a bar below yPos (height 9, or 1.5 for the legend) and a triangular head
	 * arrowHeadWidth wide at its right end. The main head spans 7 above and below the bar's
	 * middle; the legend head spans yPos-3 to yPos+1.5.
	 */
	protected void paintArrow(PDPageContentStream content, float xPos, float yPos, float arrowWidth, float arrowHeadWidth, Color arrowColor, boolean forLegend) throws IOException
	{
		content.setNonStrokingColor(arrowColor);
		float arrowHeight = forLegend?1.5f:9;
		content.fillRect(xPos, yPos-arrowHeight, arrowWidth, arrowHeight);
		float triangleMiddleY = yPos-(arrowHeight/2.0f);
		float[] triangleYPositions = forLegend ? new float[]{yPos-(arrowHeight*2.0f),triangleMiddleY,yPos+arrowHeight} :
												 new float[]{triangleMiddleY-7,triangleMiddleY,triangleMiddleY+7};
		content.fillPolygon(new float[]{xPos+arrowWidth,xPos+arrowWidth+arrowHeadWidth,xPos+arrowWidth}, triangleYPositions);
		content.stroke();
	}
	
	protected void drawTextInsideArrow(PDPageContentStream content, float growthRateValue, float x, float y, float currentArrowWidth, float arrowHeadWidth) throws IOException
	{
		content.setNonStrokingColor(ARROW_FONT_COLOR);
		content.setFont(BOLD_FONT,ARROW_FONT_SIZE);
		content.beginText();
		String growthRateString = getGrowthRateString(growthRateValue);
		float growthStringWidth = getStringWidth(ARROW_FONT_SIZE,FONT,growthRateString);
		// Right-aligns the label inside the bar; with a head width of 6 the text ends 1 unit
		// before the bar's right end.
		content.moveTextPositionByAmount(x + currentArrowWidth - growthStringWidth - arrowHeadWidth + 5.0F, y);
		content.drawString(growthRateString);
		content.endText();
	}

	/**
	 * Negative growth shows the NO_GROWTH_RATE_LABEL text; otherwise the GB_W_ARROW_LABEL template
	 * is filled with the formatted value.
	 */
	protected String getGrowthRateString(float growthRateValue)
	{
		if(growthRateValue<0f)
		{
			return getPropertyValue("NO_GROWTH_RATE_LABEL");
		}
		else
		{
			String growthRateString = String.format(getPropertyValue("GB_W_ARROW_LABEL"),numberFormatter.format(growthRateValue));
			return growthRateString;
		}
	}
	
	protected void drawTextAlonesideArrow(PDPageContentStream content, String labelTemplate, float valueInTB,
										  float valueInPercentage, float gapFromRightPageMargins, float upperRightX,
										  float y) throws IOException
	{
		content.setNonStrokingColor(BLACK_COLOR);
		content.setFont(FONT,NAME_FONT_SIZE);	
		content.beginText();
		content.moveTextPositionByAmount(upperRightX - gapFromRightPageMargins, y);
		// The percentage is truncated by the int cast, so 42.9 prints as 42.
		String text = String.format(labelTemplate,numberFormatter.format(valueInTB),(int)valueInPercentage);
		content.drawString(text);
		content.endText();
	}
	
	/**
	 * Running maximum for subclasses' calculateMaxGrowthAndMinArrowWidth. It raises the minimum to
	 * label width + 5 when the scaled arrow would be no wider than that. With a label 20 wide the
	 * target is 25; growth 2 of max 40 scales to 11, so the minimum becomes 25 if it was lower.
	 */
	protected float getUpdatedMinimumArrowWidth(float maxGrowth, float growthRateValue, float currentMinimumArrowWidth) throws IOException
	{
		float arrowWidthMultiplier = growthRateValue<0f ? 0f : growthRateValue/maxGrowth;
		float currentArrowWidth = FULL_ARROW_WIDTH*arrowWidthMultiplier;
		String growthRateString = getGrowthRateString(growthRateValue);
		float growthStringWidth = getStringWidth(ARROW_FONT_SIZE,FONT,growthRateString);
		float desiredMinimumArrowWidth = growthStringWidth + 5.0f;
		if(currentArrowWidth <= desiredMinimumArrowWidth && desiredMinimumArrowWidth > currentMinimumArrowWidth)
		{
			currentMinimumArrowWidth = desiredMinimumArrowWidth;
		}
		return currentMinimumArrowWidth;
	}
	

	protected abstract void drawLegend(XIVPDPageContentStream content,float upperRightX,float yPosition) throws IOException;

	protected abstract float getYPositionAfterLegendDrawing(float currentYPosition, boolean isContinuing);

	/**
	 * Draws three titles: the object-name title centred on x=120, the GB-per-week title centred on
	 * the page, and free space starting 13 units right of where row free-space text begins.
	 */
	protected void drawColumnsTitles(XIVPDPageContentStream content,float currentYPosition,boolean isContinuing) throws IOException
	{
		if(isContinuing)
		{
			return;
		}
		content.setNonStrokingColor(BLACK_COLOR);
		PDFont font = FONT;
		content.setFont(font,COLUMNS_LABELS_FONT_SIZE);
		float y = currentYPosition;  
		
		content.beginText();
		String text = getObjectNameTitle();
		float stringWidth = getStringWidth(COLUMNS_LABELS_FONT_SIZE,font,text);
		float x = 120-(stringWidth/2.0f);
		content.moveTextPositionByAmount(x,y);
		content.drawString(text);
		content.endText();
		
		content.beginText();
		text = getPropertyValue("GB_PER_WEEK_LEGEND");
		stringWidth = getStringWidth(COLUMNS_LABELS_FONT_SIZE,font,text);
		x = content.getUpperRightX()/2.0f-(stringWidth/2.0f);
		content.moveTextPositionByAmount(x, y);
		content.drawString(text);
		content.endText();
		
		content.beginText();
		text = getPropertyValue("FREE_SPACE");
		stringWidth = getStringWidth(COLUMNS_LABELS_FONT_SIZE,font,text);
		x = content.getUpperRightX()-FREE_SPACE_TEXT_GAP_FROM_RIGHT_MARGINS+13f; //13f to close the gap between drawings
		content.moveTextPositionByAmount(x,y);
		content.drawString(text);
		content.endText();
	}

	protected abstract String getObjectNameTitle();

	/**
	 * Column titles take 25 units, or none on a continuing page.
	 */
	protected float getYPositionAfterColumnsTitlesDrawing(float currentYPosition,boolean isContinuing)
	{
		return isContinuing ? currentYPosition : currentYPosition-25;
	}

	/**
	 * Holds the maximum growth and minimum arrow width computed by the subclass and used for every
	 * row's arrow length.
	 */
	protected static class GrowthData
	{
		float maxGrowth;
		float minArrowWidth;

		public GrowthData(float maxGrowth, float minArrowWidth)
		{
			this.maxGrowth = maxGrowth;
			this.minArrowWidth = minArrowWidth;
		}

		public float getMaxGrowth()
		{
			return maxGrowth;
		}

		public float getMinArrowWidth()
		{
			return minArrowWidth;
		}
	}
}
