package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;

/**
 * Content stream that remembers its page and document. It also tracks a start Y so a page can
 * continue below content that is already drawn.
 */
public class XIVPDPageContentStream extends PDPageContentStream {
	private float startPositionY = 0;
	private PDPage sourcePage;
	private XIVPDDocument document;
	private boolean closed = false;
	
	public XIVPDPageContentStream(XIVPDDocument document, PDPage sourcePage) throws IOException {
		super(document, sourcePage);
		this.sourcePage = sourcePage;
		this.document = document;
		// The start Y defaults to the top of the art box. Setting any other value makes the page
		// count as merged.
		startPositionY = getUpperRightY();
	}

	/**
	 * A stream appended to a page that already has content, starting at the given Y.
	 */
	private XIVPDPageContentStream(XIVPDDocument document, PDPage sourcePage, float startPositionY) throws IOException {
		super(document, sourcePage, true, true, true);
		this.sourcePage = sourcePage;
		this.document = document;
		this.startPositionY = startPositionY;
	}

	@Override
	public void close() throws IOException {
		super.close();
		closed = true;
	}

	/**
	 * pdfbox 1.8.2 drops what is drawn on a stream after its close. A section that goes on on the
	 * last page of the one before draws through this: the same stream while it is open, else a new
	 * stream appended to the page, which becomes the document's last page content. If that stream
	 * cannot be made, the error is logged and this stream is returned.
	 */
	public XIVPDPageContentStream reopen() {
		if (!closed) {
			return this;
		}
		try {
			XIVPDPageContentStream content = new XIVPDPageContentStream(document, sourcePage, startPositionY);
			document.setLastPageCreatedContent(content);
			return content;
		} catch (IOException e) {
			XIVPDDocument.log.error("Exception during reopening PDF page", e);
			return this;
		}
	}
	
	public boolean isMergedWithAnotherPage() {
		// This is an exact float comparison, so any change to the start Y counts as a merge.
		return startPositionY != getUpperRightY();
	}
	
	public void setStartPositionY(float startPositionY) {
		this.startPositionY = startPositionY;
	}
	
	public float getStartPositionY() {
		return startPositionY;
	}

	public PDPage getSourcePage() {
		return sourcePage;
	}
	
	public XIVPDDocument getDocument() {
		return document;
	}

	/**
	 * All page coordinates come from the art box, not the media box.
	 */
	public float getUpperRightX() {
		return sourcePage.getArtBox().getUpperRightX();
	}

	public float getUpperRightY() {
		return sourcePage.getArtBox().getUpperRightY();
	}
	

	
	public void drawCircle(float centerX, float centerY, float radius, Color color, boolean fill) throws IOException {
		// The circle is approximated by a polygon of evenly spaced points
		int numberOfPoints = 96;
		// 96 points give a step of 2π/96 ≈ 0.0654 rad, or 3.75 degrees.
		double angleInterval = 2 * Math.PI / numberOfPoints;
		
		float[] xPosOnCircle = new float[numberOfPoints];
		float[] yPosOnCircle = new float[numberOfPoints];
		
		double alpha = 0;
		for (int i = 0; i < numberOfPoints; i++) {
			float x = (float) (Math.cos(alpha) * radius + centerX);
			float y = (float) (Math.sin(alpha) * radius + centerY);
			
			xPosOnCircle[i] = x;
			yPosOnCircle[i] = y;
			alpha += angleInterval;
		}
		
		this.setNonStrokingColor(color);
		if (fill) {
    		fillPolygon(xPosOnCircle, yPosOnCircle);
		} else {
			this.setStrokingColor(color);
			drawPolygon(xPosOnCircle, yPosOnCircle);
		}
		stroke();
	}
	
	public void drawColorCircleWithSubSections(float centerX, float centerY, double startingAngle,
			float radius, boolean fillTo100Percents, boolean sliceLastSection, boolean drawLabels, float[] percents, Color[] colors,
			List<PDFDrawUtils.CircleSectionLabel> labels,
			float[] lastSectionPercents, Color[] lastSectionColors, List<PDFDrawUtils.CircleSectionLabel> subSectionLabels) throws IOException {
		// Delegates to PDFDrawUtils with this stream as the target.
		PDFDrawUtils.drawColorCircleWithSubSections(this, centerX, centerY, startingAngle, null, radius, fillTo100Percents, sliceLastSection, drawLabels, percents, colors,
				labels, lastSectionPercents, lastSectionColors, subSectionLabels);
    }
	
	public void drawSlicedColorCircle(float centerX, float centerY,
			float radius,  float[][] percentsForEachColor, Color[] colors, Color sliceLineColor, float sliceLineSize, double minimumSliceAngle) throws IOException {
		PDFDrawUtils.drawSlicedColorCircle(this, centerX, centerY, radius, percentsForEachColor, colors, sliceLineColor, sliceLineSize, minimumSliceAngle);
	}
	
	/**
     * Draw a rounded rect from the lower left point with the given width and height.
     * @param lowerLeftX the x coordinate of the rectangle
     * @param lowerLeftY the y coordinate of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @throws IOException
     */

    public void drawRoundRect(float lowerLeftX, float lowerLeftY, float width, float height) throws IOException {
    	PDFDrawUtils.drawRoundRect(this, lowerLeftX, lowerLeftY, width, height);
    }
        
    /**
     * Draw a split box with a left and a right color
     * @param lowerLeftX
     * @param lowerLeftY
     * @param boxSize
     * @param boxLeftColor
     * @param boxRightColor
     * @throws IOException
     */
    public void drawSplitBox(float lowerLeftX, float lowerLeftY, float boxSize, Color boxLeftColor, Color boxRightColor) throws IOException {
    	PDFDrawUtils.drawSplitBox(this, lowerLeftX, lowerLeftY, boxSize, boxLeftColor, boxRightColor);
    }
}
