package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Implementations must return text no wider than maxWidth when drawn in the given font and size.
 */
public interface IAbbreviator {

	/**
	 * Returns new string which has width not bigger than max width
	 * @param textToBeShorten
	 * @param maxWidth
	 * @param pdFont
	 * @param pdFontSize
	 */
	public String abbreviate(String textToBeShorten, float maxWidth, PDType1Font pdFont,
			float pdFontSize);

}
