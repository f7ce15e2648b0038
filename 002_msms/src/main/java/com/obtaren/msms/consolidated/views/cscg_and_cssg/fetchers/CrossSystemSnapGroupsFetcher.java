/*
 * A CS_SNAP_GROUP fetcher over the persistent database that adds one rule. It decides whether to
 * skip each object by asking the CrossSystemSnapGroupsDataCollection given at construction about
 * the object's id field.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.CrossSystemPersistentObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupsDataCollection;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

/**
 * CrossSystemSnapshotGroups internal persistent DB fetcher.
 * 
 **/
public class CrossSystemSnapGroupsFetcher extends CrossSystemPersistentObjectFetcher {
	
	/**
	 * Source of the skip decisions; isSkipObject calls it without a null check, so a null
	 * collection is not accepted in practice.
	 */
	private CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemSnapGroupsDataCollection - Cross System Snapshot Groups data collection.
	 */
	public CrossSystemSnapGroupsFetcher(CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection) {
		// Consolidated and persistent types are both the cross-system snapshot group kind.
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, PersistentDbObjectTypeEnum.CS_SNAP_GROUP);
		this.crossSystemSnapGroupsDataCollection = crossSystemSnapGroupsDataCollection;
	}

	/**
	 * Only the object's own id decides, so systemID plays no part and a group is kept or dropped
	 * the same way for every system.
	 */
	@Override
	public boolean isSkipObject(IDBObject object, String systemID) {
		String crossSystemSnapGroupID = object.getFieldValue("id");
		return crossSystemSnapGroupsDataCollection.isSkipCrossSystemSnapGroup(crossSystemSnapGroupID);
	}

}
