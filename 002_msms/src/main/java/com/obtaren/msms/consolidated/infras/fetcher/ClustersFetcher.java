/*
 * Fetches cluster objects through the base fetcher and records the ids of those it accepted, so
 * that other code can read them through getFilteredClusters after a fetch.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ClustersFetcher extends AbstractObjectFetcher {
	
	/**
	 * Only ever added to here and never cleared, so it holds every id accepted by this instance
	 * across fetches.
	 */
	private Set<String> filteredClusters = new HashSet<String>();

	public ClustersFetcher() {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, DbObjectTypeEnum.CLUSTER);
	}
	
	public Set<String> getFilteredClusters() {
		return filteredClusters;
	}

	@Override
	protected boolean isSkipObject(IDBObject object, String systemID) {
		// No cluster is skipped at this stage.
		return false;
	}

	/**
	 * Records the ids of clusters that passed handling.
	 */
	@Override
	protected boolean handleIDBObject(String systemId, IDBObject idbObject,
			IObjectFilter filter, IObjectFilter afterModifyFilter,
			IObjectModifier modifier,
			Collection<ConsolidatedObject> returnedObjects) {

		boolean result = super.handleIDBObject(systemId, idbObject, filter, afterModifyFilter, modifier, returnedObjects);
		// Only ids for which the base handling returned true are recorded.
		if (result) {
			filteredClusters.add(idbObject.getObjectId());
		}

		return result;
	}
}
