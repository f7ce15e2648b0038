/*
 * Draws one string as a text object and returns the y for the next line; the other renderers in
 * this package pass their text down to it.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Basic Render for drawing strings.
 */
public class StringRenderer extends AbstractRenderer {
    public StringRenderer(PDType1Font font, float size, Color color) {
        super(font, size, color);
    }
    
    public StringRenderer() {
		super();
	}
    
    @Override
    public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
        String string = (String) obj;
        
        // Null draws nothing but still uses up one line, so rows keep their spacing.
        if (string == null) {
            return y - this.getHeight();
        }
        // Font and fill color are set before beginText, and the text is placed with its baseline
        // half a line height below y.
        contentStream.setFont(this.getFont(), this.getSize());
        contentStream.setNonStrokingColor(this.getColor());
        contentStream.beginText();
        contentStream.moveTextPositionByAmount(x,y - this.getHeight()/2);
        contentStream.drawString(string);
        contentStream.endText();
        
        // The returned y is one line height lower, ready to be used as the next row's y.
        return y - this.getHeight();
    }
}
