package com.obtaren.msms.engine;

import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.PersistentDBCachedData;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.utils.GeneralOperations;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Search index keyed by SearchKey and ordered by the subclass comparator. addEntry and removeEntry
 * change only backgroundIndex, and searches read only index until shiftIndex replaces it.
 * getComparator is called from the field initializers before the subclass constructor runs, so it
 * must not depend on subclass instance fields.
 */
public abstract class SearchSortedDB implements ISearchDB {

	long lastIndexShiftTime = System.currentTimeMillis();
	static Logger log = Logger.getLogger(SearchSortedDB.class);
	long searchUpdateInterval = 5000;
	MsmsMonitor msmsMonitor = null;
	
	// TreeMap for search is not synchronized and used for background updates on the sorted index
	protected TreeMap<SearchKey, Map<String, String>> backgroundIndex = 
		new TreeMap<SearchKey, Map<String, String>>(getComparator());
	
	// TreeMap for search is not synchronized. 
	// This index is exposed to searches and is replaced by a copy of the backgroundIndex on shiftIndex

	protected TreeMap<SearchKey, Map<String, String>> index = 
		new TreeMap<SearchKey, Map<String, String>>(getComparator());
	
	/**
	 * msmsMonitor must be non-null, because the update interval is read from it here and it is
	 * used again during searches.
	 */
	public SearchSortedDB(MsmsMonitor msmsMonitor) {
		this.msmsMonitor = msmsMonitor;
		searchUpdateInterval = msmsMonitor.getSearchUpdateInterval();
	}

	@Override
	public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes,
								String searchString, int maxResults, ISearchEngine.OrderingScheme order, UserContext userContext) {
		SearchAttributes searchAttributes = new SearchAttributes(machineNames, objectTypes, searchString, null);
		return search(searchAttributes, maxResults, order, userContext);
	}

	@Override
	public SearchResults search(SearchAttributes searchAttributes, int maxResults, ISearchEngine.OrderingScheme order,
			UserContext userContext) {
		List<SearchAttributes> searchAttributesList = new LinkedList<SearchAttributes>();
		searchAttributesList.add(searchAttributes);
		return search(searchAttributesList, maxResults, order, userContext);
	}

	/**
	 * Walks the index in key order, or in reverse for any ordering other than ASCENDING. Each
	 * entry is judged by the first attribute set it passes. Every visible match is counted in the
	 * total, but only the first maxResults are added to the results, so maxResults 0 returns no
	 * results while still reporting the full count.
	 */
	@Override
	public SearchResults search(List<SearchAttributes> searchAttributesList,
			int maxResults, ISearchEngine.OrderingScheme order, UserContext userContext) {
		long startTime = System.currentTimeMillis();
		int total = 0;
		SearchResults results = new SearchResults();
		Set<Map.Entry<SearchKey, Map<String, String>>> entries = null;
		// order must be non-null, since equals is called on it.
		if(order.equals(ISearchEngine.OrderingScheme.ASCENDING))
			entries = index.entrySet();
		else
			entries = index.descendingMap().entrySet();
		// Worked out once per attribute set rather than once per entry, because it queries the CS
		// CG manager for every machine.
		boolean[] searchAttrSupportsCSCGsAndCSSGs = new boolean[searchAttributesList.size()];
		for(int i = 0 ; i < searchAttributesList.size() ; i++) {
			SearchAttributes searchAttributes = searchAttributesList.get(i);
			searchAttrSupportsCSCGsAndCSSGs[i] = isSupportsCCCGsAndCSSGs(searchAttributes);
		}
		
		// Fetched at most once per search, and only when a CS CG or CS SG entry is first met.
		// While it stays null, getUpdatedObject adds no systems field.
		Map<String, Set<String>> systemsByCrossSystemCGID = null;
		// One matcher for the whole search, so mirror couples are paired across all results of
		// this call.
		MirroringObjectsCoupleMatcher coupleMatcher = new MirroringObjectsCoupleMatcher(msmsMonitor);
	
		for (Map.Entry<SearchKey, Map<String, String>> entry : entries) {
			// The entry is handled by the first search attributes it passes
			for(int i = 0 ; i < searchAttributesList.size() ; i++) {
				SearchAttributes searchAttributes = searchAttributesList.get(i);
				if(searchAttrSupportsCSCGsAndCSSGs[i]) {
					// check if we need to show the CS CG or CS SG
					String type = entry.getValue().get(SearchUtils.OBJECT_TYPE);
					if(PersistentDbObjectTypeEnum.CS_CONS_GROUP.getRelatedDbObjectType().getDBName().equals(type) || 
							PersistentDbObjectTypeEnum.CS_SNAP_GROUP.getRelatedDbObjectType().getDBName().equals(type)) {
						if(systemsByCrossSystemCGID == null)
							systemsByCrossSystemCGID = CscgAndCssgManager.instance().getCrossSystemCGsSystems(msmsMonitor, userContext);
						boolean doShow = isShowCrossSystemCGOrSnapGroup(entry.getValue(), searchAttributes, systemsByCrossSystemCGID);
						// continue moves on to the next attribute set for the same entry, not to
						// the next entry.
						if(!doShow)
							continue; // do not show this object, check against the other search strings (if exist)
					}
				}
					
				Map<String, String> objectProperties = getUpdatedObject(entry.getValue(), systemsByCrossSystemCGID, userContext);
				if (searchAttributes.isObjectPassTheSearch(objectProperties)) {
					if(userPrivilegedToSeeObject(userContext, objectProperties, searchAttributesList)) {
						boolean markedToDelete = false;
						// Matches beyond maxResults are only counted, never added or passed to the
						// couple matcher.
						if (total < maxResults) {
							results.addResult(objectProperties);
							markedToDelete = coupleMatcher.handleMirroringObject(results, objectProperties);
						}
						// Avoid wrong count if result is marked to be deleted.
						if(!markedToDelete) {
							total++;
						}
					}
					// The object pass the search - no need to check the object against any other search attributes
					break;
				}
			}
		}
		results.setTotalNumberOfMatchingObjects(total);
		if (log.isDebugEnabled()) {
			for(SearchAttributes searchAttributes : searchAttributesList)
				log.debug("Search for " + searchAttributes.getSearchFilters() + " in "
					+ (searchAttributes.getMachineNames()==null ? "all machines " : "machine "
							+ Arrays.toString(searchAttributes.getMachineNames().toArray()))
					+ " in "
					+ (searchAttributes.getObjectTypes() == null ? "all types "
							: searchAttributes.getObjectTypes()) + " found " + total
					+ " results and took " + (System.currentTimeMillis() - startTime)
					+ " ms");
		}
		return results;
	}
	
	/**
	 * No CS CG manager means no support. A null machine list means all systems, which counts as
	 * supported.
	 */
	private boolean isSupportsCCCGsAndCSSGs(SearchAttributes searchAttr) {
		if(CscgAndCssgManager.instance() == null)
			return false;
		Collection<String> systemIDs = searchAttr.getMachineNames();
		if(systemIDs == null)
			return true;
		
		for(String systemID : systemIDs) {
			if(CscgAndCssgManager.instance().isCSCGSupported(systemID))
				return true;
		}
		return false;
	}
	
	/**
	 * CS SG and mirrored-volume entries are rewritten on a copy, so the PARENT change does not
	 * alter the map held in the index. A CS CG entry that gets systems is also copied. Other
	 * entries return the same map object.
	 */
	private Map<String, String> getUpdatedObject(Map<String, String> objectProperties, 
			Map<String, Set<String>> systemsByCrossSystemCGID, UserContext userContext) {
		Map<String, String> res = objectProperties;
		String type = objectProperties.get(SearchUtils.OBJECT_TYPE);
		Set<String> systemIDs = null;
		if(PersistentDbObjectTypeEnum.CS_CONS_GROUP.getRelatedDbObjectType().getDBName().equals(type)) {
			String crossSystmCGID = objectProperties.get(SearchUtils.OBJECT_ID);
			if(systemsByCrossSystemCGID != null)
				systemIDs = systemsByCrossSystemCGID.get(crossSystmCGID);
		}
		else if(PersistentDbObjectTypeEnum.CS_SNAP_GROUP.getRelatedDbObjectType().getDBName().equals(type)) {
			// need to copy the content of the objectProperties and update the Parent with the CSCG name,
			// as now the Parent of the CS SG is CS CG ID.
			
			res = new HashMap<String, String>();
			res.putAll(objectProperties);
			String crossSystmCGID = objectProperties.get(SearchUtils.PARENT);  // the parent of a CS SG is the CS CG ID
			String crossSystmCGName = PersistentDBCachedData.instance().getCscgName(crossSystmCGID);
			
			if(crossSystmCGName != null)
				res.put(SearchUtils.PARENT, crossSystmCGName);   // set the parent name
			
			if(systemsByCrossSystemCGID != null)
				systemIDs = systemsByCrossSystemCGID.get(crossSystmCGID);
		}
		else if(DbObjectTypeEnum.REMOTE_MIRROR.getDBName().equals(type)) {
			res = getUpdatedMirroredVolumeObject(objectProperties, userContext);
		}
		// The key written here is SearchUtils.SYSTEMS, whose value begins with a space.
		if(systemIDs != null) {
			if(res == objectProperties)
				res = new HashMap<String, String>(objectProperties);
			String systemsAsString = GeneralOperations.setToString(systemIDs);
			res.put(SearchUtils.SYSTEMS, systemsAsString);
		}
		return res;
	}
	
	public abstract Comparator<? super SearchKey> getComparator();

	@Override
	public void shiftIndex() {
		// Shallow copy: later put and remove calls on backgroundIndex do not reach index, but both
		// maps share the same key and property-map objects.
		index = (TreeMap<SearchKey, Map<String, String>>) backgroundIndex.clone();
	}

	@Override
	public void removeEntry(SearchKey searchKey) {
		if (log.isDebugEnabled()) 
			log.debug("REMOVE change, key: "	+ searchKey);
		backgroundIndex.remove(searchKey);
	}

	@Override
	public void addEntry(SearchKey searchKey, SearchEngineChangesQueue.SearchChangeObject changeObject) {
		if (log.isDebugEnabled()) 
			log.debug("ADD entry: key: " + searchKey + 
							", object: " + changeObject.toString());
		backgroundIndex.put(searchKey, changeObject.properties); 
	}

	/**
	 * Objects with no type pass. CROSS_SYSTEM objects pass without a lookup unless they are
	 * three-way mirrors. Any other object passes only if the user's raw read returns it, and a
	 * DbException counts as not visible.
	 */
	private boolean userPrivilegedToSeeObject(UserContext userContext, Map<String, String> objectProperties, List<SearchAttributes> searchAttributesList) {
		boolean userPrivilegedToSeeObject = true;
		String objectTypeAsStr = objectProperties.get(SearchUtils.OBJECT_TYPE);
		if (objectTypeAsStr != null) {
			DbObjectTypeEnum objectType = DbObjectTypeEnum.getObjectType(objectTypeAsStr);
			String objectID = objectProperties.get(SearchUtils.OBJECT_ID);
			String systemID = objectProperties.get(SearchUtils.SYSTEM);
			if("CROSS_SYSTEM".equals(systemID) && objectType != DbObjectTypeEnum.THREE_WAY_MIRROR) { // Cross system objects always passes the security filter
				return true;
			}
			try {
				if (objectType == DbObjectTypeEnum.GLOBAL_DOMAIN) {
					return msmsMonitor.isShowGlobalDomain(systemID, userContext);
				} else {
					IDBObject idbObject = msmsMonitor.readRawObjects(userContext, systemID, objectType, objectID);
					userPrivilegedToSeeObject = (idbObject != null);
					
					// A three-way mirror that was read is still hidden unless some in-scope system
					// shows the user its volume. If the loop finds none, the result stays false.
					if (objectType == DbObjectTypeEnum.THREE_WAY_MIRROR && userPrivilegedToSeeObject) {

						// 3 way mirror consists of systems, show the mirror only if the user can see its volume on one of the systems in scope
						userPrivilegedToSeeObject = false;

						for (String twSystem : ThreeWayMirroringManager.SYSTEM_KEY_PREFIXES) {
							String key = ThreeWayMirroringManager.getSystemIdKeyForSystem(twSystem);
							String systemId = idbObject.getFieldValue(key);
							// If the system is not in the expected search scope, no point in validating the access to it
							if(isInScope(systemId,searchAttributesList)){
								// we do not have xclis for systems from another domain,
								// but we do have filtered ids of volumes the user have access to.
								// We use these volume ids to check for such access
								key = ThreeWayMirroringManager.getVolumeIdKeyForSystem(twSystem);
								String volumeId = idbObject.getFieldValue(key);
								
								// A system slot with no volume id cannot grant access, so the next
								// slot is tried.
								if (volumeId == null) {
									continue;
								}
								// Did this user filtered in this volume? if yes return true and this object passes privilege test
								if(msmsMonitor.readRawObjects(userContext, systemId, DbObjectTypeEnum.VOLUME, volumeId) != null) {
									return true;
								}							
							}
						}
					}
				}
			}
			catch (DbException e) {
				log.warn("Failed to get " + objectTypeAsStr + " object " + objectID + " from system " + systemID);
				userPrivilegedToSeeObject = false;
			}
		}
		return userPrivilegedToSeeObject;
	}
	
	/*
	 * Check if systemId belongs to search scope defined under searchAttributesList
	 */
	private boolean isInScope(String systemId, List<SearchAttributes> searchAttributesList) {
		// A null system id or a null attribute list is never in scope.
		if(systemId ==null  || searchAttributesList == null)
			return false;
		for(SearchAttributes searchAttr : searchAttributesList) {
			Collection<String> machines = searchAttr.getMachineNames();
			if(machines == null)
				return true;  // all systems in scope
			if(machines.contains(systemId))
				return true;  // found in scope
		}
		return false; // not in scope
	}
	
	/**
	 * systemsByCrossSystemCGID must be non-null here. The caller fetches it before the first call.
	 */
	private boolean isShowCrossSystemCGOrSnapGroup(Map<String, String> objectProperties,
                                                   SearchAttributes searchAttributes, Map<String, Set<String>> systemsByCrossSystemCGID) {
		String crossSystemCGID = null;
		String type = objectProperties.get(SearchUtils.OBJECT_TYPE);
		if (PersistentDbObjectTypeEnum.CS_CONS_GROUP.getRelatedDbObjectType().getDBName().equals(type)) {
			crossSystemCGID = objectProperties.get(SearchUtils.OBJECT_ID);
		} else if (PersistentDbObjectTypeEnum.CS_SNAP_GROUP.getRelatedDbObjectType().getDBName().equals(type)) {			
			crossSystemCGID = objectProperties.get(SearchUtils.PARENT);
		} else {
			return false;  // not CS CG or CS SG
		}
		Set<String> crossSystemCGSystems = systemsByCrossSystemCGID.get(crossSystemCGID);
		// An unmapped id, or any system reported as "~SYSTEM_UNKNOWN~", always shows the group,
		// whatever the searched machines.
		if (crossSystemCGSystems == null || crossSystemCGSystems.contains("~SYSTEM_UNKNOWN~")) {
			return true; // show CS CG (no real system is involved in this object, or one of its systems is unknown)
		}
		
		Collection<String> searchSystems = searchAttributes.getMachineNames();
		// With no machine filter, a group whose system set is empty is hidden.
		if (searchSystems == null) {
			// Search for all systems, show if the object has any system
			return  !crossSystemCGSystems.isEmpty(); 
		}

		// Show only if this CS CG or CS SG has at least one system in the search systems
		for (String systemID : crossSystemCGSystems) {
			if(searchSystems.contains(systemID)) 
				return true;
		}
		return false;
	}
	
	
	/**
	 * An xmirror id takes precedence over the consistency-group lookup. Any exception during the
	 * lookups is logged and the entry is returned unchanged.
	 */
	private Map<String, String> getUpdatedMirroredVolumeObject(Map<String, String> object, UserContext userContext) {
		/*
		 * Find if the volume is in an xmirror or a mirrored cg. If so set the parent to its name.
		 */
		Map<String, String> res = object;
		String volumeID = object.get("local_volume_id");
		if(volumeID != null && !volumeID.isEmpty()) {
			try {
				String machineId = object.get(SearchUtils.SYSTEM);
				String xMirrorID = object.get("xmirror_uid");
				
				if(xMirrorID != null && !xMirrorID.isEmpty()) {
					IDBObject xmirror = msmsMonitor.readRawObjects(userContext, machineId, DbObjectTypeEnum.XMIRROR, xMirrorID);
					if(xmirror != null && !xmirror.isEmpty()) {
						res = new HashMap<String, String>();
						res.putAll(object);
						String xMirrorName = xmirror.getFieldValue("name");
						res.put(SearchUtils.PARENT, xMirrorName);
						return res;
					}
					
					
				}
				
				else {
				
					IDBObject volume = msmsMonitor.readRawObjects(userContext, machineId, DbObjectTypeEnum.VOLUME, volumeID);
					if(volume != null && !volume.isEmpty()) {
						String cgName = volume != null ? volume.getFieldValue("cg_name") : null;
						if(cgName != null && !cgName.isEmpty()) {
							String cgId = volume.getFieldValue("cg_id");
							IDBObject cg = msmsMonitor.readRawObjects(userContext, machineId, DbObjectTypeEnum.CONSISTENCY_GROUP, cgId);
							String mirrored = cg.getFieldValue("mirrored");
							if("yes".equals(mirrored)) {
								res = new HashMap<String, String>();
								res.putAll(object);
								res.put(SearchUtils.PARENT, cgName);
								// Example: CG id "12" on machine "m1" gives "12~m1".
								res.put("MIRRORED_CG_ID", cgId+"~"+machineId); // we need the machine ID (the local machine) to detect later the mirror couples
							}
						}
					}
				}
			}
			catch(Exception e) {
				log.error("Exception while handling REMOTE_MIRROR change", e);
			}
		}
		return res;
	}
}
