package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PDFDrawUtils;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.awt.Color;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Base for renderers that share a font, size and color. The fields are protected because
 * subclasses change color and font between calls, and those changes stay for later calls.
 */
public abstract class AbstractRenderer implements IRenderer {
	protected PDType1Font font;
	protected float size;
	protected Color color;

	/**
	 * Leaves font, size and color unset, so getHeight and drawing need a subclass to assign them
	 * first.
	 */
	public AbstractRenderer() {
		super();
	}

	/**
	 * @param font the font used for drawing
	 * @param size the font size
	 * @param color the drawing color
	 */
	public AbstractRenderer(PDType1Font font, float size, Color color) {
		super();
		this.font = font;
		this.size = size;
		this.color = color;
	}

	/**
	 * @return the font
	 */
	public PDType1Font getFont() {
		return this.font;
	}

	/**
	 * @return the size
	 */
	public float getSize() {
		return this.size;
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return this.color;
	}

	/**
	 * @return the height of a line drawn with the current font and size
	 */
	public float getHeight() {
		return PDFDrawUtils.getStringHeight(this.font, this.size);
	}

	/**
	 * Uses the same padding rule as LicensePage.
	 */
	public String padLeft(String s, int length) {
		return LicensePage.padLeft(s, length);
	}

}
