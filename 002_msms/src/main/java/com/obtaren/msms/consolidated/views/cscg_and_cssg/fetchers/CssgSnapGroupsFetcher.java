package com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemSnapGroupsDataCollection;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

/**
 * Fetcher for Snapshot Group when perform CSSG operation tree.
 * This fetcher extend the AbstractObjectFetcher by adding the ability to
 * handle the Snapshot Group during post process of each object, and the 
 * ability to  skip Snapshot Groups that shouldn't be presented in the result tree,
 * for which the validate of the snapshot group related Cross System Snapshot Group must be done.
 **/
public class CssgSnapGroupsFetcher  extends AbstractObjectFetcher{

	private CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemSnapGroupsDataCollection - Cross System Snapshot Groups data collection.
	 */
	public CssgSnapGroupsFetcher(CrossSystemSnapGroupsDataCollection crossSystemSnapGroupsDataCollection) {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, DbObjectTypeEnum.SNAPSHOT_GROUP);
		this.crossSystemSnapGroupsDataCollection = crossSystemSnapGroupsDataCollection;
	}
	
	
	
	/**
	 * Each post-processed snapshot group is handed to the collection, which decides what to record
	 * from it.
	 */
	@Override
	protected void postProcessObject(
			ConsolidatedObject consolidatedObject) {
		crossSystemSnapGroupsDataCollection.handleSnapshotGroup(consolidatedObject);		
	}



	@Override
	public boolean isSkipObject(IDBObject object, String systemID) {
		
		// Snapshot groups are matched by their "snap_group_descriptor" field, not by "id".
		String sgID = object.getFieldValue("snap_group_descriptor");
		
		// A snapshot group with a null or empty descriptor is always skipped before any lookup, so
		// it never reaches the CSSG tree.
		if ((sgID == null) || (sgID.isEmpty()))
		{
			return true;
		}
		
		// The descriptor is resolved per system to its cross system snapshot group, and the skip
		// decision is that group's.
		String crossSystemSnapGroupID = crossSystemSnapGroupsDataCollection.getCrossSystemSnapGroupID(sgID, systemID);
		
		
		return crossSystemSnapGroupsDataCollection.isSkipCrossSystemSnapGroup(crossSystemSnapGroupID);
	}

}
