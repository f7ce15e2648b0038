package com.obtaren.msms.consolidated.responses;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ConsolidatedObjectsInfo;
import com.obtaren.msms.consolidated.infras.MoreConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;

import java.util.Collection;

import org.apache.log4j.Logger;

/** 
 * Abstract class for building consolidated responses.
 * The class implements some common methods that are used by the client classes
 * while building consolidated response from input ConsolidatedObjects collection.
 * @see com.obtaren.msms.consolidated.responses.SingleFrameResponseBuilder SingleFrameResponseBuilder.class
 */
public abstract class AConsolidatedResponseBuilder {

	private static Logger log = Logger
			.getLogger(AConsolidatedResponseBuilder.class);
	/**
	 * processedRequest is read here only for its show-more flag.
	 */
	protected ConsolidatedProcessedRequest processedRequest = null;
	protected AConsolidatedResponse response = null;
	protected OrganizedObjects allSystemsOrganizedObjects = null;

	/**
	 * Constructor
	 * @param allSystemsOrganizedObjects
	 * @param processedRequest
	 * @param response
	 */
	public AConsolidatedResponseBuilder(	OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, 
		AConsolidatedResponse response) {
		this.allSystemsOrganizedObjects = allSystemsOrganizedObjects;
		this.processedRequest = processedRequest;
		this.response = response;
	}
	
	/**
	 * Builds consolidated response from input consolidatedCollection.
	 */
	public abstract void buildResponse() ;
	
	/**
	 * 	Adds ConsolidatedObjects to response .
	 * 	The resulted response contains all shared ConsolidatedObjects of the root descriptor's object type
	 *  and, for each of them, the related objects of the types described in the descriptors array.
	 *  Each ObjectDescriptor holds an object type with the weight and level used to place its objects
	 *  in the hierarchical tree.
	 
	 * @param rootObjectDescriptor - arbitrary descriptor with specified object type.
	 * @param descriptors - array of object descriptors with different object types, may be null. 
	 * The method assumes that descriptors[i] are children of descriptors[i-1].
	 */	
	protected void addObjectsToResponse(ObjectDescriptor rootObjectDescriptor, ObjectDescriptor[] descriptors){
		// Root objects come from the shared objects of the root type. If that collection is null,
		// an error is logged and nothing is added. With null or empty descriptors, only the roots
		// are added, and their child counters are left untouched.
		CommonTypes.CONSOLIDATED_OBJECT_TYPE rootObjectType = rootObjectDescriptor.getObjectType();
		Collection<ConsolidatedObject> rootObjectsCollection = allSystemsOrganizedObjects.getSharedObjects(rootObjectType); 
		if (rootObjectsCollection == null){
			log.error("Root object " + rootObjectType + " collection was not initiated.");
			return;
		}
		if (rootObjectsCollection != null){
			for (ConsolidatedObject rootObject : rootObjectsCollection){
				response.addObjectToView(rootObject, rootObjectDescriptor.getWeight(), rootObjectDescriptor.getLevel());
				if (descriptors != null && descriptors.length >0){
					// The relation is looked up as (child type, parent type). The child group is
					// keyed by the root's system id and the root's value of the relation's parent
					// attribute.
					ObjectsRelations.ObjectsRelationInfo objectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(descriptors[0].getObjectType(), rootObjectType);
					AGroupOfObjects groupOfObjects = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(rootObject.getSystemId(), objectsRelation, rootObject.getFieldValue(objectsRelation.getParentAttrName()));
					// A root with no classified group keeps its counters unchanged and gets no
					// descendants.
					if (groupOfObjects != null){
						setObjectCounters(rootObject, groupOfObjects);
						addObjectsToResponse(groupOfObjects, descriptors, rootObject);
					}
				}
			}
		}		
	}

	/**
	 * Appends incomming group of objects to response. <br>
	 * Adds the objects of the group and then, recursively, their groups of descendants
	 * (till the end of hierarchy), setting the parent key and children counters of each object.
	 * @param groupOfObjects
	 * @param descriptors
	 * @param parent
	 */
	protected void addObjectsToResponse(AGroupOfObjects groupOfObjects, ObjectDescriptor[] descriptors, ConsolidatedObject parent) {
		addObjectsToResponse(groupOfObjects, descriptors, parent, true);
	}
	
	protected void addObjectsToResponse(AGroupOfObjects groupOfObjects, ObjectDescriptor[] descriptors, ConsolidatedObject parent, boolean addHasMoreObjectForTopLevel) {
		addObjectsToResponse(groupOfObjects, descriptors, 0, parent, addHasMoreObjectForTopLevel);
	}
	
	/**
	 * Adds every object of the group and stamps PARENT_PRIMARY_KEY with the parent's primary key
	 * so the view can link child to parent. It then recurses into descriptors[currenLevel + 1]
	 * while one exists, so objects of the last descriptor are leaves. currenLevel must be a valid
	 * index into descriptors.
	 */
	private void addObjectsToResponse(AGroupOfObjects groupOfObjects, ObjectDescriptor[] descriptors, int currenLevel,  ConsolidatedObject parent, boolean addHasMoreObjectForTopLevel) {
		CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType = parent.getType();
		String parentPrimaryKey = getObjectPrimaryKey(parent);
		Collection<ConsolidatedObject> objectsCollection = groupOfObjects.getObjects();
		if (objectsCollection != null){
			// The descriptor is read once per group, so all objects of one group share the same
			// weight and level.
			ObjectDescriptor descriptor = descriptors[currenLevel];
			for (ConsolidatedObject consObject : objectsCollection){
				// Set parent id
				consObject.setAdditionalFieldValue("PARENT_PRIMARY_KEY", parentPrimaryKey);
				// Add new object to response
				response.addObjectToView(consObject, descriptor.getWeight(), descriptor.getLevel());
								
				if (currenLevel < descriptors.length -1){
					CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType = descriptors[currenLevel].getObjectType();
					CommonTypes.CONSOLIDATED_OBJECT_TYPE childObjectType = descriptors[currenLevel +1].getObjectType();
					ObjectsRelations.ObjectsRelationInfo objectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(childObjectType, objectType);
					AGroupOfObjects groupOfChildren =  allSystemsOrganizedObjects.getClassifiedGroupOfObjects(consObject.getSystemId(), objectsRelation, consObject.getFieldValue(objectsRelation.getParentAttrName()));
					if (groupOfChildren != null){
						setObjectCounters(consObject, groupOfChildren);
						addObjectsToResponse(groupOfChildren, descriptors, currenLevel + 1, consObject, addHasMoreObjectForTopLevel);
					}
				}
			}
			// The "more" placeholder is added after the group's objects. At level 0 it is skipped
			// when addHasMoreObjectForTopLevel is false. Deeper levels always consider it. The
			// flag is passed down unchanged but only tested at level 0.
			if (addHasMoreObjectForTopLevel || currenLevel != 0){
				handleAddingHasMoreObject(descriptors[currenLevel], parentObjectType, parentPrimaryKey, parent.getSystemId(), groupOfObjects);
			}
		}
	}

	protected void handleAddingHasMoreObject(ObjectDescriptor objectDescriptor, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjerctType, String parentPrimaryKey, String systemId, AGroupOfObjects groupOfObjects) {
		handleAddingHasMoreObject(objectDescriptor.getWeight(), objectDescriptor.getLevel(), parentObjerctType, parentPrimaryKey, systemId, groupOfObjects); 
	}
	
	/**
	 * A placeholder is added only when the request asks for it and some objects failed the filter.
	 * For example, a total of 10 with 7 passing adds one placeholder counting 3, while a
	 * difference of 0 adds nothing. The placeholder carries the parent's type, key and system id.
	 */
	protected void handleAddingHasMoreObject(int weight, int level, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjerctType, String parentPrimaryKey, String systemId, AGroupOfObjects groupOfObjects) {
		if (processedRequest.getShowMoreObject()){
			int moreToShow = groupOfObjects.getTotalNumberOfObjects() - groupOfObjects.getNumberOfObjectsPassedFilter();
			if (moreToShow > 0){
				MoreConsolidatedObject moreObject = new MoreConsolidatedObject(parentObjerctType, parentPrimaryKey, systemId, moreToShow);
				response.addObjectToView(moreObject, weight, level);
			}
		}		
	}
	
	/**
	 * Returns a copy without the first element, so a one-element input yields an empty array.
	 * Callers must pass at least one element, because an empty array gives a negative array size
	 * and throws.
	 */
	protected ObjectDescriptor[] getObjectDescriptorsExcludingRoot(ObjectDescriptor[] descriptors) {
		ObjectDescriptor[] nonRootDescriptors = new ObjectDescriptor[descriptors.length -1];
		for (int i = 1;i< descriptors.length;i++){
			nonRootDescriptors[i-1] = descriptors[i];
		}
		return nonRootDescriptors;
	}
	
	/**
	 * Stores both the passed-filter count and the total count of the child group on the parent
	 * object.
	 */
	protected void setObjectCounters(ConsolidatedObject object,	AGroupOfObjects groupOfChildObjects) {
		object.setNumberChildsPassedFilter(groupOfChildObjects.  getNumberOfObjectsPassedFilter());
		object.setTotalNumberChilds(groupOfChildObjects.getTotalNumberOfObjects());
	}
	/**
	 * The primary key field name is resolved per object type, and the key is that field's value on
	 * the object.
	 */
	private String getObjectPrimaryKey(ConsolidatedObject consolidatedObject) {
		String primaryKeyField = ConsolidatedObjectsInfo.instance().getPrimaryKeyField(consolidatedObject.getType());
		return consolidatedObject.getFieldValue(primaryKeyField);
	}
	
}
