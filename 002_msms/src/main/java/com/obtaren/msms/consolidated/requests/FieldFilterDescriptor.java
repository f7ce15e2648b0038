/*
 * Adds no fields and overrides nothing: getObjectFilter, equality and serialization all come from
 * ParentBasedFilterDescriptor, with the parent type fixed to null by the constructor. Field name,
 * filter string and predicate type pass through unchanged.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;

/**
 * Describes a filter on a field of the object itself: the field value must match the filter
 * string under the given predicate. It is the parent-based filter without a parent type, whose
 * getObjectFilter builds the ObjectFilterByField with the predicate from PredicatesFactory.
 */
public class FieldFilterDescriptor extends ParentBasedFilterDescriptor implements IFilterDescriptor {

	private static final long serialVersionUID = -2496271532281761350L;

	public FieldFilterDescriptor(String fieldName, String filterByString, CommonTypes.PREDICATE_TYPE predicateType) {
		super(null, fieldName, filterByString, predicateType);
	}
}
