package com.obtaren.msms.consolidated.responses;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;

import org.apache.log4j.Logger;

/**
 * The class is used for building a single frame response.
 * The returned result contains all ConsolidatedObject of the root descriptor's type
 * and their descendants of the types given by the other descriptors.
 */
public class SingleFrameResponseBuilder extends AConsolidatedResponseBuilder {

	/**
	 * Constructor 
	 * @param allSystemsOrganizedObjects
	 * @param processedRequest
	 * @param descriptors
	 * @param response
	 */
	public SingleFrameResponseBuilder (OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, ObjectDescriptor[] descriptors, AConsolidatedResponse response) {
		super(allSystemsOrganizedObjects, processedRequest, response);
		this.descriptors = descriptors;
	}

	private static Logger log = Logger
			.getLogger(SingleFrameResponseBuilder.class);

	private ObjectDescriptor[] descriptors = null;

	/**
	 * Builds consolidated response with a single frame of objects. It uses addObjectsToResponse from AConsolidatedResponseBuilder
	 * in order to add all descendents for each object in response (including real objects - leafs).
	 * The method assumes that {@link OrganizedObjects   OrganizedObjects} received on CTOR contain all objects.
	 */
	public void buildResponse() {
		// At least one descriptor is required. The first is the root, and each following
		// descriptor must be a child type of the one before it.
		if (descriptors == null || descriptors.length == 0){
			log.error("Failed to add objects to result. Descriptors list should include at least on element.");
			return;
		}
		ObjectDescriptor rootDescriptor = descriptors[0];
		// With a single descriptor the remainder is empty, so only root objects are added.
		ObjectDescriptor[] nonRootDescriptors = getObjectDescriptorsExcludingRoot(descriptors);	
		addObjectsToResponse( rootDescriptor, nonRootDescriptors);
		
	} 

	}
