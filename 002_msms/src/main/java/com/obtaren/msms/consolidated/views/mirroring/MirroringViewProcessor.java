/*
 * Builds the mirroring view in two phases. The per-system phase fetches each system's mirrored
 * volumes, cross-system mirrored volumes and mirrored consistency groups into shared synchronized
 * lists. The cross-system phase merges those lists, registers the results as shared objects with
 * total and passed-filter counters, and groups volumes under their parent types. It then fetches
 * three-way mirrorings into the same sorted collection that holds the merged consistency groups.
 * The cross-system phase reads only what the per-system calls left in the lists, so every
 * per-system call must finish before it runs.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.ObjectClassifier;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.views.mirroring.MirroredObjectsFetcher.FetchedObjectType;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MirroringViewProcessor extends AConsolidatedViewProcessor
{
	protected static Logger log = Logger.getLogger(MirroringViewProcessor.class);

	// data from all systems
	private Collection<ConsolidatedObject> mirroredVolumes = Collections.synchronizedList(new ArrayList<ConsolidatedObject>());
	/**
	 * Cross-system mirrored volumes from every organized system, kept apart from mirroredVolumes
	 * because they are merged by a processor in cross-system mode and classified under three-way
	 * mirrorings.
	 */
	private Collection<ConsolidatedObject> xMirroredVolumes = Collections.synchronizedList(new ArrayList<ConsolidatedObject>());
	/**
	 * Mirrored consistency groups from every organized system, merged in
	 * processMirroredCollections before any volume is merged.
	 */
	private Collection<ConsolidatedObject> mirroredCGs = Collections.synchronizedList(new ArrayList<ConsolidatedObject>());

	/**
	 * Modifier applied to three-way mirrorings in fetch3WayMirrorings.
	 */
	private IObjectModifier cgAndThreeWayMirroringSortModifier = new CGAndThreeWayMirroringSortModifier();

	/**
	 * Constructor for MirroringViewProcessor
	 * @param monitor the monitor
	 */
	public MirroringViewProcessor(MsmsMonitor monitor)
	{
		super(monitor);
	}

	/**
	 * Reuses one fetcher for all three kinds by switching its fetched type before each fetch.
	 * Regular volumes go first into a local list, because the consistency-group filter must see
	 * only this system's volumes and whether each passed its filter. The list is then appended to
	 * the shared collection. Any exception is logged and stored as a GENERAL_ERROR for this system
	 * instead of being thrown to the caller.
	 */
	@Override
	public void organizeSystemObjects(String systemId, ISystemTaskParam param)
	{
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Organizing system " + systemId + " objects. Request type: " + this.getViewProcessorType() + '.');
			}

			MirroredObjectsFetcher mirroringFetcher = new MirroredObjectsFetcher(FetchedObjectType.MIRRORED_VOLUME, this, systemId);
			List<ConsolidatedObject> mirroredVolumesOnSystem = new ArrayList<ConsolidatedObject>();
			fetchSystemMirroredVolumes(mirroringFetcher, CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT, systemId,
					mirroredVolumesOnSystem, null);
			mirroredVolumes.addAll(mirroredVolumesOnSystem);

			// Cross-system volumes need no local copy because nothing later in this method reads
			// them.
			fetchSystemMirroredVolumes(mirroringFetcher, CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT, systemId,
					xMirroredVolumes, null);
			// Must follow the volume fetch, since the consistency-group filter is built from the
			// volumes in mirroredVolumesOnSystem.
			fetchSystemMirroredCGs(mirroringFetcher, systemId, mirroredVolumesOnSystem, mirroredCGs);

			if (log.isDebugEnabled())
			{
				log.debug("Organizing system " + systemId + " objects. Request type: " + this.getViewProcessorType() + " finished.");
			}
		}
		catch (Exception e)
		{
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId,
					new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
		}
	}

	/**
	 * The order of steps matters. The sorted set is registered first so that merged consistency
	 * groups and, later, three-way mirrorings are added into it. Merging must come before
	 * classification, which reads the shared volume collections. Cross-system volumes must be
	 * classified before fetch3WayMirrorings, which reads their classification to build its filter.
	 */
	@Override
	protected void organizeCrossSystemObjects()
	{
		ConsolidatedObjectComparator CGsAndThreeWayComparator = processedRequest
				.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING);

		// A TreeSet keeps one element per comparator-equal value, so two objects that the
		// comparator ranks as equal end up as a single entry.
		Set<ConsolidatedObject> resultCGsAndThreeWayCollection = new TreeSet<ConsolidatedObject>(CGsAndThreeWayComparator);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING,
				resultCGsAndThreeWayCollection);

		processMirroredCollections();

		classifyVolumes(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT);
		classifyVolumes(CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT);

		fetch3WayMirrorings();
	}

	/**
	 * The consistency-group processor runs first because its merged-group map is passed to the
	 * regular volume processor. The cross-system processor is built with true and no map. Merged
	 * groups are stored under the combined type, while their counts are kept under MIRRORED_CG.
	 */
	private void processMirroredCollections()
	{
		Set<ConsolidatedObject> mergedMirroredCGsCollection = new HashSet<ConsolidatedObject>();

		MirroredCGsCollectionProcessor mirroredCGsCollectionProcessor = new MirroredCGsCollectionProcessor(this, systems);
		mirroredCGsCollectionProcessor.process(mirroredCGs, mergedMirroredCGsCollection);

		Map<String, String> mergedCGsMap = mirroredCGsCollectionProcessor.getMergedCGsMap();

		allSystemsOrganizedObjects.addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING,
				mergedMirroredCGsCollection);
		allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG,
				mirroredCGsCollectionProcessor.getTotalCount(), mirroredCGsCollectionProcessor.getPassedFilterCount());

		Set<ConsolidatedObject> mergedMirroredVolumesCollection = new HashSet<ConsolidatedObject>();

		MirroredVolumesCollectionProcessor mirroredVolumesCollectionProcessor = new MirroredVolumesCollectionProcessor(this, systems,
				false, mergedCGsMap);
		mirroredVolumesCollectionProcessor.process(mirroredVolumes, mergedMirroredVolumesCollection);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT,
				mergedMirroredVolumesCollection);

		Set<ConsolidatedObject> mergedXMirroredVolumesCollection = new HashSet<ConsolidatedObject>();

		MirroredVolumesCollectionProcessor xMirroredvolumesCollectionProcessor = new MirroredVolumesCollectionProcessor(this, systems,
				true, null);
		xMirroredvolumesCollectionProcessor.process(xMirroredVolumes, mergedXMirroredVolumesCollection);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT,
				mergedXMirroredVolumesCollection);
		// Both volume kinds share one counter entry; for example 10 total/4 passed plus 3 total/1
		// passed records 13 total and 5 passed.
		int passedFilterVolumesCount = mirroredVolumesCollectionProcessor.getPassedFilterCount()
				+ xMirroredvolumesCollectionProcessor.getPassedFilterCount();
		int totalVolumesCount = mirroredVolumesCollectionProcessor.getTotalCount()
				+ xMirroredvolumesCollectionProcessor.getTotalCount();
		allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT, totalVolumesCount,
				passedFilterVolumesCount);
	}

	/**
	 * Regular volumes are grouped under consistency groups, with an orphan-holder type for volumes
	 * that have no group. Cross-system volumes are grouped under three-way mirrorings and get no
	 * orphan holder. For any other type both stay null. The resulting groups are stored keyed by
	 * the child-to-parent relation.
	 */
	private void classifyVolumes(CONSOLIDATED_OBJECT_TYPE objectType)
	{
		// determine parent and orphan holder types of objectType
		CONSOLIDATED_OBJECT_TYPE parentObjectType = null;
		CONSOLIDATED_OBJECT_TYPE orphanHolderType = null;
		switch (objectType)
		{
		case MIRRORED_VOLUME_SNAPSHOT:
			parentObjectType = CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG;
			orphanHolderType = CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUMES_ORPHAN_HOLDER;
			break;
		case X_MIRRORED_VOLUME_SNAPSHOT:
			parentObjectType = CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING;
			break;
		default:
			break;
		}

		// create classifier
		IGroupFactory groupFactory = super.getGroupForCrossSystemObjectsFactory(objectType, parentObjectType, orphanHolderType);
		ObjectsRelationInfo objectsRelationInfo = ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
		Collection<ConsolidatedObject> consolidatedObjects = allSystemsOrganizedObjects.getSharedObjects(objectType);
		// Objects are grouped by the value of the relation's child attribute, so that attribute
		// name decides which parent each volume falls under.
		ObjectClassifier classifier = new ObjectClassifier(groupFactory, objectsRelationInfo.getChildAttrName());

		// classify
		Map<String, AGroupOfObjects> parentToCurrentObjects = classifier.classifyObjects(consolidatedObjects);
		if (log.isDebugEnabled())
		{
			log.debug(objectType + " classified (" + parentObjectType + " fields: " + parentToCurrentObjects + ").");
		}

		allSystemsOrganizedObjects.addClassifiedCrossSystemObjects(objectsRelationInfo, parentToCurrentObjects);
	}

	/**
	 * The filter is built from the classified cross-system volumes, so a three-way mirroring's
	 * pass status can depend on its volumes. The total count is the size of the returned
	 * collection and the passed count is the fetcher's return value. A failure is only logged: no
	 * system error is recorded and no counters are added.
	 */
	private void fetch3WayMirrorings()
	{
		try
		{
			ThreeWayMirroringsFetcher threeWayMirroringsFetcher = new ThreeWayMirroringsFetcher(systems, allGUIMonitoredSystems);
			Collection<ConsolidatedObject> threeWayMirroringObjects = new LinkedList<ConsolidatedObject>();

			ObjectsRelationInfo volumesTo3WayMirrolringRelation = ObjectsRelations.instance().getObjectsRelationInfo(
					CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT, CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING);
			Map<String, AGroupOfObjects> classifiedXMirroredVolumes = allSystemsOrganizedObjects
					.getClassifiedCrossSystemObjects(volumesTo3WayMirrolringRelation);

			IObjectFilter filter = getFilter(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING,
					CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT, null, null, "CROSS_SYSTEM",
					classifiedXMirroredVolumes);

			int passedFilterCount = threeWayMirroringsFetcher.getObjects(this, "CROSS_SYSTEM", filter,
					null, cgAndThreeWayMirroringSortModifier, threeWayMirroringObjects);

			allSystemsOrganizedObjects.addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG_3_WAY_MIRRORING,
					threeWayMirroringObjects);
			allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING,
					threeWayMirroringObjects.size(), passedFilterCount);
		}
		catch (Exception e)
		{
			log.error("Failed to fetch " + CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING + " objects.", e);
		}
	}

	/**
	 * childType stays null on every path, so the filter is built from the object type, the parent
	 * type and the given classified children only. A type other than the two mirrored-volume
	 * snapshots leaves both parentType and fetchedType null.
	 */
	private void fetchSystemMirroredVolumes(MirroredObjectsFetcher mirroringFetcher, CONSOLIDATED_OBJECT_TYPE objectType,
			String systemId, Collection<ConsolidatedObject> returnedObjects, Map<String, AGroupOfObjects> classifiedChildren)
			throws Exception
	{
		// Determine the parent type and the type to fetch
		CONSOLIDATED_OBJECT_TYPE childType = null;
		CONSOLIDATED_OBJECT_TYPE parentType = null;
		FetchedObjectType fetchedType = null;
		switch (objectType)
		{
		case MIRRORED_VOLUME_SNAPSHOT:
			parentType = CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG;
			fetchedType = FetchedObjectType.MIRRORED_VOLUME;
			break;
		case X_MIRRORED_VOLUME_SNAPSHOT:
			parentType = CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING;
			fetchedType = FetchedObjectType.X_MIRRORED_VOLUME;
			break;
		default:
			break;

		}
		// This changes the shared fetcher's state, so it has to come before getObjects for that
		// type.
		mirroringFetcher.setFetchedObjectType(fetchedType);

		IObjectFilter filter = getFilter(objectType, childType, parentType, null, systemId, classifiedChildren);
		IObjectFilter filterAfterModify = processedRequest.getObjectAfterModifyFilter(objectType);
		IObjectModifier modifier = getModifier(objectType, systemId);
		mirroringFetcher.getObjects(this, systemId, filter, filterAfterModify, modifier, returnedObjects);
	}

	/**
	 * Selects consistency-group mode on the shared fetcher, then fetches with a filter that also
	 * admits groups containing passed volumes.
	 */
	private void fetchSystemMirroredCGs(MirroredObjectsFetcher mirroringFetcher, String systemId,
			Collection<ConsolidatedObject> volumes, Collection<ConsolidatedObject> returnedObjects) throws Exception
	{
		mirroringFetcher.setFetchedObjectType(FetchedObjectType.MIRRORED_CG);
		IObjectFilter filter = getConsistencyGroupFilter(volumes);
		IObjectFilter filterAfterModify = processedRequest.getObjectAfterModifyFilter(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG);
		IObjectModifier modifier = getModifier(
				com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG, systemId);
		mirroringFetcher.getObjects(this, systemId, filter, filterAfterModify, modifier, returnedObjects);
	}

	/**
	 * The user filter is widened only when it exists, children are not ignored, and volumes is
	 * non-empty. Otherwise it is returned unchanged, which may be null. For example, volume A
	 * (passed, group c1), volume B (not passed, group c2) and volume C (passed, no group) yield
	 * {c1}. Group c1 then passes through the OR even if the user filter rejects it, and c2 does
	 * not.
	 */
	private IObjectFilter getConsistencyGroupFilter(Collection<ConsolidatedObject> volumes)
	{
		IObjectFilter userFilter = processedRequest.getObjectFilter(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG);
		boolean ignoreChildren = processedRequest.getIgnoreChildren(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG);
		IObjectFilter res = userFilter;
		if (!ignoreChildren && (userFilter != null) && (!volumes.isEmpty()))
		{
			Set<String> mirroredCgIDs = new HashSet<String>();
			for (ConsolidatedObject volume : volumes)
			{
				String cgID = volume.getFieldValue("MIRRORED_CG_ID");
				if (volume.didPassFilter() && cgID != null)
				{
					mirroredCgIDs.add(cgID);
				}
			}
			IObjectFilter hasChildrenPassedFilter = new ObjectInListFilter(mirroredCgIDs, "element_id");
			res = new OrObjectFilter(userFilter, hasChildrenPassedFilter);
		}

		return res;
	}

	/**
	 * For regular volumes, forced consistency-group keys for this system are merged with the
	 * cross-system orphan-holder keys and matched on MIRRORED_CG_ID. A null result means neither
	 * key set existed. For cross-system volumes, the cross-system keys of the parent type are
	 * matched on the relation's child attribute. Any other type is delegated to the superclass.
	 */
	@Override
	protected IObjectFilter getForcePassFilter(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE parentObjectType,
			CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId)
	{
		if (objectType == CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT)
		{
			Set<String> orphanHolderForced = processedRequest
					.getForcePassFilterPrimaryKeysForCrossSystem(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUMES_ORPHAN_HOLDER);
			Set<String> mirroredCGsIDsToForce = processedRequest.getForcePassFilterPrimaryKeys(parentObjectType, systemId);

			// merge all parent keys possibly including orphan holder keys
			Set<String> mirroredVolumesParentKeys = mergeSets(orphanHolderForced, mirroredCGsIDsToForce);
			if (mirroredVolumesParentKeys != null)
			{
				return new ObjectInListFilter(mirroredVolumesParentKeys, "MIRRORED_CG_ID");
			}
			else
			{
				return null;
			}
		}
		else if (objectType == CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT)
		{
			Set<String> global3WayMirroringIDsToForce = processedRequest.getForcePassFilterPrimaryKeysForCrossSystem(parentObjectType);
			if (global3WayMirroringIDsToForce != null)
			{
				ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType,
						parentObjectType);
				return new ObjectInListFilter(global3WayMirroringIDsToForce, currentToParentRelation.getChildAttrName());
			}
			return null;
		}
		else
		{
			return super.getForcePassFilter(objectType, parentObjectType, orphanHolderType, systemId);
		}
	}

	/**
	 * The response is created with the window bounds and the current counters, then filled in by
	 * the builder, so both phases must already have run.
	 */
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize)
	{
		MirroringResponse response = new MirroringResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(),
				processedRequest.getFindFilter());
		MirroringResponseBuilder responseBuilder = new MirroringResponseBuilder(allSystemsOrganizedObjects, processedRequest, response);
		responseBuilder.buildResponse();
		return response;
	}

	@Override
	protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType()
	{
		return CONSOLIDATED_REQUEST_TYPE.MIRRORING;
	}

	@Override
	protected ObjectDescriptor getRootObjectDescriptor()
	{
		return null;
	}

	@Override
	protected boolean areAllRootObjectsCollapsed(String systemId)
	{
		return false;
	}

	/**
	 * Per-system organization covers allGUIMonitoredSystems, which is the collection the three-way
	 * fetcher also receives as its monitored-systems argument.
	 */
	@Override
	protected Collection<String> getOrganizedInParallelSystems()
	{
		return allGUIMonitoredSystems;
	}

	/**
	 * Returns null only when both inputs are null. Otherwise it builds a new union, leaving the
	 * inputs untouched; for example, null and {"a"} give {"a"}, and two empty sets give an empty
	 * set rather than null.
	 */
	private Set<String> mergeSets(Set<String> set1, Set<String> set2)
	{
		if (set1 == null && set2 == null)
		{
			return null;
		}
		Set<String> res = new HashSet<String>();
		if (set1 != null)
		{
			res.addAll(set1);
		}
		if (set2 != null)
		{
			res.addAll(set2);
		}
		return res;
	}

}
