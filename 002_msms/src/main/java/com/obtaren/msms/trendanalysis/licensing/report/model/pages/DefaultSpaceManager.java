package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.io.IOException;

/**
 * Simple Spaceable implementation. Keeps writing to the same content stream.
 *
 */
public class DefaultSpaceManager implements Spaceable {

	
	/**
	 * Returns the given content stream unchanged
	 */
	public XIVPDPageContentStream newPage(XIVPDPageContentStream contentStream) throws IOException {
		// This implementation never starts a new page, so callers keep drawing on the same stream.
		return contentStream;
	}

	
	
	/**
	 * Check if we have enough space for requested height so we do not have to add new page
	 */
	public boolean hasSpace(XIVPDPageContentStream contentStream, float cursorY,  float neededHeight) {
		// Space is available only when the cursor is strictly above the needed height; equal
		// values mean no space.
		return cursorY > neededHeight;
	}

}
