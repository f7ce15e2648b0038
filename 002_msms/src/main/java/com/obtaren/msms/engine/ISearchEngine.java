package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Entry point for searching. Changes are queued through addChange, and results are built by the
 * search overloads.
 */
public interface ISearchEngine  {
	/**
	 * Passed to every search overload together with OrderingScheme; the two are chosen
	 * independently.
	 */
	public static enum SearchSchemeEnum {
		NAME_SYSTEM,
		SYSTEM_NAME
	}

	/**
	 * Sets only the direction of the order chosen by SearchSchemeEnum.
	 */
	public static enum OrderingScheme {
		ASCENDING,
		DESCENDING;
	}

	// Methods that modify the queue
	public boolean isSearchable(DbObjectTypeEnum type);
	public void addChange(Map<String, String> objectProperties, String objectSystem, String objectType, String objectName,
			SearchEngineChangesQueue.SEARCH_CHANGE_TYPE changeType, UserContext userContext);
	
	// Search methods
	/**
	 * Main search by form name method to get modified and current object versions
	 * @param systemsIds
	 * @param types
	 * @param query
	 * @param limit
	 * @param scheme
	 * @param ordering
	 * @return
	 */
	public SearchResults search(Collection<String> systemsIds, Collection<DbObjectTypeEnum> types, String query, int limit, SearchSchemeEnum scheme, OrderingScheme ordering, UserContext userContext);
	
	
	/**
	 * Same as the above, but taking into account additional filters given by 'extraFilters' map by some of the data on the objects.
	 * Obviously, the filters given can be null, or only filter some of the object types, in case there's no need to filter other types.
	 * @param systemsIds
	 * @param types
	 * @param query
	 * @param extraFilters
	 * @param limit
	 * @param scheme
	 * @param ordering
	 * @return
	 */
	public SearchResults search(Collection<String> systemsIds, Collection<DbObjectTypeEnum> types, String query, Map<DbObjectTypeEnum, FilterAttribute> extraFilters, int limit, SearchSchemeEnum scheme, OrderingScheme ordering, UserContext userContext);
	
	/**
	 * Generic search method if you want to use multiple different search parameters
	 * @param attributesList
	 * @return
	 */
	public SearchResults search(List<SearchAttributes> attributesList, int limit, SearchSchemeEnum scheme, OrderingScheme ordering, UserContext userContext);
	
	
	/**
	 * Remove all entries of a specific system
	 * @param systemId
	 */
	public void removeSystem(String systemId);
	
	/**
	 * Remove a specific type from a specific system
	 * @param systemId
	 * @param type
	 * @param userContext
	 */
	public void removeType(String systemId, DbObjectTypeEnum type, UserContext userContext);
	
	/**
	 * Stops the search engine.
	 */
	public void stop();
	
}
