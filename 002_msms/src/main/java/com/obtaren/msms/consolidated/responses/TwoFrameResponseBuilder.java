package com.obtaren.msms.consolidated.responses;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * The class is used for building two frame response consolidated request.
 * All objects of the orphan holder type are included in the response.
 * For each orphan holder object, a group of descendants (ConsolidatedObject)
 * is also included in the response.
 * Then, all objects from root level of a hierarchical relation (the relation's parent level) are added.
 * For each of these objects, a group of descendants is added to the response.
 */
public class TwoFrameResponseBuilder extends AConsolidatedResponseBuilder {

	/**
	 * Constructor 
	 * @param allSystemsOrganizedObjects
	 * @param processedRequest
	 * @param descriptors
	 * @param response
	 */
	public TwoFrameResponseBuilder (OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, ObjectDescriptor[] descriptors, AConsolidatedResponse response) {
		super(allSystemsOrganizedObjects, processedRequest, response);
		this.descriptors = descriptors;
	}

	private static Logger log = Logger.getLogger(TwoFrameResponseBuilder.class);

	private ObjectDescriptor[] descriptors = null;

	/**
	 * Builds consolidated response with two frames: orphan holder objects with their descendents,
	 * followed by root objects with their descendents.
	 * The method uses getClassifiedGroupOfObjects method from OrganizedObjects instance in order to get groups of descendants.
	 */
	public void buildResponse() {
		// A root plus at least one child descriptor is required, and the root descriptor must name
		// an orphan holder type.
		if ((descriptors == null) || (descriptors.length < 2)){
			log.error("Cannot build multi-framed result. The argument should include at least two object desriptors.");
			return;	
		}
		
		ObjectDescriptor rootObjectDescriptor  = descriptors[0];
		CommonTypes.CONSOLIDATED_OBJECT_TYPE rootObjectType = rootObjectDescriptor.getObjectType();
		CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderObjectType = rootObjectDescriptor.getOrphanHolderType();
		
		if (orphanHolderObjectType == null){
			log.error("Cannot build multi-framed result. No orphan holder type specified for root type " + rootObjectType + ".");
			return;	
		}
			
		CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType = descriptors[1].getObjectType();
		
		ObjectDescriptor[] descriptorsExcludinRoot = getObjectDescriptorsExcludingRoot(descriptors);
		// The same relation, with descriptors[1]'s type under the root type, is used for both
		// frames. Orphan holders find their children by the relation's orphan value instead of a
		// field value.
		ObjectsRelations.ObjectsRelationInfo objectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType,rootObjectType);
		if ( objectsRelation == null){
			log.error("No relation defined between objects " + objectType + " and " + rootObjectDescriptor + ".");
			return;	
		}
		// Request for objects from all systems
		// Add orphan holders
		Collection<ConsolidatedObject> orphanHolders = allSystemsOrganizedObjects.getSharedObjects(orphanHolderObjectType); 
		if (orphanHolders == null){
			log.error("Orphan holder " + orphanHolderObjectType + " collection was not initiated.");
			return;
		}
		for (ConsolidatedObject srvObj : orphanHolders){
			response.addObjectToView(srvObj, rootObjectDescriptor.getWeight(), rootObjectDescriptor.getLevel());
			// The group is keyed by the holder's system id and the orphan value, which selects
			// children with no parent in that system.
			AGroupOfObjects groupOfObjects = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(srvObj.getSystemId(),	objectsRelation,	objectsRelation.getOrphanValue());
			if (groupOfObjects != null){
				// These are the same counters setObjectCounters sets.
				srvObj.setNumberChildsPassedFilter(groupOfObjects.getNumberOfObjectsPassedFilter());
				srvObj.setTotalNumberChilds(groupOfObjects.getTotalNumberOfObjects());
				// The three-argument overload also adds a "more" placeholder for this top-level
				// group.
				addObjectsToResponse(groupOfObjects, descriptorsExcludinRoot, srvObj);	
			}
		}
		
		// Add roots
		Collection<ConsolidatedObject> rootObjects = allSystemsOrganizedObjects.getSharedObjects(rootObjectType); 
		// By this point the orphan frame is already in the response, so returning here leaves only
		// that frame.
		if (rootObjects == null){
			log.error("Root object " + rootObjectType + " collection was not initiated.");
			return;
		}
		for (ConsolidatedObject rootObject : rootObjects){
			response.addObjectToView(rootObject, rootObjectDescriptor.getWeight(), rootObjectDescriptor.getLevel());
			AGroupOfObjects groupOfObjects = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(rootObject.getSystemId(),	objectsRelation,	rootObject.getFieldValue(objectsRelation.getParentAttrName()));
			if (groupOfObjects != null){
				rootObject.setNumberChildsPassedFilter(groupOfObjects.getNumberOfObjectsPassedFilter());
				rootObject.setTotalNumberChilds(groupOfObjects.getTotalNumberOfObjects());
				addObjectsToResponse(groupOfObjects, descriptorsExcludinRoot, rootObject);	
			}
		}
	} 
	
}
