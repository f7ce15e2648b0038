/*
 * Table view for the license list. It chooses a renderer per column, matching the
 * PDFLicenseTableModel columns, and draws frame lines in TABLE_FRAME_COLOR. Description and
 * capacity cells get a width limit equal to the column width minus a cell margin on each side.
 * Headers share one bold style in the header color.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableView;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.DateColorRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.DateRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.IRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.LicenseRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.NumberRenderer;
import com.obtaren.msms.trendanalysis.licensing.report.renderers.StringRenderer;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PDFLicenseTableView extends PDFTableView {

	
	public PDFLicenseTableView(PDFTableModel model, XIVPDPageContentStream contentStream, float x, float y,
			float tableWidth, float[] colWidths) {
		super(model, contentStream, x, y, tableWidth, colWidths);
	}

	@Override
	protected IRenderer getHeaderRendererAt(int colIndex, String text) {
		PDType1Font font = LicensePage.REGULAR_FONT;
		float fontSize = LicensePage.TABLE_TEXT_SIZE;
		Color color = LicensePage.TABLE_HEADER_TEXT_COLOR;
		return new StringRenderer(font, fontSize, color);
	}
	@Override
	protected IRenderer getRendererAt(int rowIndex, int colIndex, Object value) {
		PDType1Font font = LicensePage.LIGHT_FONT;
		Color color = LicensePage.TABLE_TEXT_COLOR;
		Color negativeColor = LicensePage.COLOR_NEGATIVE;
		IRenderer renderer = null;
		float fontSize = LicensePage.TABLE_TEXT_SIZE;

		// For a 100-point column this is 100 - 2 × 14.17 ≈ 71.65 points. Only the description and
		// capacity renderers use it.
		float maxWidth = getColWidth(colIndex) - LicensePage.CELL_MARGIN * 2;
		switch (colIndex) {
		case 0:
			// The type column uses the bold font with LicenseRenderer.
			renderer = new LicenseRenderer(LicensePage.REGULAR_FONT, fontSize, color);
			break;
		case 1:
			// Descriptions are shortened by the view's abbreviator to fit maxWidth before drawing.
			renderer = new StringAbbreviateRenderer(font, fontSize, color, maxWidth, abbreviator);
			
			break;
		case 2:
			renderer = new DateRenderer(font, fontSize, color);
			break;
		case 3:
			// Expiration dates get COLOR_NEGATIVE as a second color besides the normal text color.
			renderer = new DateColorRenderer(font, fontSize, color, negativeColor);
			break;
		case 4:
			renderer = new NumberRenderer(font, fontSize, color, maxWidth);
			break;
		default:
			renderer = new StringRenderer(font, fontSize, color);
		}
		return renderer;
	}
	
	protected void renderLine(PDPageContentStream contentStream, float xstart, float ybegin, float xend, float yend)
			throws IOException {
		// The stroke color is set before each line so frame lines always use TABLE_FRAME_COLOR,
		// whatever color was set before.
		contentStream.setStrokingColor(LicensePage.TABLE_FRAME_COLOR);
		contentStream.drawLine(xstart, ybegin, xend, yend);
	}
}
