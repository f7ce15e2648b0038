package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SearchEngineDisabled implements ISearchEngine {
    /**
     * Drops the change; nothing is queued or stored.
     */
    @Override
    public void addChange(Map<String, String> updatedObject,
                          String systemName, String objectType, String objectId, SearchEngineChangesQueue.SEARCH_CHANGE_TYPE changeType, UserContext userContext) {
        // Do nothing
    }

    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes, String searchString, int limit, SearchSchemeEnum scheme, OrderingScheme order, UserContext userContext) {
        throw new UnsupportedOperationException("Search is not enabled");
    }

    @Override
    public void removeSystem(String machineCounter) {
        // Do nothing
    }

    @Override
    public void stop() {
        // Do nothing
    }

    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes, String searchString, Map<DbObjectTypeEnum, FilterAttribute> searchFilters, int limit, SearchSchemeEnum scheme, OrderingScheme order, UserContext userContext) {
        throw new UnsupportedOperationException("Search is not enabled");
    }

    @Override
    public SearchResults search(List<SearchAttributes> searchAttributesList, int limit, SearchSchemeEnum scheme, OrderingScheme order, UserContext userContext) {
        throw new UnsupportedOperationException("Search is not enabled");
    }

    @Override
    public void removeType(String machineName, DbObjectTypeEnum objectType, UserContext userContext) {
        // Do nothing
    }

    /**
     * Throws rather than returning false, so callers cannot use it to test whether search is
     * available.
     */
    @Override
    public boolean isSearchable(DbObjectTypeEnum objectType) {
        throw new UnsupportedOperationException("Search is not enabled");
    }
}
