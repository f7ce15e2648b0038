/*
 * Turns a Long into a scaled value with a unit name and draws it, right-aligned when a maximum
 * width is given.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.UnitValue;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class NumberRenderer extends StringAlignedRenderer {

	public NumberRenderer(PDType1Font font, float size, Color color) {
		super(font, size, color);
	}
	
	public NumberRenderer(PDType1Font font, float fontSize, Color color, float maxWidth) {
		super(font, fontSize, color, maxWidth);
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
		// Null is passed on so the line still advances without drawing anything.
		if (obj == null) {
			return super.render(contentStream, obj, x, y);
		}
		
		Long num = (Long) obj;
		// The unit manager picks the value and unit to show; the value goes through the shared
		// decimal format and is joined to the unit name by one space.
		UnitValue unitValue = LicensePage.unitManager.getUnitValue(num);
		String valueOf = String.format("%s %s", LicensePage.decimalFormat.format(unitValue.getValue()), unitValue.getUnitName());
		return super.render(contentStream, valueOf, x, y);
	}
}
