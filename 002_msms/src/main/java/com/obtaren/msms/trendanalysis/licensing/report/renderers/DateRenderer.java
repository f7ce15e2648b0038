/*
 * Formats a date with the shared report date format and draws it as a single line through
 * StringRenderer.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class DateRenderer extends StringRenderer {
    public DateRenderer(PDType1Font font, float size, Color color) {
        super(font, size, color);
    }
    
    public DateRenderer() {
    	super();
    }

    @Override
    public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {
        // A missing date is shown as the literal "Never" and is not formatted.
        if (obj == null) {
            return super.render(contentStream, "Never", x, y);
        }
        
        // Any argument that is not a Date fails here with a ClassCastException.
        Date d = (Date) obj;
        String formated = LicensePage.reportDateFormat.format(d);
        return super.render(contentStream, formated, x, y);
    }
}
