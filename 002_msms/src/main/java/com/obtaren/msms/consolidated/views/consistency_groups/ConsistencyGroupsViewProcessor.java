package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects.SystemClassifiedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate.AndPredicate;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate.SetContainsPredicate;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate.SetNotContainsPredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectFilterByField;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.PartialSingletObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetcher;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Organizes the consistency groups response
 */
public class ConsistencyGroupsViewProcessor extends AConsolidatedViewProcessor {
	/**
	 * Shared by all instances and by the anonymous skip condition built in
	 * getSnapshotGroupsFetcher.
	 */
	private static Logger log = Logger.getLogger(ConsistencyGroupsViewProcessor.class);
	

	
	public static final ObjectDescriptor consistencyGroupObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, 2, 0);  
	public static final ObjectDescriptor volumeObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.VOLUME, 1, 2);
	public static final ObjectDescriptor snapshotGroupObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, 1, 1);
	public static final ObjectDescriptor snapshotObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, 1, 2);
	
	
	// between CSUID of CSCGs and their names
	private Map<String,String> cscgIdToNameMap = new ConcurrentHashMap<>();
	
	// between CSUID of CSSGs and IDs of CSCGs containing them
	private Map<String,String> cssgIdToCscgIdMap = new ConcurrentHashMap<>();

	// between CSUID of CSSGs and names
	private Map<String,String> cssgIdToCssgNameMap = new ConcurrentHashMap<>();
	
	private static final ObjectDescriptor[] descriptorsConsGroups = {consistencyGroupObjectDescriptor};
	// The system row holds the volumes without CG only, so the snapshot-group pass uses the CG level without that orphan holder and does not add the row a second time.
	private static final ObjectDescriptor[] descriptorsConsGroupsSnapGroupsSnapshots = {new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 2, 0), snapshotGroupObjectDescriptor, snapshotObjectDescriptor};
	private static final ObjectDescriptor[] descriptorsConsGroupsVolumes = {consistencyGroupObjectDescriptor, volumeObjectDescriptor};

	/**
	 * Shared by every instance. It keeps only volume rows whose sg_name is not the empty string,
	 * so only snapshots that belong to a snapshot group are fetched.
	 */
	public static final SingleObjectFetcher SNAPSHOT_HAVING_SG_FETCHER = new PartialSingletObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, DbObjectTypeEnum.VOLUME, new ObjectFilterByField("sg_name", new APredicate.NotEqualsPredicate("")));
	/**
	 * This is per instance, not static, because its skip condition reads this processor's
	 * allSystemsOrganizedObjects each time it is checked.
	 */
	private final AbstractObjectFetcher snapshotGroupsFetcher = getSnapshotGroupsFetcher();
	
	public ConsistencyGroupsViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	/**
	 * Each fetch has its own try block, so one failed table does not block the others. A failure
	 * is logged without the exception, and the lookup maps stay empty or partly filled.
	 */
	@Override
	protected void preFetchObjects() {
		try {
			getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, true);
		} catch (Exception e) {
			log.error("Failed to fetch from database " + PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG);
		}
		try {
			getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG, true);
		} catch (Exception e) {
			log.error("Failed to fetch from database " + PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG);
		}
		// Every system gets an entry for both per-system types, so later lookups find an empty
		// list rather than no entry. All of these entries share one list instance, so it must
		// never be added to.
		if (systems != null) {
			// verify all system caches exist
			List<IDBObject> emptyList = new ArrayList<IDBObject>();
			for (String systemID : systems) {
				if (dbObjectsCache.get(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, systemID) == null) {
					dbObjectsCache.put(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, systemID, emptyList);
				}
				if (dbObjectsCache.get(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG, systemID) == null) {
					dbObjectsCache.put(PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG, systemID, emptyList);
				}
			}
		}
		
		// fetch cross-system CGs from DB
		try {
			// ConcurrentHashMap rejects null keys and values. A row with a null id or name throws,
			// the catch below handles it, and the rows after it are not loaded. A duplicate id
			// keeps the last name read.
			Collection<IDBObject> cscgs = getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_CONS_GROUP, false);
			for (IDBObject cscg : cscgs) {
				String cscgId = cscg.getFieldValue("id");
				String cscgName = cscg.getFieldValue("name");
				cscgIdToNameMap.put(cscgId, cscgName);
			}
		} catch (Exception e) {
			log.error("Failed to fetch from database " + PersistentDbObjectTypeEnum.CS_CONS_GROUP);
		}
		// fetch cross-system SGs from DB
		try {
			// Both maps are filled from the same row. A null cscg_id or name throws and stops
			// loading the remaining rows.
			Collection<IDBObject> cssgs = getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_SNAP_GROUP, false);
			for (IDBObject cssg : cssgs) {
				String cssgId = cssg.getFieldValue("id");
				String cscgId = cssg.getFieldValue("cscg_id");
				String cssgName = cssg.getFieldValue("name");
				cssgIdToCscgIdMap.put(cssgId, cscgId);
				cssgIdToCssgNameMap.put(cssgId, cssgName);
			}
		} catch (Exception e) {
			log.error("Failed to fetch from database " + PersistentDbObjectTypeEnum.CS_SNAP_GROUP);
		}
	}
	

	/**
	 * Organize single system objects (volumes and snapshots).
	 * This function fetches from DB volumes with specific parent (i.e. consistency group), so the parent object should have been organized first. 
	 */
	@Override
	public void organizeSystemObjects(String systemId, ISystemTaskParam param) {
		if (log.isDebugEnabled()){
			log.debug("Organizing system " + systemId + " objects.");
		}
		try {
			// organize volumes
			if (log.isDebugEnabled()){
				log.debug("Organizing system " + systemId + " volumes. Request type: " + getViewProcessorType() + ".");
			}
			// Volumes go first, then snapshot groups with snapshots, and consistency groups go
			// last. The has-children filter for consistency groups reads the volume and
			// snapshot-group classifications that these two passes produce for this system.
			organizeObjects(systemId, descriptorsConsGroupsVolumes, true, false);			
			if (log.isDebugEnabled()){
				log.debug("Organizing system " + systemId + " volumes. Request type: " + getViewProcessorType() + " finished.");
			}			
			// organize snapshot groups and snapshots 
			if (log.isDebugEnabled()){
				log.debug("Organizing system " + systemId + " snapshots and SGs. Request type: " + getViewProcessorType() + ".");
			}
			organizeObjects(systemId, descriptorsConsGroupsSnapGroupsSnapshots, true, false);
			if (log.isDebugEnabled()){
				log.debug("Organizing system " + systemId + " snapshots and SGs. Request type: " + getViewProcessorType() + " finished.");
			}
			

			//finally organize the consistency groups
			organizeObjects(systemId, descriptorsConsGroups);			
			
			
		} catch (Exception e) {
			// Any failure marks the whole system as failed with GENERAL_ERROR, code 1. Objects
			// already organized for it are not removed, and other systems are not affected.
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
		}
	}
	
	
	@Override
	protected Set<String> getForcePassFilterPrimaryKeys(CONSOLIDATED_OBJECT_TYPE objectType,
			CONSOLIDATED_OBJECT_TYPE parentObjectType, String systemId) {
		
		// Volumes ignore the requested parent type and take their forced keys from the
		// DUMMY_CG_VOLUMES_SET entry.
		if (objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME) {
			// special handling for CG orphan volumes that may be manually un-collapsed, these are represented by the DUMMY_CG_VOLUMES_SET in CollapseExpandStatesHandler
			return processedRequest.getForcePassFilterPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET, systemId);
		}
		else {
			return super.getForcePassFilterPrimaryKeys(objectType, parentObjectType, systemId);
		}
	}
	
	
	@Override
	protected boolean isOrphansForcedToPassFilter(CONSOLIDATED_OBJECT_TYPE objectType, 
			CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
		
		// For volumes the orphanHolderType argument is ignored, and DUMMY_SYSTEM_VOLUMES_SET is
		// always checked instead.
		if (objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME) {
			// special handling for Consistency groups - special orphan volume holder since dummy_cg hierarchy has to be taken into account for all objects
			return processedRequest.isSystemObjectTypeForcedToPassFilter(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, systemId);
		}
		else {
			return processedRequest.isSystemObjectTypeForcedToPassFilter(orphanHolderType, systemId);
		}
	}
	
	
	
	/**
	 * Creates the response and builds its content
	 */
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
		ConsistencyGroupsResponse response = new ConsistencyGroupsResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		ConsistencyGroupsResponseBuilder responseBuilder = new ConsistencyGroupsResponseBuilder(allSystemsOrganizedObjects, processedRequest, response);
		// The builder fills the response object in place.
		responseBuilder.buildResponse();
		return response;
	}

	
	
	
	@Override
	protected AbstractObjectFetcher getFetcher(CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// Snapshots use the shared static fetcher, and snapshot groups use this instance's
		// fetcher, which carries the skip condition.
		if (objectType == CONSOLIDATED_OBJECT_TYPE.SNAPSHOT) {
			return SNAPSHOT_HAVING_SG_FETCHER;
		}
		else if (objectType == CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP) {
			return snapshotGroupsFetcher;
		}
		else {
			return super.getFetcher(objectType, systemId);
		}
	}
	
	 
	
	@Override
	protected IObjectModifier getSpecificViewModifier(
			CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
			throws Exception {
			
		if (objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME || objectType == CONSOLIDATED_OBJECT_TYPE.SNAPSHOT) {
			return ModifiersHelper.instance().createVolumesOrSnapshotModifier(systemId, objectType, this);
		}
		else if (objectType == CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP) {
			MultiObjectModifier modifier = new MultiObjectModifier();
			// add the common fields modifier
			IObjectModifier addFieldsModifier = ModifiersHelper.instance().createConsistencyGroupsModifier(systemId, this);					
			// add the CSCG ID and name modifier
			IObjectModifier addCscgIDAndNameModifier = new ConsistencyGroupModifier(systemId, this, cscgIdToNameMap);
			// The common fields are added before the CSCG ID and name.
			modifier.addModifier(addFieldsModifier);
			modifier.addModifier(addCscgIDAndNameModifier);
			return modifier;
		}
		else if (objectType == CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP) {
			// A new modifier is built on each call, and its constructor reads this system's rows
			// from the database.
			return new SnapshotGroupModifier(systemId, this, cssgIdToCscgIdMap, cscgIdToNameMap, cssgIdToCssgNameMap);
		}
		else {
			// Other object types get no view-specific modifier.
			return null;
		}
	}

	
	@Override
	protected IObjectFilter getObjectTypeSpecificHasChildrenFilter(
			String systemId, CONSOLIDATED_OBJECT_TYPE objectType)
			throws Exception {
		
		if (objectType != CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP) {
			// currently don't support hasChildren filters on other objects in this view 
			return null;
		}
		
		// A consistency group passes if it has volumes or snapshot groups that passed the filter.
		// The OR filter is returned even when no sub-filter was added, that is, when the system
		// has no classifications or both key sets are null.
		OrObjectFilter filter = new OrObjectFilter();
		
		// add filter for cg's having volumes
		SystemClassifiedObjects systemObjects = allSystemsOrganizedObjects.getClassifiedObjectsOfSystem(systemId);		
		if (systemObjects != null) {
			ObjectsRelationInfo volumeCGRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);			
			Map<String, AGroupOfObjects> volumesClassification = systemObjects.getClassifications(volumeCGRelation);
			Set<String> volumesCGs = consolidatedHelper.getClassificationKeysPassedFilter(volumesClassification);
			if (volumesCGs != null) {
				// there are CGs with volumes
				IObjectFilter hasVolumesFilter = new ObjectInListFilter(volumesCGs, volumeCGRelation.getParentAttrName()); 
				filter.addFilter(hasVolumesFilter);
			}
			
			// add filter for CGs having snapshot groups
			ObjectsRelationInfo sgCGRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);			
			Map<String, AGroupOfObjects> sgsClassification = systemObjects.getClassifications(sgCGRelation);
			Set<String> sgsCGs = consolidatedHelper.getClassificationKeysPassedFilter(sgsClassification);
			if (sgsCGs != null) {
				// there are CGs with SGs
				IObjectFilter hasSGsFilter = new ObjectInListFilter(sgsCGs, sgCGRelation.getParentAttrName()); 
				filter.addFilter(hasSGsFilter);		
			}
			
		}
		
		return filter;
	}

	
	
	/**
	 * We extend the predicate to take into account the dummy-CGs set containing volumes that are outside of consistency groups. We check if the parent is in this special
	 * dummy-CG set (which is referred to by the volume's "consistency-group" attribute) and then according to the expand state of that set choice to use notContains predicate.
	 * In addition if the dummy-CG volumes have a different expand-collapse state than the state of volumes completely out of CG hierarchy (which have expand-collapse state 
	 * as handled through the parent join field value of this system's volume) then we add the orphan value to the set of exceptions of the CG volumes set.
	 */
	@Override
	protected APredicate createCollapseExpandPredicate(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE parentObjectType,
			CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
		
		APredicate cgExpandedPredicate = super.createCollapseExpandPredicate(objectType, parentObjectType, orphanHolderType, systemId);
		// The base predicate is always computed, even for types that return it unchanged.
		if (objectType != CONSOLIDATED_OBJECT_TYPE.VOLUME) {
			// the overriding functionality is relevant for volumes only
			return cgExpandedPredicate;
		}		
		
		CollapseExpandStatesHandler collapseExpandHandler = processedRequest.getCollapseExpandHandler();
		// find whether the CG volumes is expanded by default
		boolean isCGVolumeSetExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET);
		
		Set<String> cgVolumeSetExceptionsPrimaryKeys = collapseExpandHandler.getExceptionObjectsPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET, systemId);
		
		// convert exception objects to parent join field values - the join field is the only one guaranteed to hold the primary key of all volumes regardless of their CG
		Set<String> exceptionsAsParentJoinField = consolidatedHelper.primaryKeysToParentJoinFieldValues(cgVolumeSetExceptionsPrimaryKeys,
																											objectType, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, systemId, this);
		
		// each volume's parent attr is the parent's join filed value, or special orphan value that exists for volumes outside of CGs 
		ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME, CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
		String orphanValue = currentToParentRelation.getOrphanValue();
		// check the state of volumes outside of CGs
		boolean systemVolumeSetExpanded = collapseExpandHandler.isOrphanHolderExpanded(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, systemId);
		// Example: the CG volume set is expanded by default with exception cg1, and the system
		// volume set is collapsed. The result is NotContains{cg1, orphan}, which hides cg1's
		// volumes and the volumes outside any CG. With the opposite states and no exceptions, the
		// result is Contains{orphan}, which shows only volumes outside any CG.
		if (isCGVolumeSetExpandedByDefault != systemVolumeSetExpanded) {
			// if the CG volumes and the completely out of CGs volumes have different expand-collapse level - added the orphan value as exception - this would lead the pregicate to look for the CG
			// volume object with the special orphan value of the volume's "consistency-group" attribute. 
			if (exceptionsAsParentJoinField == null) {
				exceptionsAsParentJoinField = new HashSet<String>();
			}
			exceptionsAsParentJoinField.add(orphanValue);			
		}
		// When the two states agree and there are no exceptions, the set given to the predicate
		// stays null.
		APredicate volumeSetExpandedPredicate = isCGVolumeSetExpandedByDefault ? new SetNotContainsPredicate(exceptionsAsParentJoinField) :
																		  	  	 new SetContainsPredicate(exceptionsAsParentJoinField);
		
	
		// A volume passes only if both its CG expand state and the dummy volume-set state allow
		// it.
		return new AndPredicate(cgExpandedPredicate, volumeSetExpandedPredicate);
	}	
	
	
	/**
	 * Returns a fetcher to be used for snapshot groups
	 * This fetcher filters out internal MRS implementation snapshot groups
	 */
	private AbstractObjectFetcher getSnapshotGroupsFetcher() {
		AbstractObjectFetcher res = new SingleObjectFetcher(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, DbObjectTypeEnum.SNAPSHOT_GROUP);
				
		ObjectsRelationInfo snapshotBySnapshotGroupObjectsRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP);		
		// The value read from the snapshot group is used as the classification key for its
		// snapshots below, so it must match the key under which those snapshots were classified.
		final String snapGroupNameAttr = snapshotBySnapshotGroupObjectsRelation.getParentAttrName();
		// set the condition for skipping internal MRS snapshot groups, i.e. skip if it's an MRS SG that has no objects
		IObjectSkipCondition skipCondition = new IObjectSkipCondition() {
			public boolean skipObject(IDBObject object, String systemID) {
				String snapGroupName = object.getFieldValue(snapGroupNameAttr);
				// Groups without this prefix are never skipped.
				if (!snapGroupName.startsWith("most-recent-")) {
					return false;
				}
				
				// check for group of snapshots with given name
				AGroupOfObjects groupOfSnapshots = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(systemID, snapshotBySnapshotGroupObjectsRelation, snapGroupName);
				// A prefixed group is skipped when no snapshots are classified under its name,
				// either because there is no group or because the total is zero. Its result
				// therefore depends on whether the snapshots were classified before this check.
				boolean isMrsInternalSnapGroup = (groupOfSnapshots == null || groupOfSnapshots.getTotalNumberOfObjects() == 0);
				if (log.isDebugEnabled() && isMrsInternalSnapGroup) {
					log.debug("Skipping internal MRS snapshot group " + snapGroupName + " on system " + systemID); 
				}
				return isMrsInternalSnapGroup;
			}
		};		
		res.setSkipCondition(skipCondition);	
		return res;
	}
	
	
	@Override
	protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CONSOLIDATED_REQUEST_TYPE.CONSISTENCY_GROUPS;
	}
	
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return consistencyGroupObjectDescriptor;
	}
	
}
