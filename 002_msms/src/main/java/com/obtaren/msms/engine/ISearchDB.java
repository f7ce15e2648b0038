package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.Collection;
import java.util.List;

/**
 * Index behind the search engine. Searches return at most limit results, and entries are added and
 * removed by SearchKey.
 */
public interface ISearchDB {

	/**
	 * searches for a given query and returns the first entries that matches the search, ordered by systemId
	 * @param systems optional systems to search on
	 * @param objectTypes optional object types to search on
	 * @param query query to search on
	 * @param limit maximum items to return
	 * @param orderingScheme the ordering sheme of the results
	 * @return the first couple of items that matches the given query, ordered by by systemId
	 */
	public SearchResults search(Collection<String> systems, Collection<DbObjectTypeEnum> objectTypes, String query, int limit, ISearchEngine.OrderingScheme orderingScheme, UserContext userContext);

	/**
	 * searches for a given query and returns the first entries that matches the search, ordered by systemId 
	 * @param attributes the search attributes
	 * @param limit maximum items to return
	 * @param orderingScheme the ordering sheme of the results
	 * @return the first couple of items that matches the given query, ordered by by systemId
	 */
	public SearchResults search(SearchAttributes attributes, int limit, ISearchEngine.OrderingScheme orderingScheme, UserContext userContext);
	
	/**
	 * searches for a given query and returns the first entries that matches the search, ordered by systemId 
	 * @param attributes the list of search attributes
	 * @param limit maximum items to return
	 * @param orderingScheme the ordering sheme of the results
	 * @return the first couple of items that matches the given query, ordered by by systemId
	 */
	public SearchResults search(List<SearchAttributes> attributes, int limit, ISearchEngine.OrderingScheme orderingScheme, UserContext userContext);
	
	
	/**
	 * Shifts the index object. Called when a new index is being created, so we can finish search actions on the old index.
	 */
	public void shiftIndex();
	
	/* ============================ Operations on objects ================================== */
	
	public void addEntry(SearchKey key, SearchEngineChangesQueue.SearchChangeObject changeObject);
	
	/**
	 * Only the key is needed; no change object is required to remove an entry.
	 */
	public void removeEntry(SearchKey key);

}
