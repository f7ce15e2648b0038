/*
 * Collects single-object-type requests, each selecting one consolidated object type whose named
 * property equals a given value, compared as strings. The constructor seeds the list with one such
 * request, the addDescriptor overloads append more, either built the same way or passed in
 * ready-made, and getValidators hands the list to a resource list as its validators.
 */
package com.obtaren.msms.rest.base.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;

import java.util.ArrayList;
import java.util.List;

public class ResourceExistenceValidators {

	/**
	 * Holds requests in the order they were added; the constructor always adds one, so the list is
	 * never empty.
	 */
	private ArrayList<SingleObjectTypeRequest> validators;

	public ResourceExistenceValidators(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, String propertyName, String propertyValue) {
		validators = new ArrayList<SingleObjectTypeRequest>(3);
		SingleObjectTypeRequest request = new SingleObjectTypeRequest(type, 0, Integer.MAX_VALUE);
		FieldFilterDescriptor fd = new FieldFilterDescriptor(propertyName, propertyValue, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
		request.addFilterAfterModify(fd);
		validators.add(request);
	}

	public void addDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, String propertyName, String propertyValue) {
		SingleObjectTypeRequest request = new SingleObjectTypeRequest(type, 0, Integer.MAX_VALUE);
		FieldFilterDescriptor fd = new FieldFilterDescriptor(propertyName, propertyValue, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING);
		request.addFilterAfterModify(fd);
		validators.add(request);
	}

	/**
	 * The request is stored as given, with no null check and no extra filter added.
	 */
	public void addDescriptor(SingleObjectTypeRequest request) {
		validators.add(request);
	}

	/**
	 * Returns the live list, so changes made through it change this object's validators.
	 */
	public List<SingleObjectTypeRequest> getValidators() {
		return validators;
	}

}
