/*
 * Holds one row's bind values: a map from column names to values for the written columns and a map
 * for the condition columns; either may be null.
 */
package com.obtaren.msms.persistent_database.transactions;

import java.util.Map;

public class BindVariablesAssignment {

	//<Columns names, Objects>
	private Map<String,Object> valuesVariables = null;
	//<Columns names, Objects>
	private Map<String,Object> conditionVariables = null;

	public BindVariablesAssignment(Map<String,Object> valuesVariables, Map<String,Object> conditionVariables) {
		this.valuesVariables = valuesVariables;
		this.conditionVariables = conditionVariables;
	}

	public Map<String,Object> getValuesVariables() {
		return valuesVariables;
	}

	public Map<String,Object> getConditionVariables() {
		return conditionVariables;
	}
	
}
