/*
 * Shifts a string so its right edge lands at x plus maxWidth, then draws it with StringRenderer;
 * with a maxWidth of zero it draws at x.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Renderer for drawing strings right-aligned within a maximum width, when one is set.
 */
public class StringAlignedRenderer extends StringRenderer {
	/** Max width for aligning the numbers. */
	private float maxWidth;

	public StringAlignedRenderer(PDType1Font font, float fontSize, Color color, float maxWidth) {
		super(font, fontSize, color);
		this.maxWidth = maxWidth;
	}

	/**
	 * A maxWidth of 0 turns alignment off.
	 */
	public StringAlignedRenderer(PDType1Font font, float fontSize, Color color) {
		this(font, fontSize, color, 0);
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		if (obj == null) {
			return super.render(contentStream, obj, x, y);
		}
		
		String s = (String) obj;
		
		float sw = PDFDrawUtils.getStringWidth(this.font, this.size, s);
		
		// For example, x 100, maxWidth 50 and string width 20 give x 130, so the text ends at 150;
		// a string wider than maxWidth starts left of x.
		x = (maxWidth > 0) ? x + (maxWidth - sw) : x;
		
		return super.render(contentStream, obj, x, y);
	}

}
