package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Draws a number and an arrow before it.
 */
public class NumberAndArrowRenderer extends NumberRenderer {
	/**
	 * Negative Color.
	 */
	private Color negativeColor = LicensePage.COLOR_NEGATIVE;

	/**
	 * Positive Color.
	 */
	private Color positiveColor = LicensePage.COLOR_POSITIVE;

	public NumberAndArrowRenderer(PDType1Font font, float size, Color color) {
		super(font, size, color);
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		
		// Null draws no arrow and only moves down one line.
		if (obj == null) {
			return super.render(contentStream, obj, x, y);
		}
		
		/**
		 * The radius of the arrow.
		 */
		float ARROW_RADIOUS = 2;

		/**
		 * Gap from the line start to the point from which the arrow is drawn.
		 */
		float GAP_FROM_BEGINNING = 4;
		
		/**
		 * Gap between the arrow and the number.
		 */
		float GAP_ARROW = 3;
		
		// Sets the color before drawArrow because both the arrow fill and the number use
		// this.color.
		Long cap = (Long) obj;
		boolean up = true;
		this.color = positiveColor;
		if (cap < 0) {
			cap = -cap;
			up = false;
			this.color = negativeColor;
		}
		
		// Holds the text height, despite its name. It sets the arrow size and centers the arrow on
		// the line.
		float stringWidth = PDFDrawUtils.getStringHeight(this.font, this.size);
		
		drawArrow(contentStream, x, y - stringWidth/2, stringWidth, up);
		
		
		// The magnitude is drawn 11 points right of x (4 + 2*2 + 3), past the arrow.
		return super.render(contentStream, cap, x + GAP_FROM_BEGINNING + 2 * ARROW_RADIOUS + GAP_ARROW, y);
	}

	/**
	 * Mirrors each y value about center.y, giving y' = 2*center.y - y. The x values stay the same.
	 */
	private void rotatePoligon(float[] x, float[] y, Point2D.Float center) {
		for (int i = 0; i < y.length; i++) {
			float dy = 2 * (y[i] - center.y);
			y[i] = y[i] - dy;
		}
	}

	/**
	 * Draws an arrow in a PDF Document.
	 * @param contentStream the PDF content stream.
	 * @param startx the starting x position.
	 * @param starty the starting y position.
	 * @param size  the arrow size.
	 * @param up where it points up or down.
	 * @throws IOException
	 */
	private void drawArrow(PDPageContentStream contentStream, float startx, float starty, float size, boolean up)
			throws IOException {
		
		// Example for size 10: ht is 8 and h is 4. The shaft runs from x 2 to 5 up to y 4, the
		// head from x 0 to 7, and the tip is at (3.5, 8).
		float ht = size * 0.80f;
		float offset = 2;
		float w = 3;
		float h = ht * 0.5f;
		
		float[] x = { offset, offset, 0, offset + w/2, 2*offset + w, offset + w, offset + w };
		float[] y = { 0, h, h, ht, h, h, 0 };
		
		if (!up) {
			Point2D.Float center = new Point2D.Float(ht/2, offset + w/2);
			rotatePoligon(x, y, center);
		}
		
		// Moves the shape from its local origin to the drawing position.
		for (int i = 0; i < x.length; i++) {
			x[i] += startx;
			y[i] += starty;
		}

		contentStream.setNonStrokingColor(this.color);
		contentStream.fillPolygon(x, y);
	}
}
