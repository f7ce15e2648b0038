/*
 * Maps a CapacityChangeReason value to a localized label and draws it through StringRenderer,
 * which also moves down one line.
 */
package com.obtaren.msms.trendanalysis.licensing.report.renderers;

import com.obtaren.core.common.Constants;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDPageContentStream;
import com.obtaren.msms.trendanalysis.licensing.report.LicenseMessagesResource;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Draws a Capacity Change Reason using the CapacityChangeReason enumeration.
 */
public class CapacityChangeReasonRenderer extends StringRenderer {
	/**
	 * The four labels are looked up once, when the class is initialized, from message keys
	 * CapacityChangeReasonRenderer.0 to .3.
	 */
	private static final String SYSTEM_REMOVED = LicenseMessagesResource.getString("CapacityChangeReasonRenderer.0"); //$NON-NLS-1$
	private static final String MODULE_S_REMOVED = LicenseMessagesResource.getString("CapacityChangeReasonRenderer.1"); //$NON-NLS-1$
	private static final String SYSTEM_ADDED = LicenseMessagesResource.getString("CapacityChangeReasonRenderer.2"); //$NON-NLS-1$
	private static final String MODULE_S_ADDED = LicenseMessagesResource.getString("CapacityChangeReasonRenderer.3"); //$NON-NLS-1$

	public CapacityChangeReasonRenderer(PDType1Font font1, float fontSize1, Color c1) {
		super(font1, fontSize1, c1);
	}

	@Override
	public float render(XIVPDPageContentStream contentStream, Object obj, float x, float y) throws IOException {

		// The cast comes before the null check, but casting null succeeds in Java, so a null
		// argument still reaches the branch below.
		Constants.CapacityChangeReason data = (Constants.CapacityChangeReason) obj;

		// A null reason draws nothing, and StringRenderer still returns y minus one line height.
		if (obj == null) {
			return super.render(contentStream, obj, x, y);
		}

		// Key .4 supplies the text for any enum value the switch does not match.
		String text = LicenseMessagesResource.getString("CapacityChangeReasonRenderer.4"); //$NON-NLS-1$

		switch (data) {
		case MODULES_ADD:
			text = MODULE_S_ADDED;
			break;
		case SYSTEM_ADD:
			text = SYSTEM_ADDED;
			break;
		case MODULES_REMOVE:
			text = MODULE_S_REMOVED;
			break;
		case SYSTEM_REMOVE:
			text = SYSTEM_REMOVED;
			break;
		default:
			break;
		}

		return super.render(contentStream, text, x, y);
	}
}
