/*
 * Table model exposing a list of ReportLicense objects, one row each, in five columns: type,
 * description, start date, expiration date and capacity. A null list yields no rows.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.licensing.report.model.LICENSE_TYPE;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportLicense;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;

import java.util.List;

public class PDFLicenseTableModel extends PDFTableModel {

	private static final long serialVersionUID = 7886112892546919148L;
	private List<ReportLicense> model;

	public PDFLicenseTableModel(List<ReportLicense> model) {
		this.model = model;
	}

	@Override
	public Object getValueAt(int row, int columnIndex) {
		// List.get throws IndexOutOfBoundsException for a row outside the list.
		ReportLicense obj = model.get(row);
		Object value = null;
		switch (columnIndex) {
		case 0:
			value = obj.getType();
			break;
		case 1:
			value = obj.getDescription();
			break;
		case 2:
			value = obj.getStartDate();
			break;
		case 3:
			LICENSE_TYPE licenseType = obj.getType();
			// Perpetual licenses show no expiration date, so their cell value is null.
			if (licenseType == LICENSE_TYPE.PERPETUAL) {
				value = null;
			} else {
				value = obj.getExpirationDate();
			}
			break;
		case 4:
			value = obj.getCapacity();
			break;

		default:
			break;
		}
		return value;
	}

	@Override
	public int getRowCount() {
		return (model == null) ? 0 : model.size();
	}
}
