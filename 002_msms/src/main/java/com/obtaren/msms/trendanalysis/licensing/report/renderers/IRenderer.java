package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.io.IOException;

/**
 * Contract for drawing one value at a position on a PDF page.
 */
public interface IRenderer {
	/**
	 * Render the Object to PDF.
	 * 
	 * @param contentStream the PDF content stream
	 * @param obj the object to render
	 * @param x the x position
	 * @param y the y position
	 * @return the y position after rendering
	 * @throws IOException if writing to the content stream fails
	 */
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException;
}
