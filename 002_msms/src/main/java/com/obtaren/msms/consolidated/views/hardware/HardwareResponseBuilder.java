/*
 * Builds the hardware view by adding every shared hardware module, then, for each of disks, ports
 * and SSDs, looking up the classified group of that child type that belongs to the module. A
 * non-empty group raises the module's child counts by one. When the module is expanded, a
 * per-module dummy set object is created, checked against the request's filter for the set type,
 * and added under the module. When the set is expanded too, each child is tagged with the module
 * id and added under the set, and then handleAddingHasMoreObject is called.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DummyConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

public class HardwareResponseBuilder extends AConsolidatedResponseBuilder {

	public HardwareResponseBuilder(OrganizedObjects i_allSystemsOrganizedObjects, ConsolidatedProcessedRequest i_processedRequest,
			AConsolidatedResponse i_response) {
		super(i_allSystemsOrganizedObjects, i_processedRequest, i_response);
	}

	@Override
	public void buildResponse() {

		// Only modules are taken from the shared objects; their disks, ports and SSDs are reached
		// through each module's classified groups below.
		Collection<ConsolidatedObject> modules = allSystemsOrganizedObjects.getSharedObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE);

		for (ConsolidatedObject module : modules)
		{
			response.addObjectToView(module, 2, 0);

			// Each call adds at most one to the module's counts, so a module with disks, ports and
			// SSDs reports three children: one set per type, not one per child object.
			addModuleChildrenToResponse(module, CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET, "MODULE_DISKS_SET");
			addModuleChildrenToResponse(module, CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET, "MODULE_PORTS_SET");
			addModuleChildrenToResponse(module, CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET, "MODULE_SSDS_SET");
		}
	}

	private void addModuleChildrenToResponse(ConsolidatedObject module, CONSOLIDATED_OBJECT_TYPE objectType,
			CONSOLIDATED_OBJECT_TYPE dummyObjectsSetType, String dummyObjectsSetName) {
		String systemId = module.getSystemId();

		// The relation from the child type to HARDWARE_MODULE names the module attribute whose
		// value selects this module's group among the system's classified groups.
		ObjectsRelationInfo objectTypeToPerfClassObjectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE);
		AGroupOfObjects groupOfObjects = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(systemId, objectTypeToPerfClassObjectsRelation,
				module.getFieldValue(objectTypeToPerfClassObjectsRelation.getParentAttrName()));

		// No group means no children of this type, and the module's counts are left unchanged.
		if (groupOfObjects == null)
		{
			return;
		}

		if (groupOfObjects.getTotalNumberOfObjects() > 0)
		{
			module.increaseNumberChildsPassedFilter(1);
			module.increaseTotalNumberChilds(1);

			// The counts are raised before this check, so a collapsed module still reports the set
			// as a child even though nothing under it is added.
			if (!processedRequest.isExpanded(module))
			{
				return;
			}
			// Each module gets its own dummy set object grouping its children of the given type

			String modulePrimaryKey = module.getFieldValue("id");

			ConsolidatedObject dummyObjectsSet = new DummyConsolidatedObject(modulePrimaryKey, systemId,
					dummyObjectsSetType, dummyObjectsSetName);

			IObjectFilter objectsSetFilter = processedRequest.getObjectFilter(dummyObjectsSetType);
			// A missing filter for the set type counts as a pass.
			boolean objectsSetPassedFilter = (objectsSetFilter == null) || objectsSetFilter.isPassedFilter(dummyObjectsSet);
			boolean ignoreObjectsSetChildren = this.processedRequest.getIgnoreChildren(dummyObjectsSetType);

			// The condition of objectsSetPassedFilter is necessary only when it's sub-level of ignored children (because the set is one of the ignored children). 
			//Therefore only when this set passed it insert in the response. Otherwise, if it's different scenario, we handle it as regular object.
			if (objectsSetPassedFilter || (ignoreObjectsSetChildren == false))
			{
				// The set shows the group's passed-filter and total counts, not the number of
				// children actually added below.
				dummyObjectsSet.setNumberChildsPassedFilter(groupOfObjects.getNumberOfObjectsPassedFilter());
				dummyObjectsSet.setTotalNumberChilds(groupOfObjects.getTotalNumberOfObjects());
				
				response.addObjectToView(dummyObjectsSet, 1, 1);

				Collection<ConsolidatedObject> objects = groupOfObjects.getObjects();
				
				// Children are added only when the set itself is expanded, and a null object list
				// skips both the children and the has-more call.
				if (objects != null && processedRequest.isExpanded(dummyObjectsSet))
				{
					for (ConsolidatedObject object : objects)
					{
						object.setAdditionalFieldValue("PARENT_PRIMARY_KEY", modulePrimaryKey);
						response.addObjectToView(object, 1, 2);

					}
					handleAddingHasMoreObject(1, 2, dummyObjectsSetType, modulePrimaryKey, systemId, groupOfObjects);

				}
								
				// All three combined statuses are copied onto every set type, including the ports
				// set, and any status the module lacks is left unset on the set.
				String disksSetStatus = module.getFieldValue("msms_module_disks_set_combined_status");
				if (disksSetStatus != null)
				{
					dummyObjectsSet.setAdditionalFieldValue("msms_module_disks_set_combined_status", disksSetStatus);
				}
				String ssdsSetStatus = module.getFieldValue("msms_module_ssd_set_combined_status");
				if (ssdsSetStatus != null)
				{
					dummyObjectsSet.setAdditionalFieldValue("msms_module_ssd_set_combined_status", ssdsSetStatus);
				}
				String servicesSetStatus = module.getFieldValue("msms_module_services_set_combined_status");
				if (servicesSetStatus != null)
				{
					dummyObjectsSet.setAdditionalFieldValue("msms_module_services_set_combined_status", servicesSetStatus);
				}
			}
		}
	}
}
