/*
 * Draws a fixed label at x and a number after it, with the number right-aligned in a column of
 * numberWidth that starts at x plus textWidth.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class StringAndNumberRenderer extends NumberRenderer {
	String string;
	float textWidth;
	
	public StringAndNumberRenderer(PDType1Font font, float size, Color color, String string, float textWidth, float numberWidth) {
		super(font, size, color, numberWidth);
		this.string = string;
		this.textWidth = textWidth;
	}
	
	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		StringRenderer sr = new StringRenderer(this.font, this.size, this.color);
		// The label's returned y is discarded; for example, textWidth 100 and numberWidth 40 put
		// the number's right edge at x + 140.
		sr.render(contentStream, this.string, x, y);
		
		return super.render(contentStream, obj, x + this.textWidth, y);
	}
}
