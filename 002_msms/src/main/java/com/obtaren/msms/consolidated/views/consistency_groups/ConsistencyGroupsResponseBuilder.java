/*
 * Turns the organized objects of all systems into the flat, ordered list of rows for the
 * consistency-groups view. It first adds one row per system holding volumes without a group, each
 * followed by a set of those volumes. Then it adds each consistency group, followed by its volume
 * set, its snapshot groups with their snapshots, and a row counting hidden snapshot groups. Parent
 * child counters are raised as children are found, whether or not the parent is expanded.
 */
package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DummyConsolidatedObject;
import com.obtaren.msms.consolidated.infras.MoreConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

public class ConsistencyGroupsResponseBuilder extends AConsolidatedResponseBuilder {

	public ConsistencyGroupsResponseBuilder(OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, AConsolidatedResponse response) {
		super(allSystemsOrganizedObjects, processedRequest, response);
	}

	private static final ObjectDescriptor consistencyGroupObjectDescriptor = ConsistencyGroupsViewProcessor.consistencyGroupObjectDescriptor;
	private static final ObjectDescriptor volumeObjectDescriptor = ConsistencyGroupsViewProcessor.volumeObjectDescriptor;	
	public static final ObjectDescriptor snapshotGroupObjectDescriptor = ConsistencyGroupsViewProcessor.snapshotGroupObjectDescriptor;
	public static final ObjectDescriptor snapshotObjectDescriptor = ConsistencyGroupsViewProcessor.snapshotObjectDescriptor;

	/**
	 * Descriptor for the "more" row under a group: type SNAPSHOT, weight 1, level 1.
	 */
	private static final ObjectDescriptor cgHasMoreChildrenObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, 1, 1);


	private static final ObjectDescriptor[] descriptorsSnapGroupsSnapshots = new ObjectDescriptor[]{snapshotGroupObjectDescriptor, snapshotObjectDescriptor};

	/**
	 * Supplies the parent attribute name and the orphan value used to find a group's volumes, or
	 * the volumes that belong to no group.
	 */
	private static final ObjectsRelationInfo volumesByCGObjectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);

	private static final ObjectsRelationInfo sgsByCGObjectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);



	@Override
	public void buildResponse() {
		//Add volumes with no CG
		Collection<ConsolidatedObject> volumesWithoutCGServer = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG);
		// System rows are added with the consistency-group weight and level, so they sit at the
		// same depth as groups.
		for (ConsolidatedObject sysObj : volumesWithoutCGServer){
			response.addObjectToView(sysObj, consistencyGroupObjectDescriptor.getWeight(), consistencyGroupObjectDescriptor.getLevel());
			//Add group of volumes that have no CG for this server
			AGroupOfObjects groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(sysObj.getSystemId(), volumesByCGObjectsRelation, volumesByCGObjectsRelation.getOrphanValue());
			// The volume set counts as exactly one child, both passed and total, even when the
			// parent is collapsed.
			if (groupOfVolumes != null){
				sysObj.increaseNumberChildsPassedFilter(1);
				sysObj.increaseTotalNumberChilds(1);
				if (processedRequest.isExpanded(sysObj)) {
					addVolumesToResponse(sysObj, groupOfVolumes, false);
				}
			}
		}

		//Add CGs
		Collection<ConsolidatedObject> consistencyGroups = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
		for (ConsolidatedObject cg : consistencyGroups){
			response.addObjectToView(cg, consistencyGroupObjectDescriptor.getWeight(), consistencyGroupObjectDescriptor.getLevel());

			//Add volumes
			AGroupOfObjects groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(cg.getSystemId(), volumesByCGObjectsRelation, cg.getFieldValue(volumesByCGObjectsRelation.getParentAttrName()));

			if (groupOfVolumes != null){
				cg.increaseNumberChildsPassedFilter(1);
				cg.increaseTotalNumberChilds(1);
				if (processedRequest.isExpanded(cg)){
					addVolumesToResponse(cg, groupOfVolumes, true);
				}
			}

			//Add SGs
			AGroupOfObjects groupOfSnapshotGroups = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(cg.getSystemId(), sgsByCGObjectsRelation, cg.getFieldValue(sgsByCGObjectsRelation.getParentAttrName()));

			if (groupOfSnapshotGroups != null){
				// Snapshot-group counts add the group's passed and total numbers, unlike the
				// volume set, which adds one.
				cg.increaseNumberChildsPassedFilter(groupOfSnapshotGroups.getNumberOfObjectsPassedFilter());
				cg.increaseTotalNumberChilds(groupOfSnapshotGroups.getTotalNumberOfObjects());

				addObjectsToResponse(groupOfSnapshotGroups, descriptorsSnapGroupsSnapshots, cg, false);
			}

			if (processedRequest.isExpanded(cg) && processedRequest.getShowMoreObject() && groupOfSnapshotGroups != null){

				// Counts snapshot groups that exist but failed the filter. For example, 10 in
				// total with 7 passing gives 3, so a "more" row carrying 3 is added. A result of 0
				// adds no row.
				int moreToShow = groupOfSnapshotGroups.getTotalNumberOfObjects()-groupOfSnapshotGroups.getNumberOfObjectsPassedFilter();
				if (moreToShow > 0){
					MoreConsolidatedObject moreObject = new MoreConsolidatedObject(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, cg.getObjectId(), cg.getSystemId(),
							moreToShow);
					response.addObjectToView(
							moreObject,
							cgHasMoreChildrenObjectDescriptor.getWeight(), cgHasMoreChildrenObjectDescriptor.getLevel());
				}
			}

		}

	}

	private void addVolumesToResponse(ConsolidatedObject parent, AGroupOfObjects groupOfVolumes, boolean underCG) {

		String parentPrimaryKey = parent.getObjectId();

		// An empty group adds nothing, not even the set row.
		if (groupOfVolumes.getTotalNumberOfObjects() > 0){

			// The set type depends on where the volumes hang, so filters, ignoreChildren and
			// collapse state for sets under groups and under systems are set apart.
			CONSOLIDATED_OBJECT_TYPE dummyVolumesSetType = underCG ?
					CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET : CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET;

			String systemId = parent.getSystemId();

			//Add the set of volumes
			ConsolidatedObject volumesSet = new DummyConsolidatedObject(parentPrimaryKey, systemId, dummyVolumesSetType, "VOLUME_SET");

			IObjectFilter volumeSetFilter = processedRequest.getObjectFilter(dummyVolumesSetType);
			// A missing filter counts as passing.
			boolean volumesSetPassedFilter = volumeSetFilter == null || volumeSetFilter.isPassedFilter(volumesSet);
			boolean ignoreVolumeSetChildren = processedRequest.getIgnoreChildren(dummyVolumesSetType);

			// The set is left out only when it fails its filter and ignoreChildren is true. If it
			// fails but ignoreChildren is false, it is still added along with its volumes.
			if (volumesSetPassedFilter || !ignoreVolumeSetChildren) {

				// The set's counters copy the group's. For example, 5 volumes with 2 passing gives
				// 2 passed out of 5 total.
				volumesSet.setNumberChildsPassedFilter(groupOfVolumes.getNumberOfObjectsPassedFilter());
				volumesSet.setTotalNumberChilds(groupOfVolumes.getTotalNumberOfObjects());

				// Weight 1 and level 1 are fixed here rather than taken from a descriptor.
				response.addObjectToView(volumesSet, 1, 1);

				Collection<ConsolidatedObject> volumes = groupOfVolumes.getObjects();
				if (volumes != null) {

					for (ConsolidatedObject volume : volumes){
						// Each volume records the id of its parent row, which is a group or a
						// system row.
						volume.setAdditionalFieldValue("PARENT_PRIMARY_KEY", parent.getObjectId());

						response.addObjectToView(volume, volumeObjectDescriptor.getWeight(), volumeObjectDescriptor.getLevel());
					}

					if (groupOfVolumes != null){
						// Runs only when the group returned a non-null volume collection, and is
						// given the set type and the parent's id and system.
						handleAddingHasMoreObject(volumeObjectDescriptor, dummyVolumesSetType, parent.getObjectId(), systemId, groupOfVolumes);
					}
				}
			}
		}
	}



}
