package com.obtaren.msms.consolidated.responses;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;

/**
 * The class is used for building response with single type of objects.
 * The returned result contains all ConsolidatedObject from specified type.
 */
public class SingleObjectTypeResponseBuilder extends AConsolidatedResponseBuilder {

	/**
	 * Constructor 
	 * @param allSystemsOrganizedObjects
	 * @param processedRequest
	 * @param descriptor 
	 * @param response
	 */
	public SingleObjectTypeResponseBuilder (OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, ObjectDescriptor descriptor, AConsolidatedResponse response) {
		super(allSystemsOrganizedObjects, processedRequest, response);
		this.descriptor = descriptor;
	}

	private ObjectDescriptor descriptor = null;

	/**
	 * Builds consolidated response with single type of objects. It uses addObjectsToResponse from AConsolidatedResponseBuilder
	 * without child descriptors, so only the objects of the descriptor's type are added.
	 */
	public void buildResponse() {
		// Passing null descriptors skips the child lookup. Only the shared objects of the
		// descriptor's type are added, with no counters and no "more" placeholders.
		addObjectsToResponse(descriptor, null);		
	} 
	
	}
