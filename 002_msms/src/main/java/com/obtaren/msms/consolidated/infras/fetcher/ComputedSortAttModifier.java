/*
 * Sets one additional field to a value computed, for each consolidated object, by a supplied
 * IComputedSortAtt.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;

public class ComputedSortAttModifier  implements IObjectModifier {

	private IComputedSortAtt computedValue;

	private String computedFieldName;

	public ComputedSortAttModifier(IComputedSortAtt computedValue, String computedFieldName) {

		this.computedFieldName = computedFieldName;
		this.computedValue = computedValue;
	}
	@Override
	public void modifyObject(ConsolidatedObject object ) {
		String value = computedValue.computeValue(object);
		// A null result leaves the field unset, so any value already there stays.
		if (value != null){
			object.setAdditionalFieldValue(computedFieldName, value);
		}
	}

	/**
	 * Callback that computes the value from the whole consolidated object.
	 */
	public interface IComputedSortAtt {
		String computeValue(ConsolidatedObject object);
	}
}
