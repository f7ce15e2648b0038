/*
 * Builds the QoS performance class view as a three-level tree. Each shared perf class sits at
 * level 0, then a dummy set object for each of hosts, pools and domains at level 1, then the
 * related objects at level 2. Children are found through the relation between the child type and
 * PERF_CLASS, keyed by the perf class field that the relation names. The request's expansion state
 * decides how deep the tree goes, and the filter on each dummy set type decides whether that set
 * is shown. Objects are appended to the response depth first.
 */
package com.obtaren.msms.consolidated.views.qos_performance_class;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DummyConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

public class QoSPerformanceClassResponseBuilder extends AConsolidatedResponseBuilder {
	
    /**
     * Levels give tree depth: perf class 0, dummy set 1, and hosts, pools and domains 2.
     */
    private static final int PERF_CLASS_WEIGHT = 2;
    private static final int PERF_CLASS_LEVEL = 0;
    private static final int HOST_POOL_DOMAIN_WEIGHT = 1;
    private static final int HOST_POOL_DOMAIN_LEVEL = 2;
    private static final int DUMMY_OBJECTS_SET_WEIGHT = 1;
    private static final int DUMMY_OBJECTS_SET_LEVEL = 1;
    private static final int HAS_MORE_HOSTS_POOLS_DOMAINS_WEIGHT = 1;
    private static final int HAS_MORE_HOSTS_POOLS_DOMAINS_LEVEL = 2;
 
    public QoSPerformanceClassResponseBuilder(OrganizedObjects allSystemsOrganizedObjects,
								    ConsolidatedProcessedRequest processedRequest,
								    AConsolidatedResponse response) {
        super(allSystemsOrganizedObjects, processedRequest, response);
    }
    
    @Override
    public void buildResponse() {
    	// Perf classes from all systems come back together, and each carries its own system id,
    	// which scopes its child lookup.
    	Collection<ConsolidatedObject> perfClasses = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS);
    
        for (ConsolidatedObject perfClass : perfClasses) { // loop over all perf class
	    	response.addObjectToView(perfClass, PERF_CLASS_WEIGHT, PERF_CLASS_LEVEL);
	    	
	    	// The three calls run in this fixed order, so under each perf class the hosts set
	    	// precedes the pools set, then the domains set.
	    	addPerfClassChildrenToResponse(perfClass,
	    								   CONSOLIDATED_OBJECT_TYPE.HOST,
	    								   CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET,
	    								   "PERF_CLASS_HOSTS_SET");
	    	addPerfClassChildrenToResponse(perfClass,
	    								   CONSOLIDATED_OBJECT_TYPE.POOL,
	    								   CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET,
	    								   "PERF_CLASS_POOLS_SET");
	    	addPerfClassChildrenToResponse(perfClass,
	    								   CONSOLIDATED_OBJECT_TYPE.DOMAIN,
	    								   CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET,
	    								   "PERF_CLASS_DOMAINS_SET");
        }
    }

    private void addPerfClassChildrenToResponse(ConsolidatedObject perfClass,
    											CONSOLIDATED_OBJECT_TYPE objectType,
    											CONSOLIDATED_OBJECT_TYPE dummyObjectsSetType,
    											String dummyObjectsSetName) {
    	String systemId = perfClass.getSystemId();
    	// The relation names the perf class attribute whose value keys the classified group of
    	// children.
    	ObjectsRelations.ObjectsRelationInfo objectTypeToPerfClassObjectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, CONSOLIDATED_OBJECT_TYPE.PERF_CLASS);

		// based on the perf class and objectType, get the list of objects. The objectType can be pool, or host, or domain etc.
    	AGroupOfObjects groupOfObjects =
    			allSystemsOrganizedObjects.getClassifiedGroupOfObjects(systemId,
    										  objectTypeToPerfClassObjectsRelation,
    										  perfClass.getFieldValue(objectTypeToPerfClassObjectsRelation.getParentAttrName()));
    	// Null means no group exists for this system, relation and key, so the perf class's child
    	// counts stay unchanged.
    	if (groupOfObjects == null) {
    		// do not put anything for the perf class of the system
    		return;
    	}
    	
    	// A non-empty group adds one to both child counts of the perf class, even if the set later
    	// fails its filter or the perf class is collapsed; a perf class with hosts and pools but
    	// no domains gains 2 in each count.
    	if (groupOfObjects.getTotalNumberOfObjects() > 0) {
    		// do not return anything if there are no objects related to the perf class and object type (i.e. Hosts).
    		// count the dummy objects set as a child of the perf class
    		perfClass.increaseNumberChildsPassedFilter(DUMMY_OBJECTS_SET_WEIGHT);
    		perfClass.increaseTotalNumberChilds(DUMMY_OBJECTS_SET_WEIGHT);
    		
    		// A collapsed perf class stops here after the counts above, so its children are
    		// counted without being listed.
    		if (!processedRequest.isExpanded(perfClass)) {
    	    	return;
    	    }

    		String perfClassPrimaryKey = perfClass.getObjectId();
    		// create the Host/Pool/Domain dummy objects set
    		ConsolidatedObject dummyObjectsSet =
    				new DummyConsolidatedObject(perfClassPrimaryKey,
					    		   systemId,
					    		   dummyObjectsSetType,
					    		   dummyObjectsSetName);
    		
    		IObjectFilter objectsSetFilter = processedRequest.getObjectFilter(dummyObjectsSetType);
    		
    		// With no filter on the set type, the set passes.
    		boolean objectsSetPassedFilter = (objectsSetFilter == null ) || objectsSetFilter.isPassedFilter(dummyObjectsSet);
    		boolean ignoreObjectsSetChildren = processedRequest.getIgnoreChildren(dummyObjectsSetType);
    		// The set is dropped only when it fails its filter and its children are ignored; a set
    		// failing the filter with ignoreChildren false is still shown.
    		if (objectsSetPassedFilter || (!ignoreObjectsSetChildren)) { // pass filter
	    		// The group supplies the counts, for example 3 passed out of 5 total, and these
	    		// become the set's own child counts.
	    		dummyObjectsSet.setNumberChildsPassedFilter(groupOfObjects.getNumberOfObjectsPassedFilter());
	    		dummyObjectsSet.setTotalNumberChilds(groupOfObjects.getTotalNumberOfObjects());
	    		
	    		response.addObjectToView(dummyObjectsSet, DUMMY_OBJECTS_SET_WEIGHT, DUMMY_OBJECTS_SET_LEVEL);
	    		
		    	// Get all objects that pass filter relevant to the perf class.
		    	Collection<ConsolidatedObject> objects = groupOfObjects.getObjects();
		    	// Children are listed only when the set itself is expanded; a null collection
		    	// lists none and also skips the has-more handling.
		    	if ((objects != null) &&
		    		(processedRequest.isExpanded(dummyObjectsSet))) {
			    	for (ConsolidatedObject object : objects) { 
			    		// record the parent perf class on the object, since the object may be shared among perf classes
			    		object.setAdditionalFieldValue("PARENT_PRIMARY_KEY", perfClassPrimaryKey);
			    		response.addObjectToView(object, HOST_POOL_DOMAIN_WEIGHT, HOST_POOL_DOMAIN_LEVEL);
			    	}
			    	
			    	// The helper receives the group and perf class key and uses the same weight
			    	// and level as the listed objects, after them in the response.
			    	handleAddingHasMoreObject(HOST_POOL_DOMAIN_WEIGHT,
			    			HOST_POOL_DOMAIN_LEVEL,
			    			dummyObjectsSetType,
			    			perfClassPrimaryKey,
			    			systemId,
			    			groupOfObjects);
		    	}
    		}
    	}
    }
}
