/*
 * Chooses how to draw a value by its runtime type: Longs go to a new NumberAndArrowRenderer built
 * with the number font and size, and Strings are drawn with this renderer's own font.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Draws either a String or a Number depending on the type.
 */
public class StringOrNumberRenderer extends StringRenderer {
	private PDType1Font fontNumber;
	private float sizeNumber;

	public StringOrNumberRenderer(PDType1Font fontS, float sizeS, PDType1Font fontn, float sizen, Color c1) {
		super(fontS, sizeS, c1);
		this.fontNumber = fontn;
		this.sizeNumber = sizen;
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		if (obj instanceof Long) {
			IRenderer r = new NumberAndArrowRenderer(this.fontNumber, this.sizeNumber, this.color);
			return r.render(contentStream, obj, x, y);
		} else if (obj instanceof String) {
			return super.render(contentStream, obj, x, y);
		}

		// Null and any other type draw nothing and return y unchanged, so unlike StringRenderer
		// the line does not advance.
		return y;
	}
}
