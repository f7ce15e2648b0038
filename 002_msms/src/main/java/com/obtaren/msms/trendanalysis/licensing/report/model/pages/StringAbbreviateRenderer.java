/*
 * String renderer that first passes the cell value through an IAbbreviator, using the width limit
 * set at construction and the renderer's font and size, then draws the result through
 * StringRenderer.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class StringAbbreviateRenderer extends StringRenderer {

	private float maxWidth;
	private IAbbreviator abbreviator;

	public StringAbbreviateRenderer(PDType1Font font, float size, Color tableTextColor, float maxWidth, IAbbreviator abbreviator) {
		super(font, size, tableTextColor);
		this.maxWidth = maxWidth;
		this.abbreviator = abbreviator;
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object value, float xPos, float yPos) throws IOException {
		
		// The value is cast to String, so any other non-null type throws ClassCastException.
		String abv = abbreviator.abbreviate((String) value, maxWidth, font, size);
		return super.render(contentStream, abv , xPos, yPos);
	}

}
