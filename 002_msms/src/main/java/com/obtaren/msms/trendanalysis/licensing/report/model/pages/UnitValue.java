/*
 * Immutable pair of a scaled number and its unit name, for example 3 and "TiB", as produced by
 * UnitManager.getUnitValue.
 */
package com.obtaren.msms.trendanalysis.licensing.report.model.pages;

public class UnitValue {

	private float value;
	private String unitName;

	public float getValue() {
		return value;
	}

	public String getUnitName() {
		return unitName;
	}

	public UnitValue(float value, String unitName) {
		this.value = value;
		this.unitName = unitName;
	}
	

}
