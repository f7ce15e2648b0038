/*
 * Draws the name of a LICENSE_TYPE as a single line through StringRenderer.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.LICENSE_TYPE;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class LicenseRenderer extends StringRenderer {
	public LicenseRenderer(PDType1Font font, float fontSize, Color color) {
		super(font, fontSize, color);
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		// Expects a non-null LICENSE_TYPE; its getName() text is drawn, and the returned y is one
		// line height lower.
		LICENSE_TYPE l = (LICENSE_TYPE) obj;
		return super.render(contentStream, l.getName(), x, y);
	}
}
