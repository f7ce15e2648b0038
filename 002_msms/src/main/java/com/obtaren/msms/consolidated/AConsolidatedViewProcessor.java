/*
 * Answers one consolidated view request across several monitored systems and collects the
 * per-system results into one shared structure, leaving the concrete view to subclasses. process
 * first runs initProcessor, which checks the request type, stores the user context and systems,
 * lets processedRequest parse the request and creates the sorted root and orphan-holder sets. It
 * then launches one task per system through MultiSystemsTaskLauncher, which calls back into
 * execute and the subclass's organizeSystemObjects, and finally runs the cross-system hook and
 * builds the response. Per-system work fills allSystemsOrganizedObjects level by level from the
 * deepest object type upward, using filters, modifiers and group factories built from
 * processedRequest. Database reads go through dbObjectsCache, so each object type is read at most
 * once per system while the cache holds it.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.DBObjectsCache;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.SortAttributeHandlersFactory;
import com.obtaren.msms.consolidated.infras.SystemConsolidatedObject;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.ConditionalGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.ObjectClassifier;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetchersCollection;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Serves three roles at once: it is the database accessor handed to fetchers (fetcher.getObjects
 * receives this), the per-system task run by the launcher, and the source of data for computed
 * sort attributes, which is why the monitor lookups below sit on the processor.
 */
public abstract class  AConsolidatedViewProcessor implements 
AbstractObjectFetcher.IDBAccess,
MultiSystemsTaskLauncher.ISystemTask,
SortAttributeHandlersFactory.IComputedSortAttModifierRequiredData
{

	private static Logger log = Logger.getLogger(AConsolidatedViewProcessor.class);
	
	/**
	 * One helper instance shared by every processor; it supplies the task limit, key conversions
	 * and log formatting used below.
	 */
	protected static ConsolidatedHelperProcedures consolidatedHelper = ConsolidatedHelperProcedures.instance(); 
	
	protected MsmsMonitor monitor = null;
	protected Collection<String> systems = null;
	/**
	 * Falls back to the systems being processed when the request gives no list of all monitored
	 * systems (see initAllGUIMonitoredSystems).
	 */
	protected Collection<String> allGUIMonitoredSystems = null;
	
	/**
	 * Read once when the class loads, so every processor instance launches with the same
	 * concurrency limit.
	 */
	private final static int maxNumberOfConcurrentTasks = consolidatedHelper.getNumberOfMaxConcurrentTasks();
	
	/**
	 * Holds what was parsed from the request (filters, comparators, collapse/expand states, forced
	 * keys); it is valid only after process(request) has returned true in initProcessor.
	 */
	protected ConsolidatedProcessedRequest processedRequest = new ConsolidatedProcessedRequest();
	
	/**
	 * Results shared by all per-system tasks: classified groups per system and relation, the
	 * sorted shared sets of top-level objects, counters and error systems.
	 */
	protected OrganizedObjects allSystemsOrganizedObjects = new OrganizedObjects();
	
	/**
	 * Keyed by object type, plus system id for per-system reads; entries stay for the life of this
	 * processor, so repeated reads within one request hit the cache.
	 */
	protected DBObjectsCache dbObjectsCache = new DBObjectsCache();
	
	/**
	 * Set in initProcessor and passed to every per-system raw read, so no database read may happen
	 * before initialization.
	 */
	protected UserContext userContext;
	
	public AConsolidatedViewProcessor(MsmsMonitor monitor) {
		this.monitor = monitor;
	}

	
	/**
	 * Returns false, and leaves the shared sets uncreated, when the request type does not match
	 * this processor or processedRequest rejects the request; on success the root-level sorted
	 * sets exist before any system task adds to them.
	 */
	protected boolean initProcessor(AConsolidatedRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("Initializing processor for request " + request.getType() + ".");
		}
		if (!getViewProcessorType().equals(request.getType())) {
			log.error("Cannot process " + request.getType() + " request using " + getViewProcessorType() + " processor.");
			return false;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Processing request " + request.getType() + ".");
		}
		
		// These fields must be set before processedRequest.process and preFetchObjects, since
		// database reads and system lists depend on them.
		userContext = request.getUserContext();
		systems = request.getSystems();
		initAllGUIMonitoredSystems(request);
		boolean res = processedRequest.process(request);
		if (!res) {
			return res;
		}
		if (log.isDebugEnabled()) {
			log.debug("Processing request " + request.getType() + " finished.");
		}
		
		// When there is no root descriptor, no shared sorted set is created here, so subclasses
		// that add top-level objects without one rely on the shared structure creating sets
		// itself.
		ObjectDescriptor rootObjectDescriptor = getRootObjectDescriptor();
		if (rootObjectDescriptor != null) {
			CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType = rootObjectDescriptor.getOrphanHolderType();
			ConsolidatedObjectComparator rootObjectsComparator = processedRequest.getObjectComparator(rootObjectDescriptor.getObjectType());
			// The TreeSet orders root objects with the request's comparator; objects the
			// comparator calls equal are kept only once, even when they come from different
			// systems.
			allSystemsOrganizedObjects.addSharedObjects(rootObjectDescriptor.getObjectType(), new TreeSet<ConsolidatedObject>(rootObjectsComparator));
			
			// The orphan holder stands for a system whose children have no parent, so holder
			// objects get their own sorted set next to the root objects.
			if (orphanHolderType != null) {
				ConsolidatedObjectComparator systemsWithOrphansComparator = processedRequest.getObjectComparator(orphanHolderType);
				allSystemsOrganizedObjects.addSharedObjects(orphanHolderType, new TreeSet<ConsolidatedObject>(systemsWithOrphansComparator));
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Initializing processor for request " + request.getType() + " finished.");
		}
		
		// Called last, once filters and comparators exist, so that subclasses can read objects in
		// one call per system before the parallel tasks start.
		preFetchObjects();
		
		return true;
	}
	
	protected void initAllGUIMonitoredSystems(AConsolidatedRequest request) {
		allGUIMonitoredSystems = request.getAllMonitoredSystems();
		if (allGUIMonitoredSystems == null) {
			allGUIMonitoredSystems = systems;
		}
	}

	/**
	 * This call can be used by derived classes to fetch required objects in a single call (per system)
	 */
	protected void preFetchObjects() {
	}
	
	protected abstract CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType();
	
	
	protected abstract ObjectDescriptor getRootObjectDescriptor();
	
	/**
	 * Returns null when initialization fails; otherwise the order is fixed: per-system organizing,
	 * then cross-system organizing over the results, then the response for the requested window.
	 */
	public AConsolidatedResponse process(AConsolidatedRequest request) {
		// No response is built when initProcessor fails.
		if (!initProcessor(request)) {
			return null;
		}
		
		Collection<String> organizedInParallelSystems = getOrganizedInParallelSystems();
		
		// Passes null as the organized-objects argument; per-system tasks write into the field
		// allSystemsOrganizedObjects through this processor instead.
		organizeObjects(maxNumberOfConcurrentTasks,organizedInParallelSystems ,null);
		
		organizeCrossSystemObjects();
		
		return createResponse(request.getWindowOffset(), request.getWindowSize());
	}
	
	
	/**
	 * The parameter named allSystemsOrganizedObjects hides the field of that name; whatever is
	 * passed goes to the launcher, which runs execute for each system on the monitor's scheduler
	 * with at most numberTasks tasks.
	 */
	protected void organizeObjects(int numberTasks, Collection<String> systems, OrganizedObjects allSystemsOrganizedObjects) {
		MultiSystemsTaskLauncher launcher = new MultiSystemsTaskLauncher(systems ,this ,allSystemsOrganizedObjects,numberTasks,
				monitor.getScheduler());
		launcher.execute();
	}
	
	/** 
	 * This call can exclude systems to treat in parallel as organize objects tasks.
	 * This can be helpful when creating dependency between systems.
	 * 
	 * @return - returns systems to perform organize objects task in parallel
	 */
	protected Collection<String> getOrganizedInParallelSystems() {
		return systems;
	}

	protected void organizeCrossSystemObjects() {
		
	}
	
	@Override
	public void execute(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
		organizeSystemObjects(systemId, param); 
	}

	protected abstract void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param);
	
	/**
	 * Systems that failed during organizing are recorded in the shared results and attached to
	 * every response, whatever the subclass builds.
	 */
	protected AConsolidatedResponse createResponse(int windowOffset, int windowSize) {
		if (log.isDebugEnabled()) {
			log.debug("Creating response for request " + getViewProcessorType() + ".");
		}
		AConsolidatedResponse response = createSpecificTypeResponse(windowOffset, windowSize);
		response.addAllErrorSystems(allSystemsOrganizedObjects.getErrorSystems());
		if (log.isDebugEnabled()) {
			log.debug("Creating response finished for request " + getViewProcessorType() + " finished.");
		}
		return response;
	}
	
	protected abstract AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize);
	


	@Override
	public Collection<IDBObject> getObjectsFromDB(String systemId, DbObjectTypeEnum dbType) 
			throws Exception {
		Collection<IDBObject> res = dbObjectsCache.get(dbType, systemId);
		if (res == null) {
			res = monitor.readRawObjects(userContext, systemId, dbType);
			res = removeManagedObjectsIfNeeded(res);
			dbObjectsCache.put(dbType, systemId, res);
		}
		return res;
	}
	
	@Override
	public IDBObject getObjectFromDB(String systemId, DbObjectTypeEnum objectType, String id) 
			throws Exception {
		// Single-object reads bypass the cache; a null result or a hidden managed object both come
		// back as null.
		IDBObject res = monitor.readRawObjects(userContext, systemId, objectType, id);
		return  canSeeManagedObject(res) ? res : null;
	}
	
	@Override
	public Collection<IDBObject> getObjectsFromDB(String systemId, PersistentDbObjectTypeEnum dbType) 
			throws Exception {
		Collection<IDBObject> res = dbObjectsCache.get(dbType, systemId);
		if (res == null) {
			res = monitor.readRawObjects(systemId, dbType);
			dbObjectsCache.put(dbType, systemId, res);
		}
		return res;
	}
	
	/**
	 * This call reads objects with type dbType from persistent database.
	 * These are cross-systems objects.
	 * If savePerSystemToCache is true, this call also caches the objects per system.
	 * 
	 * @param dbType - object type to read
	 * @param savePerSystemToCache - set to true to cache the objects for each related system as well (can be used later by getObjectsFromDB(String, PersistentDbObjectTypeEnum))
	 * 
	 * @return - objects of type dbType read from persistent database
	 * @throws Exception
	 */
	@Override
	public Collection<IDBObject> getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum dbType, boolean savePerSystemToCache) throws Exception {
		// The cross-system list is cached under the type alone, so a later call with
		// savePerSystemToCache true reuses it and only rebuilds the per-system entries.
		Collection<IDBObject> res = dbObjectsCache.get(dbType);
		if (res == null) {
			res = monitor.readRawObjects(dbType);
			dbObjectsCache.put(dbType, res);
		}
		
		if (savePerSystemToCache && res != null) {
			// save objects per system as well
			APersistentDBTable table = dbType.getTable();
			String systemColumn = table.getSystemColumn();
			// Without a system column the objects cannot be split, so the full list is returned
			// and only the type-level cache entry exists.
			if (systemColumn == null) {
				log.error("Non cross-system object table " + table + " do not have system column.");
				return res;
			}
			
			HashMap<String, List<IDBObject>> objectsPerSystemID = new HashMap<String, List<IDBObject>>();
			
			for (IDBObject object : res) {
				String persistentSystemID = object.getFieldValue(systemColumn);
				// Each object's system column holds a persistent id; objects whose id maps to no
				// system are left out of every per-system entry.
				String objectSystemID = getSystemIDByPersistentID(persistentSystemID);
				if (objectSystemID != null) {
					List<IDBObject> systemObjects = objectsPerSystemID.get(objectSystemID);
					if (systemObjects == null) {
						systemObjects = new ArrayList<IDBObject>();
						objectsPerSystemID.put(objectSystemID, systemObjects);
					}
					systemObjects.add(object);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Could not convert system persistent id + " + persistentSystemID + " to system id.");
					}
				}
			}
			// Each put replaces any earlier per-system entry for this type, so systems with no
			// matching object keep whatever was cached for them before.
			for (String systemID : objectsPerSystemID.keySet()) {
				List<IDBObject> systemObjects = objectsPerSystemID.get(systemID);
				dbObjectsCache.put(dbType, systemID, systemObjects);
			}
		}
		
		return res;
	}
	
	
	/**
	 *  returns the system id of a persistent id.
	 *
	 * @param perssitentId
	 * @return
	 */
	@Override
	public String getSystemIDByPersistentID(String perssitentId) {
		return monitor.getSystemIdByPersistentId(perssitentId);
	}

	
	@Override
	public String getSystemNameBySystemID(String systemId) {
		// Returns null for an unknown system id instead of failing.
		SystemState system = monitor.getSystem(systemId) ;
		return system == null ? null : system.getMachineName();
	}
	
	@Override
	public SystemState getSystemBySystemID(String systemId) {
		SystemState state = monitor.getSystem(systemId);
		return state;
	}
	
	@Override
	public VersionRange.VersionEnum getSystemVersion(String systemId) {
		SystemState system = monitor.getSystem(systemId);
		return system == null ? null : system.getSystemVersionEnum();
	}

	@Override
	public String getSystemIdByTargetId(String srcSystemId, String targetId) {
		return monitor.getSystemIdByTargetId(srcSystemId, targetId);
	}

	@Override
	public String getNumericIDValueAsHexadecimal(String systemId, String value) {
		return monitor.getNumericIDValueAsHexadecimal(systemId, value);
	}

	
	
	protected void organizeObjects(String systemId, ObjectDescriptor[] objectDescriptos, boolean handleNonTopLevels, boolean handleTopLevel) throws Exception {
		
		Map<String, AGroupOfObjects> currentToChildClassification = null;
		int lowestLevel = handleNonTopLevels ? objectDescriptos.length - 1 : 0;
		int highestLevel = handleTopLevel ? 0 : 1;
		
		for (int index = lowestLevel ; index >= highestLevel ; --index) {
			// go bottom up over the levels
			int childIndex = index + 1;
			int parentIndex = index - 1;
			
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType = objectDescriptos[index].getObjectType();
			
			CommonTypes.CONSOLIDATED_OBJECT_TYPE childObjectType = null;
			CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType = null;
			CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType = null;
				
			// For a non-deepest level, the child level's groups are read back from the shared
			// results; when the child level was skipped in this call (handleNonTopLevels false),
			// they must have been stored by an earlier call for the same system.
			if (index < objectDescriptos.length-1) {
				childObjectType = objectDescriptos[childIndex].getObjectType();
				ObjectsRelations.ObjectsRelationInfo currentToChildRelationInfo = 
					ObjectsRelations.instance().getObjectsRelationInfo(childObjectType, objectType);
				currentToChildClassification = 
					allSystemsOrganizedObjects.getClassifiedObjects(systemId, currentToChildRelationInfo);
			}
			
			if (index > 0) {
				parentObjectType = objectDescriptos[parentIndex].getObjectType();
				orphanHolderType = objectDescriptos[parentIndex].getOrphanHolderType();
			}
			
			// The filter for this level can depend on the children's classification, which is why
			// the bottom-up order matters.
			IObjectFilter filter = getFilter(objectType, childObjectType, parentObjectType, orphanHolderType, systemId, currentToChildClassification);
			
			IObjectFilter filterAfterModify = processedRequest.getObjectAfterModifyFilter(objectType);
			
			IObjectModifier modifier = getModifier(objectType, systemId);
			
			AbstractObjectFetcher fetcher = getFetcher(objectType, systemId);

			// Stopping here leaves this level and every level above it unorganized for this
			// system, while deeper levels are already stored.
			if (fetcher == null) {
				log.error("No fetcher defined for objects " + objectType + ".");
				return;
			}

			Collection<ConsolidatedObject> consolidatedObjects = new LinkedList<ConsolidatedObject>();
			// Fetched objects are appended to consolidatedObjects; the returned count is the
			// number that passed the filter, which can differ from the list size because objects
			// may be kept for other reasons, such as forced pass.
			int passedFilterObjects = fetcher.getObjects(this, systemId, filter, filterAfterModify, modifier, consolidatedObjects);
			
			if (log.isDebugEnabled()) {
				log.debug(objectType + " fetched (passed filter: " + consolidatedHelper.collectionCountToLog(consolidatedObjects) 
						+ ", passed filter): " + passedFilterObjects + ", system: " + systemId + ").");
			}
			
			// a complementary fetcher may add more objects of the same type
			fetcher = getComplementaryFetcher(objectType, systemId);
			if (fetcher != null) {
				// The complementary fetcher shares the same filters, modifier and output list, so
				// its objects are classified and counted together with the main ones.
				passedFilterObjects += fetcher.getObjects(this, systemId, filter, filterAfterModify, modifier, consolidatedObjects);
			}
			
			// Every level but the top is grouped under its parent's join value instead of being
			// stored as a flat list.
			if (index > 0) {
				ObjectsRelations.ObjectsRelationInfo objectsRelationInfo = 
					ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
				if (objectsRelationInfo == null) {
					log.error("No relation defined between objects " + objectType + " and " + parentObjectType + ".");
					return;
				}
				
				orphanHolderType = objectDescriptos[parentIndex].getOrphanHolderType();
				IGroupFactory groupFactory = getGroupObjectsFactory(objectType, parentObjectType, orphanHolderType, systemId);
				// Groups are keyed by each object's value for the child attribute of the relation,
				// which is the parent's join value or the relation's orphan value.
				ObjectClassifier classifier = new ObjectClassifier(groupFactory, objectsRelationInfo.getChildAttrName());
				
				Map<String, AGroupOfObjects> parentToCurrentObjects = classifier.classifyObjects(consolidatedObjects);
				
				if (log.isDebugEnabled()) {
					log.debug(objectType + " classified (" + parentObjectType + " fields: " + parentToCurrentObjects 
							+ ", system: " + systemId + ").");
				}
				
				// Stored per system and relation, where the next level up reads it as its child
				// classification.
				allSystemsOrganizedObjects.addClassifiedObjects(systemId, objectsRelationInfo, parentToCurrentObjects);
				if (!skipUpdateCounters(objectType)) {
					allSystemsOrganizedObjects.addToTotalObjectsCounters(objectType, consolidatedObjects.size(), passedFilterObjects);
				}
				 
				// The orphan holder belongs to the parent level, so it is added while the child
				// level is being classified, using the group at the orphan value.
				if (orphanHolderType != null) {
					handleOrphanHolder(orphanHolderType, systemId, objectsRelationInfo.getOrphanValue(), parentToCurrentObjects);
				}
			} else {
				// Top-level objects go into the shared sorted set for their type across all
				// systems, rather than into per-system groups.
				allSystemsOrganizedObjects.addCollectionToSharedObjects(objectType, consolidatedObjects);
				if (!skipUpdateCounters(objectType)) {
					allSystemsOrganizedObjects.addToTotalObjectsCounters(objectType, consolidatedObjects.size(), passedFilterObjects);
				}
			}
		}
		
	}

	protected AbstractObjectFetcher getComplementaryFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) {
		return null;
	}


	protected void handleOrphanHolder(CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId,
			String orphanValue, Map<String, AGroupOfObjects> parentToCurrentObjects) {
		AGroupOfObjects orphans = parentToCurrentObjects.get(orphanValue);
		if (orphans != null) {
				if (log.isDebugEnabled()) {
					log.debug("Orphan holder type exist with for system: " + systemId + ". Adding orphasnt holder object " + orphanHolderType + ".");
				}
				
				ConsolidatedObject orphanHolderObject = new SystemConsolidatedObject(systemId, orphanHolderType);
				IObjectFilter orphanHolderFilter = processedRequest.getObjectFilter(orphanHolderType);
				boolean orphanHolderPassesFilter = orphanHolderFilter == null || orphanHolderFilter.isPassedFilter(orphanHolderObject);
				if ((orphanHolderPassesFilter && orphans.getTotalNumberOfObjects() > 0) || 
						((orphans.getNumberOfObjectsPassedFilter() > 0) && !processedRequest.getIgnoreChildren(orphanHolderType))) {
					allSystemsOrganizedObjects.addObjectToSharedObjects(orphanHolderType, orphanHolderObject);
				}
		}
	}
	

	protected void organizeObjects(String systemId, ObjectDescriptor[] objectDescriptos) throws Exception {
		
		if (log.isDebugEnabled()) {
			log.debug("Organizing system " + systemId + " objects. Request type: " + getViewProcessorType() + ".");
		}
		
		organizeObjects(systemId, objectDescriptos, true, true); 
		
		if (log.isDebugEnabled()) {
			log.debug("Organizing system " + systemId + " objects. Request type: " + getViewProcessorType() + " finished.");
		}
		
	}

	/**
	 * Default fetcher is looked up by object type alone; subclasses can choose one per system.
	 */
	protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		return SingleObjectFetchersCollection.getSingleObjectFetcher(objectType);
	}

	protected boolean skipUpdateCounters(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType) throws Exception {
		return false;
	}

	protected IObjectFilter getFilter(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE childObjectType,
			CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderrType, String systemId,
			Map<String, AGroupOfObjects> currentToChildClassification) throws Exception {

		IObjectFilter userFilter = processedRequest.getObjectFilter(objectType);
		
		boolean ignoreChildren = processedRequest.getIgnoreChildren(objectType);
		
		IObjectFilter res = userFilter;
		if (!ignoreChildren && userFilter != null) {
			IObjectFilter hasChildrenPassedFilter = getObjectTypeSpecificHasChildrenFilter(systemId, objectType);
			// A subclass filter replaces the default test, which accepts objects whose parent join
			// value is a key of a child group that had objects passing the filter.
			if (hasChildrenPassedFilter == null && childObjectType != null) {
				ObjectsRelations.ObjectsRelationInfo objectsRelationInfo = ObjectsRelations.instance().getObjectsRelationInfo(childObjectType, objectType);
				if (objectsRelationInfo == null) {
					log.error("No relation defined between objects " + childObjectType + " and " + objectType + ".");
					return null;
				}

				Set<String> objectKeysHavingChidrenPassedFilter 
				= consolidatedHelper.getClassificationKeysPassedFilter(currentToChildClassification);
				hasChildrenPassedFilter = new ObjectInListFilter(objectKeysHavingChidrenPassedFilter, objectsRelationInfo.getParentAttrName());
			}
			if (hasChildrenPassedFilter != null) {
				res = new OrObjectFilter(userFilter, hasChildrenPassedFilter);
			}
		}


		// Forced-pass widening applies only to levels with a parent, and only when some filter is
		// in force.
		if (res != null && parentObjectType != null) {
			ObjectsRelations.ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
			if (currentToParentRelation == null) {
				log.error("No relation defined between objects " + objectType + " and " + parentObjectType + ".");
				return null;
			}

			IObjectFilter forceChildrenPassFilter = getForcePassFilter(objectType, parentObjectType, orphanHolderrType, systemId);
			if (forceChildrenPassFilter != null) {
				IObjectFilter mainFilter = res;
				// Example: with user filter F, a child filter C and a force filter P, the result
				// is P or (F or C).
				res = new OrObjectFilter(forceChildrenPassFilter, mainFilter);
			}

		}
		return res;
	}


	protected IObjectFilter getObjectTypeSpecificHasChildrenFilter(String systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType) throws Exception {
		return null;
	}


	protected IObjectFilter getForcePassFilter(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType,
			CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {

		if (log.isDebugEnabled()) {
			log.debug("Create force pass filter for object type " + objectType 
					+ " according to parent type " + parentObjectType + " (system " + systemId + ").");
		}
		Set<String> forcedPassFilterChildrenFieldValues = null;
		
		ObjectsRelations.ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
		
		Set<String> forcedPassFilterParentPrimaryKeys = 
			getForcePassFilterPrimaryKeys(objectType, parentObjectType, systemId);
		
		if (forcedPassFilterParentPrimaryKeys != null) {
			forcedPassFilterChildrenFieldValues = 
				consolidatedHelper.primaryKeysToParentJoinFieldValues(forcedPassFilterParentPrimaryKeys, objectType, parentObjectType, systemId, this);			
		}
		
		if (orphanHolderType != null) {
			boolean orphanHolderForcePassFilter 
				= isOrphansForcedToPassFilter(objectType, orphanHolderType, systemId);
			if (orphanHolderForcePassFilter) {
				// The set may still be null when no parent keys were forced, so it is created
				// before the orphan value is added.
				if (forcedPassFilterChildrenFieldValues == null) {
					forcedPassFilterChildrenFieldValues = new HashSet<String>();
				}
				String orphanHolderValue = currentToParentRelation.getOrphanValue();
				forcedPassFilterChildrenFieldValues.add(orphanHolderValue);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Force pass filter for object type " + parentObjectType + 
					" children are: " + forcedPassFilterChildrenFieldValues + " (system " + systemId + ").");
		}
		
		if (forcedPassFilterChildrenFieldValues != null) {
			return new ObjectInListFilter(forcedPassFilterChildrenFieldValues, currentToParentRelation.getChildAttrName());
		}

		return null;
	}


	protected Set<String> getForcePassFilterPrimaryKeys(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType,
			String systemId) {		
		return processedRequest.getForcePassFilterPrimaryKeys(parentObjectType, systemId);
	}



	protected boolean isOrphansForcedToPassFilter(
			CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, 
			CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType,
			String systemId) {		
		return processedRequest.isSystemObjectTypeForcedToPassFilter(orphanHolderType, systemId);
	}


	/**
	 * Combines the modifier computing fields the comparator needs with any view-specific modifier;
	 * when both exist, the view-specific one is added first, and when neither exists the result is
	 * null.
	 */
	protected IObjectModifier getModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		IObjectModifier calculatedFieldsModifier = processedRequest.getObjectModifierForComperator(systemId, objectType, this);
		IObjectModifier specificViewModifier = getSpecificViewModifier(objectType, systemId);
		
		if (calculatedFieldsModifier == null) {
			return specificViewModifier;
		}
		
		if (specificViewModifier == null) {
			return calculatedFieldsModifier;
		}
		
		MultiObjectModifier res = new MultiObjectModifier();
		res.addModifier(specificViewModifier);
		res.addModifier(calculatedFieldsModifier);
		
		return res;
	}
	
	
	protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		return null;
	}
	
	protected IGroupFactory getGroupForCrossSystemObjectsFactory(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType) {
		// Cross-system objects use the fixed id CROSS_SYSTEM wherever a system id is needed for
		// collapse state and key lookups.
		return getGroupObjectsFactory(objectType, parentObjectType, orphanHolderType, "CROSS_SYSTEM");
	}

	protected IGroupFactory getGroupObjectsFactory(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
		
		if (log.isDebugEnabled()) {
			log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is " + parentObjectType + ".");
		}
		
		SortedGroupOfObjects.ObjectsCountersFactory countedFactory = new SortedGroupOfObjects.ObjectsCountersFactory();
		
		boolean allRootObjectsCollapsed = areAllRootObjectsCollapsed(systemId);
		if (allRootObjectsCollapsed) {
			return countedFactory;
		}
		
		APredicate predicate =  
			createCollapseExpandPredicate(objectType, parentObjectType, orphanHolderType, systemId);
	
		ConsolidatedObjectComparator comperator = processedRequest.getObjectComparator(objectType);
		SortedGroupOfObjects.SortedGroupFactory sortedGroupFactory = new SortedGroupOfObjects.SortedGroupFactory(comperator);
		
		ConditionalGroupFactory groupFactory = new ConditionalGroupFactory(predicate, sortedGroupFactory, countedFactory);
		
		if (log.isDebugEnabled()) {
			log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is " + parentObjectType + " finished.");
		}
		
		return groupFactory;
	}
	
	

	protected APredicate createCollapseExpandPredicate(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
		
		CollapseExpandStatesHandler collapseExpandHandler = processedRequest.getCollapseExpandHandler();
		
		boolean isDefaultExpanded
			= collapseExpandHandler.isDefaultStateExpanded(parentObjectType);
		
		Set<String> exceptionsPrimaryKeys = 
			collapseExpandHandler.getExceptionObjectsPrimaryKeys(parentObjectType, systemId);
		
		Set<String> exceptionsAsParentJoinField =
			consolidatedHelper.primaryKeysToParentJoinFieldValues(exceptionsPrimaryKeys, objectType, parentObjectType, systemId, this);
		
		
		ObjectsRelations.ObjectsRelationInfo currentToParentRelation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, parentObjectType);
		
		if (orphanHolderType != null) {
			String orphanValue = currentToParentRelation.getOrphanValue();
			boolean orphanHolderExpanded = collapseExpandHandler.isOrphanHolderExpanded(orphanHolderType, systemId);
			// The orphan value is treated like a parent key: when the orphan holder's state
			// differs from the default, it joins the exceptions, e.g. default expanded and holder
			// collapsed adds the orphan value so orphans fail the not-contains test.
			if (isDefaultExpanded != orphanHolderExpanded) {
				if (exceptionsAsParentJoinField == null) {
					exceptionsAsParentJoinField = new HashSet<String>();
				}
				exceptionsAsParentJoinField.add(orphanValue);
			}
		}
		APredicate predicate = isDefaultExpanded ?
				new APredicate.SetNotContainsPredicate(exceptionsAsParentJoinField) :
					new APredicate.SetContainsPredicate(exceptionsAsParentJoinField);

		return predicate;
	}
	

	protected boolean areAllRootObjectsCollapsed(String systemId) {
		return false;
	}
	
	@Override
	public Collection<IDBObject> getModules(String systemId) {
		
		Collection<IDBObject> modules = null;
		try {
			modules = getObjectsFromDB(systemId, DbObjectTypeEnum.MODULE);
		} catch (Exception e) {
			log.error("Failed to get system " + systemId + " modules from database.", e);
		}
		return modules;
	}
	
	
	private boolean isShowManagedObjects() {
		return processedRequest.getRequest().isShowManagedObjects();
	}
	
	/**
	 * When the request shows managed objects every object passes, null included; otherwise null is
	 * refused and an object is hidden only when its managed field equals yes exactly, so a missing
	 * field or No stays visible.
	 */
	private  boolean canSeeManagedObject(IDBObject object) {
		if (isShowManagedObjects()) {
			return true;
		}
		
		if (object == null) {
			return false;
		}
		String isManaged = object.getFieldValue("managed");
		return !"yes".equals(isManaged);
	}
	
	
	/**
	 * Returns the input collection unchanged when managed objects are shown, otherwise a new list
	 * of the visible objects; an empty input gives an empty list.
	 */
	private Collection<IDBObject> removeManagedObjectsIfNeeded(Collection<IDBObject> objects) {
		if (isShowManagedObjects()) {
			return objects;
		}
		List<IDBObject> res = new ArrayList<IDBObject>();
		for (IDBObject object : objects) {
			if (canSeeManagedObject(object)) {
				res.add(object);
			}
		}
		return res;
	}
	
	
	
}
