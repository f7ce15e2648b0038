/*
 * Table view for the capacity-change table. It picks one renderer per column, matching the
 * PDFCapacityTableModel columns, and draws data cells in 10-point Helvetica with bold used only in
 * column 0. Headers use bold 11-point text in the header color. A new renderer is built on each
 * call.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableView;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.CapacityChangeReasonRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.IRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.NumberAndArrowRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringOrNumberRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import java.awt.Color;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PDFCapacityTableView extends PDFTableView {



	public PDFCapacityTableView(PDFTableModel model, XIVPDPageContentStream contentStream, float x, float y,
			float tableWidth, float[] colWidths) {
		super(model, contentStream, x, y, tableWidth, colWidths);
	}

	
	@Override
	protected IRenderer getRendererAt(int rowIndex, int colIndex, Object value) {
		PDType1Font font = LicensePage.LIGHT_FONT;
		PDType1Font boldFont = LicensePage.REGULAR_FONT;
		Color color = LicensePage.TABLE_TEXT_COLOR;

		IRenderer renderer = null;
		float fontSize = LicensePage.FONT_SIZE_10;
		switch (colIndex) {
		case 0:
			// Given two font and size pairs, bold first and then light, both at 10 points; the
			// summary column holds both a name string and a number.
			renderer = new StringOrNumberRenderer(boldFont, fontSize, font, fontSize, color);
			break;
		case 1:
			renderer = new StringRenderer(font, fontSize, color);
			break;
		case 2:
			// Capacity column, drawn with NumberAndArrowRenderer.
			renderer = new NumberAndArrowRenderer(font, fontSize, color);
			break;
		case 3:
			// Type column, drawn with CapacityChangeReasonRenderer.
			renderer = new CapacityChangeReasonRenderer(font, fontSize, color);
			break;
		default:
			renderer = new StringRenderer(font, fontSize, color);
			break;
		}
		return renderer;
	}

	@Override
	protected IRenderer getHeaderRendererAt(int colIndex, String text) {
		PDType1Font font = LicensePage.REGULAR_FONT;
		float fontSize = LicensePage.TABLE_TEXT_SIZE;
		Color color = LicensePage.TABLE_HEADER_TEXT_COLOR;
		return new StringRenderer(font, fontSize, color);

	}
	

	
}
