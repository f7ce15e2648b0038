/*
 * Draws a date like DateRenderer, but switches to the expired color and the regular font when the
 * date is before the current time.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 *  Draws a Date using the report date format. Colours expired dates
 *  with the expired color.
 */
public class DateColorRenderer extends DateRenderer {
    private Color expiredColor;
    
    public DateColorRenderer(PDType1Font font, float size, Color color, Color expiredColor) {
        super(font, size, color);
        this.expiredColor = expiredColor;

    }

    @Override
    public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {

        Date d = (Date) obj;
        
        // Null skips the expiry test and is drawn by DateRenderer as "Never".
        if (obj == null) {
            return super.render(contentStream, obj, x, y);
        }

        // The date is compared with the time of this call, so a date equal to now does not count
        // as expired.
        boolean expired = d.before(new Date());
        if (expired) {
            // These fields are reassigned on the instance and not restored, so later dates drawn
            // by the same renderer keep the expired color and font.
            this.color = this.expiredColor;
            this.font = LicensePage.REGULAR_FONT;
        }

        return super.render(contentStream, obj, x, y);
    }
}
