/*
 * Turns the organized cross-system objects into the mirroring view's flat row list. buildResponse
 * first emits the orphan holder with the volumes that belong to no consistency group. It then
 * emits each consistency group or 3-way mirroring, each followed by its volumes, so volume rows
 * come right after their parent row. Parent rows go in at level 0, while volume and show-more rows
 * go in at level 1. addVolumesToResponse records each parent's child counts and stamps each volume
 * with its parent's ID. handleHasMoreVolumes then appends a show-more row when some children did
 * not pass the filter.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.*;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DummyConsolidatedObject;
import com.obtaren.msms.consolidated.infras.MoreConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

public class MirroringResponseBuilder extends AConsolidatedResponseBuilder {

	//levels indexes in the page model
	final static int cgWeight = 2;
	final static int cgLevel = 0;
	final static int threeWayMirroringWeight = 2;
	final static int threeWayMirroringLevel = 0;
	
	/**
	 * Volume and show-more rows sit one level below their parents, at level 1 with weight 1. Every
	 * top-level row kind uses level 0 with weight 2.
	 */
	final static int volumeWeight = 1;
	final static int volumeLevel = 1;

	final static int ungroupedWeight = 2;
	final static int ungroupedLevel = 0;


	final static int hasMoreChildrenWeight = 1;
	final static int hasMoreChildrenLevel = 1;

	/**
	 * Used both to find the orphan volume group through its orphan value and to look up each CG's
	 * volumes by the CG's parent attribute value.
	 */
	private final static ObjectsRelations.ObjectsRelationInfo volumeByCGObjectsRelation =
			ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT, CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG);
	
	private final static ObjectsRelations.ObjectsRelationInfo volumeBy3WayObjectsRelation =
			ObjectsRelations.instance().getObjectsRelationInfo(
					CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT,
					CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING);	
	
	public MirroringResponseBuilder(OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, AConsolidatedResponse response) {
		super(allSystemsOrganizedObjects, processedRequest, response);
	}

	@Override
	public void buildResponse() {
		buildOrphanVolumesFrame();
		
		buildCGsAnd3WayMirroringsFrame();
	}

	private void buildOrphanVolumesFrame() {
		AGroupOfObjects groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(volumeByCGObjectsRelation, volumeByCGObjectsRelation.getOrphanValue());
		 
		// The holder is emitted only when at least one orphan volume passed the filter. It also
		// needs its own type's filter to be absent or to pass it, which is where the descriptor
		// set by hideOrphanHolder applies.
		if(groupOfVolumes != null && groupOfVolumes.getNumberOfObjectsPassedFilter() > 0){
			ConsolidatedObject mirroredVolumesOrphanHolder =
					new DummyConsolidatedObject("CROSS_SYSTEM", "CROSS_SYSTEM", MIRRORED_VOLUMES_ORPHAN_HOLDER, "MIRRORED_VOLUMES_ORPHAN_HOLDER");
			IObjectFilter orphanHolderFilter = processedRequest.getObjectFilter(MIRRORED_VOLUMES_ORPHAN_HOLDER);
			if(orphanHolderFilter == null || orphanHolderFilter.isPassedFilter(mirroredVolumesOrphanHolder)){
				mirroredVolumesOrphanHolder.setAdditionalFieldValue("MIRRORED_CG_MERGED_ID", "0"); //to be use in show more object
				response.addObjectToView(mirroredVolumesOrphanHolder, ungroupedWeight, ungroupedLevel);
				addVolumesToResponse(mirroredVolumesOrphanHolder, groupOfVolumes);
			}
		}
	
	}
	
	private void buildCGsAnd3WayMirroringsFrame(){
		// Consistency groups and 3-way mirrorings come back mixed in one collection; any object
		// that is not a MIRRORED_CG is handled as a 3-way mirroring.
		Collection<ConsolidatedObject> CGsAnd3wayMirrorings = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING);

		
		for(ConsolidatedObject object : CGsAnd3wayMirrorings){
			AGroupOfObjects groupOfVolumes = null;
			
			if(object.getType() == MIRRORED_CG){
				String mergedCGID = object.getFieldValue(volumeByCGObjectsRelation.getParentAttrName());
				response.addObjectToView(object, cgWeight, cgLevel);
				groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(volumeByCGObjectsRelation, mergedCGID);
			}else{
				String global3WayID = object.getFieldValue(volumeBy3WayObjectsRelation.getParentAttrName());
				response.addObjectToView(object, threeWayMirroringWeight, threeWayMirroringLevel );
				groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfCrossSystemObjects(volumeBy3WayObjectsRelation, global3WayID);
			}
			
			// The parent row is added before this call, so its volumes follow it in the view.
			addVolumesToResponse(object, groupOfVolumes);
		}
	}
	
	private void addVolumesToResponse(ConsolidatedObject parent, AGroupOfObjects groupOfVolumes){
		// With no group, the parent's child counts stay as they were and no rows are added.
		if(groupOfVolumes == null){
			return;
		}
		
		parent.setNumberChildsPassedFilter(groupOfVolumes.getNumberOfObjectsPassedFilter());
		parent.setTotalNumberChilds(groupOfVolumes.getTotalNumberOfObjects());
		
		if(groupOfVolumes.getTotalNumberOfObjects() > 0){
			Collection <ConsolidatedObject> volumes = groupOfVolumes.getObjects();
			if(volumes != null){
				for(ConsolidatedObject volume : volumes){
					volume.setAdditionalFieldValue("PARENT_PRIMARY_KEY", parent.getObjectId());
					response.addObjectToView(volume, volumeWeight, volumeLevel);
				}
				handleHasMoreVolumes(parent, groupOfVolumes);
			}

		}
		
		
	}

	private void handleHasMoreVolumes(ConsolidatedObject parent, AGroupOfObjects groupOfVolumes) {
		// Nothing is added unless the processed request asks for show-more rows.
		if(processedRequest.getShowMoreObject()){
			CONSOLIDATED_OBJECT_TYPE parentObjectType = parent.getType();
			// Counts children in the group that did not pass the filter. For example, 10 total and
			// 7 passed gives a show-more row for 3; zero or less adds nothing.
			int moreToShow = groupOfVolumes.getTotalNumberOfObjects() - groupOfVolumes.getNumberOfObjectsPassedFilter();

			if(moreToShow > 0){
				String parentKey = null;
				String parentKeyForGUI = "";
				// The key depends on the parent type. CGs use their merged ID and also supply the
				// GUI key from the overridden id, 3-way mirrorings use their id, and the orphan
				// holder uses "CROSS_SYSTEM". Any other type leaves the key null and the GUI key
				// empty.
				if(parentObjectType == MIRRORED_CG){
					parentKey = parent.getFieldValue("MIRRORED_CG_MERGED_ID");
					parentKeyForGUI = parent.getOverridenFieldValue("id");
				}else if(parentObjectType == X_3WAY_MIRRORING){
					parentKey = parent.getFieldValue("id");
				}else if(parentObjectType == CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUMES_ORPHAN_HOLDER){
					parentKey = "CROSS_SYSTEM";
				}
				
				MoreConsolidatedObject moreObject = new MoreConsolidatedObject(parentObjectType, parentKey, parent.getSystemId() /*parentSystemID*/,moreToShow);
				moreObject.setAdditionalFieldValue("GUI_PARENT_PRIMARY_KEY", parentKeyForGUI);
				response.addObjectToView(moreObject, hasMoreChildrenWeight, hasMoreChildrenLevel);
			}
		}
	}

}
