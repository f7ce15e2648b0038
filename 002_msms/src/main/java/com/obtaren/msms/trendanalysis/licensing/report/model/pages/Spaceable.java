package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.io.IOException;

/**
 * Free space manager for page content
 *
 */
public interface Spaceable {
	
	/**
	 * Save current page and add a new page
	 */
	public XIVPDPageContentStream newPage(XIVPDPageContentStream contentStream) throws IOException;

	/**
	 * Check if we have enough space for requested height so we do not have to add new page
	 */
	public boolean hasSpace(XIVPDPageContentStream contentStream, float cursorY,  float neededHeight);
}
