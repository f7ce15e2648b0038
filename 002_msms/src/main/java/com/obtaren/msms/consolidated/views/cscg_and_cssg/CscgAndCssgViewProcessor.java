package com.obtaren.msms.consolidated.views.cscg_and_cssg;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects.ObjectCounters;
import com.obtaren.msms.consolidated.OrganizedObjects.SystemClassifiedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.SystemConsolidatedObject;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.ObjectClassifier;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupsDataCollection;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers.CrossSystemCGsFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers.CrossSystemSnapGroupsFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers.CscgCGsFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers.CssgSnapGroupsFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers.NonAuthorizedCGsFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers.CrossSystemCGModifier;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers.CrossSystemSnapGroupModifier;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers.CscgCGsModifier;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.modifiers.CssgSGsModifier;
import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CscgAndCssgViewProcessor extends AConsolidatedViewProcessor {

	private static Logger log = Logger.getLogger(CscgAndCssgViewProcessor.class);	
		
	private CrossSystemCGsDataCollection crossSystemCGsDataCollection;
	private CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection;
	
	public CscgAndCssgViewProcessor(MsmsMonitor msmsMonitor) {
		super(msmsMonitor);
		
		crossSystemCGsDataCollection = null;
		crossSystemSnapGroupsDataCollection = null;
	}

	/**
	 * Rejects requests of any other type. The shared sets for the five object types are created
	 * here, each ordered by the request's comparator for that type. A TreeSet keeps only the first
	 * of two objects its comparator calls equal.
	 */
	@Override
	protected boolean initProcessor(AConsolidatedRequest request) {
		
		if (log.isDebugEnabled()) log.debug("Initializing processor for request " + request.getType() + ".");
		
		if (!getViewProcessorType().equals(request.getType())) {
			log.error("Cannot process " + request.getType() + " request using " + getViewProcessorType() + " processor.");
			return false;
		}
		
		if (log.isDebugEnabled()) log.debug("Processing request " + request.getType() + ".");
			
		// set members from request data
		userContext = request.getUserContext();
		systems = request.getSystems();
		
		// init all GUI monitored systems
		initAllGUIMonitoredSystems(request);
		
		// On failure, returns before any shared set is created or any data is collected.
		boolean res = processedRequest.process(request);
		if (!res) {
			return res;
		}
		
		if (log.isDebugEnabled()) log.debug("Processing request " + request.getType() + " finished.");
		
		// set up comparators for shared objects and create shared object collection according to comparator
		ConsolidatedObjectComparator CSCGsComparator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, new TreeSet<ConsolidatedObject>(CSCGsComparator));
		ConsolidatedObjectComparator CSSGsComparator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, new TreeSet<ConsolidatedObject>(CSSGsComparator));
		ConsolidatedObjectComparator cgsComparator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, new TreeSet<ConsolidatedObject>(cgsComparator));
		ConsolidatedObjectComparator snapGroupsComparator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, new TreeSet<ConsolidatedObject>(snapGroupsComparator));
		ConsolidatedObjectComparator systemsWithOrphanCGsComparator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG);
		allSystemsOrganizedObjects.addSharedObjects(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, new TreeSet<ConsolidatedObject>(systemsWithOrphanCGsComparator));
		
		// Must come after systems and allGUIMonitoredSystems are set, since both are passed to the
		// collections.
		preFetchObjects();
		
		if (log.isDebugEnabled()) log.debug("Initializing processor for request " + request.getType() + " finished.");
		
		return true;
	}
	
	/**
	 * The SG collection is given the CG collection, so the CG collection must be created first.
	 */
	@Override
	protected void preFetchObjects() {
		// create a collection holding all needed CG related information from all systems
		crossSystemCGsDataCollection = new CrossSystemCGsDataCollection(this, systems, allGUIMonitoredSystems);
		// create a collection holding all needed SG related information from all systems
		crossSystemSnapGroupsDataCollection = new CrossSystemSnapGroupsDataCollection(this, crossSystemCGsDataCollection, systems, allGUIMonitoredSystems);
	}
	
	/**
	 * Runs once per system. Systems without CSCG support, or any system when no CscgAndCssgManager
	 * instance exists, add nothing, not even the placeholder. An exception marks only this system
	 * as an error system and does not propagate.
	 */
	@Override
	public void organizeSystemObjects(String systemId, ISystemTaskParam param) {
		
		if (log.isDebugEnabled()) log.debug("Organizing system " + systemId + " objects.");

		// if cross system cgs are not supported on the system - skip it
		if (CscgAndCssgManager.instance() == null || !CscgAndCssgManager.instance().isCSCGSupported(systemId)) {
			if (log.isDebugEnabled()) log.debug("Cross System CGs not supported on system " + systemId);
			return;
		}
		
    	try {

			if (log.isDebugEnabled()) log.debug("Organizing system " + systemId + " volumes. Request type: " + getViewProcessorType() + ".");
			
		   	fetchCGsAndSGs(systemId);
		   	
            // add a 'place-holder' consolidated object in order to create a system holder anyway 
            ConsolidatedObject systemWithCGNotInCSCG = new SystemConsolidatedObject(systemId, CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG);
            allSystemsOrganizedObjects.addObjectToSharedObjects(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, systemWithCGNotInCSCG);
		} catch (Exception e) {
			log.error("Failed to organize system " + systemId + " objects.",e);
			// The exception message may be null, which yields the text "Caught exception:null".
			allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
		}
	}
	
	/**
	 * Order matters here. Non-accessible CGs are stored first so that they take part in
	 * classification. CGs and SGs are classified next, and only then are CSSGs and CSCGs fetched,
	 * because their filters are built from those classifications.
	 */
	@Override
	protected void organizeCrossSystemObjects() {
		
		// ***************
		// fetch all CGs can not be accessed to the request
		// ***************
		NonAuthorizedCGsFetcher nonAccessibleCGsFetcher = new NonAuthorizedCGsFetcher(crossSystemCGsDataCollection);
		// Uses the same filter and holder types as the per-system CG fetch, so non-accessible CGs
		// are filtered the same way.
		IObjectFilter filter = getFilter(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 
				CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET); // for non authorized cgs - cscg object is the root, so filter it too
		List<ConsolidatedObject> nonAccessibleCGs = new ArrayList<ConsolidatedObject>();
		int passedFilter = nonAccessibleCGsFetcher.getObjects(filter, null, nonAccessibleCGs);		
		storeResult(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, nonAccessibleCGs, passedFilter);

		classifyCGsAndSGs();
		handleCSSGsAndCSCGs();
	}
	
	/**
	 * Exceptions propagate to organizeSystemObjects. If the SG step throws, the CGs already stored
	 * for this system stay stored while the system is also marked as an error.
	 */
	private void fetchCGsAndSGs(String systemId) throws Exception{

	   	// ***************
	   	// CGs
	   	// ***************
		// Fetch CGs
		CscgCGsFetcher cgsFetcher = new CscgCGsFetcher(crossSystemCGsDataCollection);
		cgsFetcher.setModifyNotPassedFilter(true); // modifier of CGs fields depends on CSCG, so modify all CGs
		
		// modifiers
		CscgCGsModifier cgAddCscgIDModifier = new CscgCGsModifier(systemId, this , crossSystemCGsDataCollection);
		
		IObjectModifier cgAddFieldsModifier = ModifiersHelper.instance().createConsistencyGroupsModifier(systemId, this );
		
		MultiObjectModifier cgModifier = new MultiObjectModifier();
		
		// add cscg Id should be first, since it should be executed for not passed filter objects as well (while the cgAddFields is executed only for objects that passed the filter)
		cgModifier.addModifier(cgAddCscgIDModifier);
		cgModifier.addModifier(cgAddFieldsModifier);

		IObjectFilter cgfilter = getFilter(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, 
				CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET);
		List<ConsolidatedObject> consistencyGroups = new ArrayList<ConsolidatedObject>();
		int passedFilterCGs = cgsFetcher.getObjects(this , systemId, null, cgfilter, cgModifier, consistencyGroups);
		
		storeResult(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, consistencyGroups, passedFilterCGs);
		
		// ***************
		// SGs
	   	// ***************
		// Fetch SGs
		CssgSnapGroupsFetcher sgsFetcher = new CssgSnapGroupsFetcher(crossSystemSnapGroupsDataCollection);
		// As with CGs, the SG modifier is set to run on objects that fail the filter as well.
		sgsFetcher.setModifyNotPassedFilter(true);
		
		// CS_SNAP_GROUP is both the parent and the holder type, and there is no orphan holder, so
		// forced-pass keys come only from CSSG keys.
		IObjectFilter sgfilter = getFilter(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, null);
		
		CssgSGsModifier sgModifier = new CssgSGsModifier(crossSystemSnapGroupsDataCollection, systemId, this);
		
		List<ConsolidatedObject> snapshotGroups = new ArrayList<ConsolidatedObject>();
		int passedFilterSnapGroups = sgsFetcher.getObjects(this , systemId, null, sgfilter, sgModifier, snapshotGroups);
		storeResult(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, snapshotGroups, passedFilterSnapGroups);
	}
	
	/**
	 * Adds the objects to the shared set of their type and adds the fetched count and the
	 * passed-filter count to that type's totals.
	 */
	private void storeResult(CONSOLIDATED_OBJECT_TYPE objectType, List<ConsolidatedObject> consolidatedObjects, int passedFilter) {
		allSystemsOrganizedObjects.addCollectionToSharedObjects(objectType, consolidatedObjects, false);
		allSystemsOrganizedObjects.addToTotalObjectsCounters(objectType, consolidatedObjects.size(), passedFilter);
	}
	
	private void classifyCGsAndSGs() {
		// Classify per relation - note that it cannot be done in the modifier since all system related data must be handled before classifying
		
		// CGs
		classifyObjects(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG);

		// SGs
		classifyObjects(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, null);
	}
	
	/**
	 * Groups all shared objects of objectType by the relation's child attribute, so each group
	 * sits under one parentObjectType key, and stores that grouping. If no relation is defined for
	 * the pair, it only logs and stores nothing for this pair.
	 */
	private void classifyObjects(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE parentObjectType, 
			CONSOLIDATED_OBJECT_TYPE orphanHolderType) {
		IGroupFactory groupFactory = getGroupOfObjectsFactory(objectType, parentObjectType, orphanHolderType);
		// get the relation 
		ObjectsRelationInfo objectsRelationInfo = ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
		if (objectsRelationInfo == null) {
			log.error("No relation defined between objects " + objectType + " and "+ parentObjectType +".");
			return;
		}
		// get all objects
		Collection<ConsolidatedObject> consolidatedObjects = allSystemsOrganizedObjects.getSharedObjects(objectType);
		// perform the classification 
		ObjectClassifier classifier = new ObjectClassifier(groupFactory, objectsRelationInfo.getChildAttrName());
		Map<String, AGroupOfObjects> parentToCurrentObjects = classifier.classifyObjects(consolidatedObjects);
		if (log.isDebugEnabled()) log.debug(objectType + " classified ("+ parentObjectType +" fields: " + parentToCurrentObjects + ").");
		// store classification 
		allSystemsOrganizedObjects.addClassifiedCrossSystemObjects(objectsRelationInfo, parentToCurrentObjects);
	}
	
	/**
	 * CSSGs are fetched and classified under CSCGs before any CSCG is fetched, because
	 * getCSCGFilter reads the CSSG classification to let through CSCGs that have a passing CSSG.
	 * Any exception is logged and swallowed, so the response is still built, possibly without
	 * CSSGs or CSCGs.
	 */
	private void handleCSSGsAndCSCGs() {
		
		try {
			
			// ***************
			// here we fetch only CSSGs based on some generic details of CSSG.
			// 
			// the below filtered CSSGs will be also in used for the next stage, in which we fetch all the related CSCG of the CSSGs
			// ***************
	
			CrossSystemSnapGroupsFetcher crossSystemSnapGroupsFetcher = new CrossSystemSnapGroupsFetcher(crossSystemSnapGroupsDataCollection);
			
			IObjectFilter cssgFilter = getCSSGFilter();
			IObjectModifier cssgModifier = new CrossSystemSnapGroupModifier(crossSystemSnapGroupsDataCollection);
			
			List<ConsolidatedObject> cssgObjects = new ArrayList<ConsolidatedObject>();
			int passedFilterCSSGs = crossSystemSnapGroupsFetcher.getObjects(this, null, cssgFilter, null, cssgModifier, cssgObjects);
			allSystemsOrganizedObjects.addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, cssgObjects, false);
			allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, cssgObjects.size(), passedFilterCSSGs);
				
			IGroupFactory cssgGroupFactory = getGroupOfObjectsFactory(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, null);
			
			// get all CSSG-CSCG relations
			Collection<ConsolidatedObject> consolidatedObjects = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);

			ObjectsRelationInfo cssgCscgRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
			ObjectClassifier classifier = new ObjectClassifier(cssgGroupFactory, cssgCscgRelation.getChildAttrName());
			Map<String, AGroupOfObjects> CSSGsToCSSGs = classifier.classifyObjects(consolidatedObjects);
			if (log.isDebugEnabled()) log.debug(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP + " classified");
			allSystemsOrganizedObjects.addClassifiedCrossSystemObjects(cssgCscgRelation, CSSGsToCSSGs);
			
			// ***************
			// here we fetch the CSCGs
			// ***************
			
			CrossSystemCGsFetcher crossSystemCGsFetcher = new CrossSystemCGsFetcher(crossSystemCGsDataCollection);
			
			IObjectFilter cscgFilter = getCSCGFilter();
			IObjectModifier cscgModifier = new CrossSystemCGModifier(crossSystemCGsDataCollection);
			
			List<ConsolidatedObject> cscgObjects = new ArrayList<ConsolidatedObject>();
			int passedFilterCSCGs = crossSystemCGsFetcher.getObjects(this, null, cscgFilter, null, cscgModifier, cscgObjects);
			allSystemsOrganizedObjects.addCollectionToSharedObjects(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, cscgObjects);
			allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, cscgObjects.size(), passedFilterCSCGs);
		} catch (Exception e) {
			log.error("Failed to handle CSGs and CSSGs",e);
		}
	}
	
	/**
	 * Returns the request's filter for objType, or null when the request has none, which means no
	 * filtering. When forced-pass keys exist for the holder type or the orphan holder type, the
	 * result passes an object if the user filter passes it or if the relation's child attribute
	 * holds one of those keys. So an object that fails the user filter still passes when it points
	 * at a forced parent.
	 */
	private IObjectFilter getFilter(CONSOLIDATED_OBJECT_TYPE objType, CONSOLIDATED_OBJECT_TYPE parentObjectType, CONSOLIDATED_OBJECT_TYPE holderObjectType,
			CONSOLIDATED_OBJECT_TYPE orphanHolderType) {
		IObjectFilter filter = processedRequest.getObjectFilter(objType);
		if (filter != null) {
			
	   		ObjectsRelations.ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(objType, parentObjectType);
	   		
	   		// the user filter is ORed with a force (in list) pass filter built from the primary keys of the holder objects;
	   		// force pass filter might be needed in cases pre-classification has already shied away the data before ever running the filter on it.
	   		
	   		Set<String> allForcedPassFilterPrimaryKeys = new HashSet<String>();
	   		
	   		Set<String> forcedPassFilterParentPrimaryKeys = processedRequest.getForcePassFilterPrimaryKeysForCrossSystem(holderObjectType);
			if (forcedPassFilterParentPrimaryKeys != null) {
				allForcedPassFilterPrimaryKeys.addAll(forcedPassFilterParentPrimaryKeys);
			}
						
			if (orphanHolderType != null) {
				
				Set<String> forcedPassFilterOrphyantHolderPrimaryKeys = processedRequest.getForcePassFilterPrimaryKeysForCrossSystem(orphanHolderType);
				
				if (forcedPassFilterOrphyantHolderPrimaryKeys != null) {
					allForcedPassFilterPrimaryKeys.addAll(forcedPassFilterOrphyantHolderPrimaryKeys);
				}
			}
			
			// The filter is wrapped only when at least one key was collected, so empty or null key
			// sets leave the user filter unchanged.
			if (!allForcedPassFilterPrimaryKeys.isEmpty()) {
				IObjectFilter userFilter = filter;
				IObjectFilter forcePassFilter = new ObjectInListFilter(allForcedPassFilterPrimaryKeys, currentToParentRelation.getChildAttrName());
				filter = new OrObjectFilter(userFilter, forcePassFilter);
			}

		}		
		return filter;
	}
	
	/**
	 * A null result means every CSCG is fetched. With ignoreChildren set, only the request filter
	 * applies. Otherwise a CSCG passes if it matches the request filter, or if it is the parent of
	 * a CG or CSSG recorded as passing in the classifications stored earlier.
	 */
	protected IObjectFilter getCSCGFilter() throws Exception {

		// cscg filter should not be ORed with other levels filters, and thus should be built from its own collected objects (children filters)
		OrObjectFilter filter = new OrObjectFilter();
		IObjectFilter requestFiter = processedRequest.getObjectFilter(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
		
		if (requestFiter == null) {  // no filter for a cscg means get all
			return null;
		}
		
		boolean ignoreChildren = processedRequest.getIgnoreChildren(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
		if (ignoreChildren) {
			return requestFiter;
		}
		
		filter.addFilter(requestFiter);
		
		SystemClassifiedObjects crossSystemObjects = allSystemsOrganizedObjects.getClassifiedCrossSystemObjects();
		if (crossSystemObjects != null) {
			// we use cgsClassification to get only the relevant cscgs (i.e. CS CGs which has at least on CG that passed filter)
			// get cg-cscg relation
			ObjectsRelations.ObjectsRelationInfo cgCscgRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
			// get classification info (cgs-cscgs)
			Map<String, AGroupOfObjects> cgsClassification = crossSystemObjects.getClassifications(cgCscgRelation);
			Set<String> cscgCGs = consolidatedHelper.getClassificationKeysPassedFilter(cgsClassification);
			// A null key set adds no child-based filter, leaving the CSCG to be matched by the
			// remaining filters only.
			if (cscgCGs != null) {
				// add filter of cscg by cg's id
				IObjectFilter hasCGsFilter = new ObjectInListFilter(cscgCGs, cgCscgRelation.getParentAttrName());
				filter.addFilter(hasCGsFilter);
			}
			
			// get cssg-cscg relation
			ObjectsRelations.ObjectsRelationInfo cssgCscgRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
			
			// get classification info (cssgs-cscgs)
			Map<String, AGroupOfObjects> CSSGsClassification = crossSystemObjects.getClassifications(cssgCscgRelation);
			Set<String> cscgCSSGs = consolidatedHelper.getClassificationKeysPassedFilter(CSSGsClassification);
			if (cscgCSSGs != null) {
				// add filter of cscg by cssg's id
				IObjectFilter hasCGSGsFilter = new ObjectInListFilter(cscgCSSGs, cssgCscgRelation.getParentAttrName());
				filter.addFilter(hasCGSGsFilter);
			}			
		}
		
		return filter;
	}
	
	/**
	 * Built like the CSCG filter, with one extra branch that also lets through CSSGs whose CSCG
	 * was forced to pass. A null result means every CSSG is fetched.
	 */
	protected IObjectFilter getCSSGFilter() throws Exception {
		
		// cssg filter should not be ORed with other levels filters, and thus should be built from its own collected objects (children filters)
		OrObjectFilter filter = new OrObjectFilter();
		IObjectFilter requestFiter = processedRequest.getObjectFilter(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);
		
		if (requestFiter == null) {  // no filter for a cssg means get all
			return null;
		}
		
		boolean ignoreChildren = processedRequest.getIgnoreChildren(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);
		if (ignoreChildren) {
			return requestFiter;
		}
		
		filter.addFilter(requestFiter);
		
		SystemClassifiedObjects crossSystemObjects = allSystemsOrganizedObjects.getClassifiedCrossSystemObjects();
		if (crossSystemObjects != null) {
			// we use sgsClassification to get only the relevant cssgs (i.e. CS SGs which has at least one SG that passed filter)
			// get sg-cssg relation
			ObjectsRelations.ObjectsRelationInfo sgCssgRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP);
			// get classification info (sgs-cssgs)
			Map<String, AGroupOfObjects> sgsClassification = crossSystemObjects.getClassifications(sgCssgRelation);
			Set<String> cssgSGs = consolidatedHelper.getClassificationKeysPassedFilter(sgsClassification);
			if (cssgSGs != null) {
				// add filter of cssg by sg's id
				IObjectFilter hasSnapGroupFilter = new ObjectInListFilter(cssgSGs, sgCssgRelation.getParentAttrName());
				filter.addFilter(hasSnapGroupFilter);
			}			
		}
		
		// let CSSGs whose parent CSCG was forced to pass the filter pass it as well
		Set<String> forcedPassFilterParentPrimaryKeys = getForcePassFilterPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, "CROSS_SYSTEM");
		
		if (forcedPassFilterParentPrimaryKeys != null) {

			ObjectsRelations.ObjectsRelationInfo cssgCscgRelation = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
			// Forced keys are CSCG keys, so they are matched against the child attribute of the
			// CSSG-CSCG relation, the CSSG's reference to its CSCG.
			IObjectFilter forcePassFilter = new ObjectInListFilter(forcedPassFilterParentPrimaryKeys, cssgCscgRelation.getChildAttrName());
			
			filter.addFilter(forcePassFilter);
		}
		
		return filter;
	}
	
	/**
	 * systemId is not read. The result depends only on the default states and exception lists of
	 * CSCGs and orphan systems. For example, CSCGs collapsed with no exceptions but one system
	 * listed as an exception gives false.
	 */
	@Override
	protected boolean areAllRootObjectsCollapsed(String systemId) {
		
		// on cross system view, system objects are roots only if no CSCGs passed filter, so in order to be collapsed - both CSCGs and systems must be collapsed
		
		CollapseExpandStatesHandler collapseExpandHandler = processedRequest.getCollapseExpandHandler();
		// check if cscg are collapsed
		boolean CSCGsExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
		Set<String> CSCGsExceptions = collapseExpandHandler.getExceptionCrossSystemObjectsPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP);
		// A null or empty exception set counts as no exceptions. Any exception means at least one
		// CSCG differs from the collapsed default.
		boolean allCSCGsCollapsed = !CSCGsExpandedByDefault && (CSCGsExceptions == null || CSCGsExceptions.isEmpty());
		// check if orphan systems are collapsed
		boolean systemsExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG);
		Set<String> systemsExceptions = collapseExpandHandler.getExceptionCrossSystemObjectsPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG);
		boolean allSystemsCollapsed = !systemsExpandedByDefault && (systemsExceptions == null || systemsExceptions.isEmpty());
		
		// all CSCGs and all Systems must be collapsed in order to return true
		return allCSCGsCollapsed && allSystemsCollapsed;
	}
	
	/**
	 * Snapshot groups of both kinds use the base cross-system factory, and CGs use the
	 * counter-or-sorted factory. Any other type, CS_CONS_GROUP included, gets null.
	 */
	protected IGroupFactory getGroupOfObjectsFactory(
			CONSOLIDATED_OBJECT_TYPE objectType,
			CONSOLIDATED_OBJECT_TYPE parentObjectType,
			CONSOLIDATED_OBJECT_TYPE orphanHolderType) {
		
		if (objectType == CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP || objectType == CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP) {
			return super.getGroupForCrossSystemObjectsFactory(objectType, parentObjectType, orphanHolderType);
		}
		
		else if (objectType == CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP) {
			
			return getConsistencyGroupObjectsFactory();
		}
		
		return null;
	}
	
	/**
	 * When every root is collapsed, only the counters are kept and no comparator is looked up.
	 * Otherwise CGs are grouped in the order given by the request's CG comparator.
	 */
	protected IGroupFactory getConsistencyGroupObjectsFactory() {
		
		// if all root objects are collapsed only the counters are needed, otherwise the CGs are kept sorted
		
		SortedGroupOfObjects.ObjectsCountersFactory countedFactory = new SortedGroupOfObjects.ObjectsCountersFactory();
		
		// null is passed because areAllRootObjectsCollapsed ignores its argument.
		boolean allRootObjectsCollapsed = areAllRootObjectsCollapsed(null);
		
		if (allRootObjectsCollapsed) {
			return countedFactory;
		}
		
		ConsolidatedObjectComparator comperator = 
				processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP);
		
		SortedGroupOfObjects.SortedGroupFactory sortedGroupFactory = 
				new SortedGroupOfObjects.SortedGroupFactory(comperator); 

		return sortedGroupFactory;
	}
	
	/**
	 * Adds an empty SNAPSHOT_GROUP counter when no SG counter exists, so the response always
	 * carries one even if no system stored SGs.
	 */
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
		
		// make sure snapshot group counters always exist in the response
		if (!allSystemsOrganizedObjects.getCounters().containsKey(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP)) {
			allSystemsOrganizedObjects.getCounters().put(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, new ObjectCounters());
		}
				
		CscgAndCssgResponse response = new CscgAndCssgResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		
		CscgAndCssgResponseBuilder responseBuilder = new CscgAndCssgResponseBuilder(allSystemsOrganizedObjects, processedRequest, response);
		
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {

		return CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS;
	}
	
	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		// in this viewProcessor - cross system view is considered as a first screen - i.e. roots
		return null;
	}
}
