package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;

import java.util.LinkedList;
import java.util.List;

/**
 * This class can hold number of IObjectModifiers. The modify method will call each of them
 */
public class MultiObjectModifier implements IObjectModifier {

	private List<IObjectModifier> modifiers = new LinkedList<IObjectModifier>();
	
	@Override
	public void modifyObject(ConsolidatedObject object) {
		
		// Modifiers run in the order they were added, and each one sees the changes made by
		// earlier ones. With none added, the object is left unchanged.
		for (IObjectModifier modifier : modifiers) {
			modifier.modifyObject(object);
		}
	}

	public void addModifier(IObjectModifier modifier) {
		modifiers.add(modifier);
	}
}
