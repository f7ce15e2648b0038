/*
 * Callback that receives a consolidated object and returns nothing.
 */
package com.obtaren.msms.consolidated.infras;

public interface IObjectModifier {
	public void modifyObject(ConsolidatedObject obj);
}
