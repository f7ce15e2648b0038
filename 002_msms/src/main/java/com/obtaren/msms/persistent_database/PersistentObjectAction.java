package com.obtaren.msms.persistent_database;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchEngineChangesQueue;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to handle the action to be performed after persistent DB object was changed
 * 
 * <br>Singleton implementation
 */
public class PersistentObjectAction {

	private static final Logger log = Logger.getLogger(PersistentObjectAction.class);
	
	/**
	 * Singleton instance
	 */
	private static PersistentObjectAction instance = null;
	
	/**
	 * ref to user context instance
	 */
	private final UserContext userContext = UserContext.getContext(null);
	
	/**
	 * ref to searh engine instance
	 */
	private ISearchEngine searchEngine = null;
	
	
	/**
	 * Get instance
	 * @return
	 */
	public static PersistentObjectAction instance() {
		
		// Null until init has been called.
		return instance;
	}
	
	/**
	 * Singleton initializer
	 */
	public static void init(ISearchEngine searchEngine) {
		
		// Each call replaces the instance. References taken earlier keep the old search engine.
		instance = new PersistentObjectAction(searchEngine);
	}
	
	/**
	 * Performs all actions required when an object is removed
	 * 
	 * @param type
	 * @param objectID
	 */
	public void objectRemoved(PersistentDbObjectTypeEnum type, String objectID) {
		
		if (log.isDebugEnabled()) {
			log.debug("Object removed: type=" + type + ", ID=" + objectID);
		}
		
		// Order: the cached name map first, then the change index, then the search engine.
		PersistentDBCachedData.instance().objectRemoved(type, objectID);
        ChangeIndexesManager.instance().increaseIndex(type);

		// update the local search engine, if the object type is also to be exposed via search
		DbObjectTypeEnum dbObjectType = type.getRelatedDbObjectType();
		if (dbObjectType != null) {
			// A removal sends only the "id" key, not the object's attributes.
			Map<String, String> change = new HashMap<String, String>();
			change.put("id", objectID);
			searchEngine.addChange(change, "CROSS_SYSTEM",
			                       dbObjectType.getDBName(), objectID, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.REMOVE, userContext);
		}
	}

	/**
	 * Performs all actions required when an object is added
	 * 
	 * @param type
	 * @param objectID
	 * @param objectData
	 */
	public void objectAdded(PersistentDbObjectTypeEnum type, String objectID, Map<String, String> objectData) {
		
		objectChangedOrAdded(type, objectID, objectData, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.ADD);
	}
	 
	/**
	 * Performs all actions required when an object is changed
	 * 
	 * @param type
	 * @param objectID
	 * @param objectData
	 */
	public void objectChanged(PersistentDbObjectTypeEnum type, String objectID, Map<String, String> objectData) {

		objectChangedOrAdded(type, objectID, objectData, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.CHANGE);
	}
	
	/**
	 * Performs all actions required when an object is changed and not represented in persistent DB
	 * 
	 * @param type
	 */
	public void objectChanged(PersistentDbObjectTypeEnum type) {
		
		if (log.isDebugEnabled()) {
			log.debug("Object changed: type=" + type);
		}

		// Only the change index moves. The name cache and the search engine are left untouched.
		ChangeIndexesManager.instance().increaseIndex(type);
	}
	
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------- Private methods ------------------------- */
	/* ---------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------- */
	
	private void objectChangedOrAdded(PersistentDbObjectTypeEnum type, String objectID, Map<String, String> objectData, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE changeType) {
		
		if (log.isDebugEnabled()) {
			log.debug("Object added/changed: type=" + type + ", ID=" + objectID + " change type: " + changeType);
		}
		
		// Only ADD and CHANGE are handled. Any other change type logs a warning and returns before
		// the index or the search engine is touched.
		switch (changeType) {
			case ADD: {
				PersistentDBCachedData.instance().objectAdded(type, objectData);
				break;
			}
			case CHANGE: {
				PersistentDBCachedData.instance().objectChanged(type, objectData);
				break;
			}
			default: {
				log.warn("Illegal change type: " + changeType + ". Should be " + SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.ADD + " or " + SearchEngineChangesQueue.SEARCH_CHANGE_TYPE.CHANGE);
				return;
			}
		}		
		// Increased for every type, including those the name cache ignores.
		ChangeIndexesManager.instance().increaseIndex(type);

		// update the local search engine, if the object type is also to be exposed via search
		DbObjectTypeEnum dbObjectType = type.getRelatedDbObjectType();
		if (dbObjectType != null) {
			// The full attribute map goes to the search engine as the change.
			searchEngine.addChange(objectData, "CROSS_SYSTEM",
			                       dbObjectType.getDBName(), objectID, changeType, userContext);
		}
	}
	
	/**
	 * Private constructor for singleton
	 */
	private PersistentObjectAction(ISearchEngine searchEngine) {
		
		this.searchEngine = searchEngine;
	}
}
