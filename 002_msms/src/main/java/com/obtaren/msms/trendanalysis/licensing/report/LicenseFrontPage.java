/*
 * Licensing front page that replaces the parent's icon step: it draws the license icon image
 * centered at mid-page and places the calendar just to the right of it.
 */
package com.obtaren.msms.trendanalysis.licensing.report;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.FrontPagePDF;

import java.io.IOException;
import java.util.Date;

final class LicenseFrontPage extends FrontPagePDF {

    LicenseFrontPage(XIVPDDocument xivDocument)
    {
        super(xivDocument);
    }

    @Override
    protected void handleIconsImage(XIVPDPageContentStream content, Date currentDate)
            throws IOException {
    	float pageHeight = content.getUpperRightY();
    	// The image's lower edge sits at half the page height.
    	float imageLowerLeftY =  pageHeight * 0.5f;
        String imageName = "frontPageIcons-license.png";
        // The value returned by drawCenteredImage, plus 1.5, becomes the left x of the calendar.
        float iconImageLeftX = drawCenteredImage(content, imageName, imageLowerLeftY, 0.25f) + 1.5f;
        drawCalendar(content, currentDate, iconImageLeftX);
    }

}
