package com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

/**
 * Fetcher for Consistency Groups. This fetcher extend the AbstractObjectFetcher by adding
 * the ability to skip Consistency Groups that shouldn't be presented in the result tree.
 * 
 **/
public class CscgCGsFetcher extends AbstractObjectFetcher {

	private CrossSystemCGsDataCollection crossSystemCGsDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemCGsDataCollection - Cross System Consistency Groups data collection.
	 */
	public CscgCGsFetcher(CrossSystemCGsDataCollection crossSystemCGsDataCollection) {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, DbObjectTypeEnum.CONSISTENCY_GROUP);
		this.crossSystemCGsDataCollection = crossSystemCGsDataCollection;
	}
	
	@Override
	public boolean isSkipObject(IDBObject cg, String systemID) {
		String cgID = cg.getFieldValue("id");
		// The owning cross system CG is looked up by both the CG ID and the system ID, not by the
		// CG ID alone.
		String crossSystemCGID = crossSystemCGsDataCollection.getCrossSystemCGID(cgID, systemID);
		
		// A CG that belongs to no cross system CG is never skipped. Only members of a skipped
		// cross system CG are hidden.
		if (crossSystemCGID != null) {
			return crossSystemCGsDataCollection.isSkipCrossSystemCG(crossSystemCGID);
		}
		return false;
	}

}
