/*
 * Table model for a capacity-change table built from one ReportCapacityChangesData. Column 0 shows
 * the summary: the name in row 0, the total capacity in row 1 and blanks below. Columns 1–3 show
 * name, capacity and type taken from the system data entry with the same row index. getRowCount
 * adds a row when there is just one entry so that both summary cells have a row.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

import com.obtaren.msms.trendanalysis.licensing.report.model.ReportCapacityChangesData;
import com.obtaren.msms.trendanalysis.licensing.report.model.ReportChangesData;
import com.obtaren.msms.trendanalysis.licensing.report.pdf.PDFTableModel;

public class PDFCapacityTableModel extends PDFTableModel {

	private static final long serialVersionUID = 4577762234451036345L;
	
	private ReportCapacityChangesData data;
	
	public PDFCapacityTableModel(ReportCapacityChangesData data) {
		this.data = data;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ReportCapacityChangesData obj = this.data;
		Object value = null;
		switch (columnIndex) {
		case 0:
			if (rowIndex == 0) {
				value = obj.getName();
			} else if (rowIndex == 1) {
				value = obj.getTotalCapacity();
			} else {
				// Rows from index 2 on show an empty string rather than null in the summary
				// column.
				value = "";
			}
			break;

		case 1:
			value = getName(rowIndex, obj);
			break;
		case 2:
			value = getCapacity(rowIndex, obj);
			break;

		case 3:
			value = getType(rowIndex, obj);
			break;

		default:
			break;
		}
		return value;
	}
	
	private Object getType(int rowIndex, ReportCapacityChangesData obj) {
		ReportChangesData rowData = getRow(rowIndex, obj);		
		return rowData == null ? null : rowData.getType() ;
	}
	
	private Object getCapacity(int rowIndex, ReportCapacityChangesData obj) {
		ReportChangesData rowData = getRow(rowIndex, obj);		
		return rowData == null ? null : rowData.getCapacity();
	}

	private Object getName(int rowIndex, ReportCapacityChangesData obj) {
		ReportChangesData rowData = getRow(rowIndex, obj);		
		return rowData == null ? null : rowData.getName();
	}
	
	/**
	 * An index past the end of the system data array returns null instead of throwing, so cells in
	 * the extra summary row stay empty.
	 */
	private ReportChangesData getRow(int rowIndex, ReportCapacityChangesData obj) {
		try {
			ReportChangesData rowData = obj.getSystemData()[rowIndex];
			return rowData;
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
	
	@Override
	public int getRowCount() {
		//one row for series of data one row for summary
		int count = data == null ? 0 : data.getSystemData().length; // SINGLE ROW
		// One entry gives two rows, one for the entry and one for the total capacity; zero entries
		// give 0 rows and three give 3.
		if(count == 1)count++;
		return count;
		
	}
}
