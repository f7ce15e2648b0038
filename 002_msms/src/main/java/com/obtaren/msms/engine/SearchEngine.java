/*
 * Maintains in-memory search indexes over monitored objects and answers searches against them.
 * Callers never touch the indexes directly: addChange, removeSystem and removeType only enqueue
 * work on a change queue. A background "SearchUpdatesPoller" thread drains that queue and applies
 * each change to every registered search DB through updateIndex. Every SEARCH_UPDATE_INTERVAL
 * milliseconds, the thread also calls shiftIndex on each DB. Two sorted DBs are registered,
 * ordered by name-then-system and by system-then-name. Searches go straight to the DB of the
 * requested scheme. Within this class, mapObjectIdsToSearchKeys is read and written only by the
 * poller thread. It lets removals find the key an object was last indexed under.
 */
package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is the implementation of the search engine 
 */
public class SearchEngine implements ISearchEngine {

	Logger log = Logger.getLogger(SearchEngine.class);

	/**
	 * Milliseconds between shiftIndex calls; also the longest the poller waits for a change.
	 */
	static final long SEARCH_UPDATE_INTERVAL = 5000;
	
	SearchEngineChangesQueue changesQueue;
	Thread changesUpdates;
	
	/**
	 * Volatile so a stop() call from another thread is seen by the poller loop, which exits once
	 * its current wait returns, at most one interval later.
	 */
	private volatile boolean changesUpdatesLive = true;
	
	/**
	 * Keys have the form machine~id~type; for example, machine m1, id 42 and no type gives
	 * "m1~42~_na_".
	 */
	protected Map<String, SearchKey> mapObjectIdsToSearchKeys = new HashMap<String, SearchKey>();
	Map<SearchSchemeEnum, ISearchDB> searchDBs = new HashMap<ISearchEngine.SearchSchemeEnum, ISearchDB>();
	MsmsMonitor msmsMonitor;
	
	public SearchEngine(MsmsMonitor msmsMonitor) {
		this.msmsMonitor = msmsMonitor;
		// The queue must exist before the poller thread starts, since the thread reads from it
		// immediately.
		changesQueue = new SearchEngineChangesQueue(this, msmsMonitor);
		//add the name system -> search db
		searchDBs.put(SearchSchemeEnum.NAME_SYSTEM, new SearchSortedDB(msmsMonitor) {
			@Override
			public Comparator<? super SearchKey> getComparator() {
				return new Comparator<SearchKey>() {
					@Override
					public int compare(SearchKey key1, SearchKey key2) {
						// Orders entries by name first, then by system.
						return key1.compareByNameSystemTo(key2);
					}
				};
			}
		});
		
		//add the System -> name search db 
		searchDBs.put(SearchSchemeEnum.SYSTEM_NAME, new SearchSortedDB(msmsMonitor) {
			@Override
			public Comparator<? super SearchKey> getComparator() {
				return new Comparator<SearchKey>() {
					@Override
					public int compare(SearchKey key1, SearchKey key2) {
						// Orders entries by system first, then by name.
						return key1.compareBySystemNameTo(key2);
					}
				};
			}
		});

		
		//start a thread to handle the document updates
		changesUpdates = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Starts at construction time, so the first shift happens only after a full
				// interval.
				long lastIndexShiftTime = System.currentTimeMillis();
				while (changesUpdatesLive) {
					SearchEngineChangesQueue.SearchChangeObject change = null;
					try {
						// Example: 3200 ms after the last shift, the next wait for a change is
						// capped at 1800 ms.
						long timeTillNextShift = SEARCH_UPDATE_INTERVAL - 
								(System.currentTimeMillis() - lastIndexShiftTime);
						if (timeTillNextShift <= 0) {
							//shift index
							timeTillNextShift = SEARCH_UPDATE_INTERVAL;
							lastIndexShiftTime = System.currentTimeMillis();
							for (ISearchDB searchDb : searchDBs.values()) {
								searchDb.shiftIndex();
							}
						}

						if (log.isDebugEnabled()) {
							log.debug("Waiting for next change");
						}
						change = changesQueue.getNextChangeObject(timeTillNextShift);
						//change might be null
						if (change != null) {
							updateIndex(change);
						}
					} catch (Exception e) {
						log.error("Failed to update change: " + (change == null ? "change is null" : change), e);
					}
				}
				
			}
		}, "SearchUpdatesPoller");
		changesUpdates.start();
		
		log.info("Finished init");
	}
	
	@Override
	public void stop() {
		changesUpdatesLive = false;
	}

	@Override
	public void addChange(Map<String, String> changeEntries, String machineId, String objectType, String elementId,
			SearchEngineChangesQueue.SEARCH_CHANGE_TYPE changeType, UserContext userContext) {
		changesQueue.addChange(changeEntries, machineId, objectType, elementId, changeType, userContext);
	}

	@Override
	public SearchResults search(Collection<String> machineNames,
			Collection<DbObjectTypeEnum> objectTypes, String searchString,
			int maxResults, SearchSchemeEnum scheme,
			OrderingScheme order, UserContext userContext) {
		return search(machineNames, objectTypes, searchString, null, maxResults, scheme, order, userContext);
	}
	
	@Override
	public SearchResults search(Collection<String> machineNames,
			Collection<DbObjectTypeEnum> objectTypes, String searchString,
			Map<DbObjectTypeEnum, FilterAttribute> searchFilters, int maxResults,
			SearchSchemeEnum scheme,
			OrderingScheme order, UserContext userContext) {
		// SearchAttributes copies machineNames and adds "CROSS_SYSTEM", so cross-system objects
		// match any machine filter.
		SearchAttributes searchAttributes = 
				new SearchAttributes(machineNames, objectTypes, searchString, searchFilters);
		// Only NAME_SYSTEM and SYSTEM_NAME are registered; any other scheme yields null here and
		// the call fails with a NullPointerException.
		return searchDBs.get(scheme).search(searchAttributes, maxResults, order, userContext);
	}

	@Override
	public SearchResults search(List<SearchAttributes> searchAttributesList,
			int maxResults, SearchSchemeEnum scheme, OrderingScheme order,
			UserContext userContext) {
		return searchDBs.get(scheme).search(searchAttributesList, maxResults, order, userContext);
	}

	@Override
	public void removeSystem(String machineId) {
		// Rejects any id containing the text "null", such as one built by concatenating a null
		// value.
		if (machineId == null || machineId.contains("null")) {
			log.warn("Will not remove from search engine null system");
			return;
		}
		// Removal is only queued; the poller applies it later through
		// removeSystem(SearchChangeObject).
		changesQueue.addMachineRemovedMessage(machineId);
	}
	
	@Override
	public void removeType(String machineId, DbObjectTypeEnum dbObjectType, UserContext userContext) {
		if (machineId == null || machineId.contains("null")) {
			log.warn("Will not remove from search engine null system");
			return;
		}
		changesQueue.addTypeRemoveMessage(machineId, dbObjectType, userContext);
	}
	

	/**
	 * update an index according to the change that occurred 
	 */
	private void updateIndex(SearchEngineChangesQueue.SearchChangeObject object) {
		switch (object.changeType) {
		case ADD:
			log.debug("ADD change");
			addEntry(object);
			break;
		case CHANGE: //remove the old entry if its key changed, then add
			if (log.isDebugEnabled()) {
				log.debug("CHANGE change");
			}
			// The stored key is needed because the sorted DBs hold entries by key, so an entry
			// under a stale key would stay in the index.
			SearchKey existingSearchKey = mapObjectIdsToSearchKeys.get(getObjectUniqueId(object));
			SearchKey newSearchKey = new SearchKey(object);
			// When the key is unchanged, addEntry alone replaces the map entry and re-adds to the
			// DBs.
			if (existingSearchKey != null && !existingSearchKey.equals(newSearchKey)) {
				//the object has changes in the search key attributes
				if (log.isDebugEnabled()) {
					log.debug("The object key attributes were changed, removing the old key");
				}
				// need to remove the old entry
				removeEntry(object);
			}
			addEntry(object);
			break;
		case REMOVE:
			if (log.isDebugEnabled()) {
				log.debug("REMOVE change");
			}
			removeEntry(object);
			break;
		case REMOVE_TYPE:
			if (log.isDebugEnabled()) {
				log.debug("REMOVE_TYPE change");
			}
			removeType(object);
			break;
		case REMOVE_SYSTEM:
			if (log.isDebugEnabled()) {
				log.debug("REMOVE_SYSTEM change");
			}
			removeSystem(object);
			break;
		default:
			break;
		}
	}
	
	private interface Predicate<T> {
		boolean accept(T value);
	}
	
	/**
	 * Walks every tracked object of one machine and removes those the predicate accepts from all
	 * DBs and from the map.
	 */
	private void removeHelper(String machineID, Predicate<SearchKey> keyPredicate) {
		Iterator<Map.Entry<String, SearchKey>> uniqueKeysIterator = mapObjectIdsToSearchKeys.entrySet().iterator();
		while (uniqueKeysIterator.hasNext()) {
			Map.Entry<String, SearchKey> entry = uniqueKeysIterator.next();
			// Matching on machineID + "~" keeps machine "m1" from matching ids of "m10".
			if (!entry.getKey().startsWith(machineID + "~")) {
				continue;
			}
			
			SearchKey searchKey = entry.getValue();
			if (!keyPredicate.accept(searchKey)) {
				continue;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("REMOVE change, unqiue id: " + entry.getKey() + ", search key: " + searchKey.toString());
			}
			for (ISearchDB db : searchDBs.values()) {
				db.removeEntry(searchKey);
			}
			// Removing through the iterator avoids a ConcurrentModificationException while the map
			// is being walked.
			uniqueKeysIterator.remove();
		}
	}
	
	private void removeSystem(SearchEngineChangesQueue.SearchChangeObject object) {
		String machineID = object.properties.get("system");
		if (log.isDebugEnabled()) {
			log.debug("removing system " + machineID);
		}
		removeHelper(machineID, new Predicate<SearchKey>() {
			@Override
			public boolean accept(SearchKey value) {
				// Accepts every key, so all objects of the system are removed.
				return true;
			}
		});
	}
	
	private void removeType(SearchEngineChangesQueue.SearchChangeObject object) {
		final String machineID = object.properties.get("system");
		final String objectType = object.properties.get("object_type");
		if (log.isDebugEnabled()) {
			log.debug(String.format("Removing system %s, object type %s", machineID, objectType));
		}
		
		removeHelper(machineID, new Predicate<SearchKey>() {
			@Override
			public boolean accept(SearchKey value) {
				return value.objectType.equals(objectType);
			}
		});
	}

	private void removeEntry(SearchEngineChangesQueue.SearchChangeObject object) {
		String uniqueId = getObjectUniqueId(object);
		if (log.isDebugEnabled()) {
			log.debug("REMOVE change, unqiue id: " + uniqueId + ", object: " + object.toString());
		}
		// The previously stored key is used, not one rebuilt from the change, so the DB entry is
		// found even after attributes changed.
		SearchKey searchKey = mapObjectIdsToSearchKeys.remove(uniqueId);
		if (searchKey == null) {
			if (log.isDebugEnabled()) {
				log.debug("Search will not remove non existing element, unique id: " + uniqueId);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("REMOVE change, key: " + searchKey + ", object: " + object.toString());
			}
			//need to search in the index for the previous search key
			for (ISearchDB db : searchDBs.values()) {
				db.removeEntry(searchKey);
			}
		}
		
	}

	private void addEntry(SearchEngineChangesQueue.SearchChangeObject changeObject) {
		String uniqueKey = getObjectUniqueId(changeObject);
		SearchKey searchKey = new SearchKey(changeObject); 
		if (log.isDebugEnabled()) {
			log.debug("Add entry to search db, unique key: " + uniqueKey 
					+ ", search key: " + searchKey + ", obj: " + changeObject.toString());
		}
		// A duplicate is only logged; the put below replaces the map entry and the DBs still
		// receive addEntry.
		if (mapObjectIdsToSearchKeys.containsKey(uniqueKey) && log.isDebugEnabled()) {
			//this is an error situation
			log.debug("db contains unique key " + uniqueKey + ": " + mapObjectIdsToSearchKeys.get(uniqueKey));
		}
		mapObjectIdsToSearchKeys.put(getObjectUniqueId(changeObject), searchKey);
		for (ISearchDB db : searchDBs.values()) {
			db.addEntry(searchKey, changeObject);
		}
		
	}
	
	private String getObjectUniqueId(String machineId, String id, String objectType) {
		// "_na_" stands in for a missing object type, keeping the key format stable.
		return machineId + "~" + id + "~" + (objectType == null ? "_na_" : objectType); 
	}
	
	private String getObjectUniqueId(SearchEngineChangesQueue.SearchChangeObject changeObject) {
		return getObjectUniqueId(changeObject.properties.get("system"), 
				changeObject.properties.get("id"), 
				changeObject.properties.get("object_type"));
	}

	@Override
	public boolean isSearchable(DbObjectTypeEnum objectType) {
		// A null type counts as searchable; otherwise the queue decides by the type's DB name.
		return objectType == null ? true : changesQueue.isSearchable(objectType.getDBName());
	}

}
