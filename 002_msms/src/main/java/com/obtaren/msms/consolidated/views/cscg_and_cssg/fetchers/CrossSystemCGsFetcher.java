/*
 * A CS_CONS_GROUP fetcher over the persistent database whose only added rule is the per-object
 * skip test, which it hands to the CrossSystemCGsDataCollection given at construction, keyed on
 * the object's id field.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.CrossSystemPersistentObjectFetcher;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

/**
 * CrossSystemCGs internal persistent DB fetcher.
 * 
 **/
public class CrossSystemCGsFetcher extends CrossSystemPersistentObjectFetcher {

	
	/**
	 * Holds the skip decisions that isSkipObject reads; it is dereferenced there without a null
	 * check, so the constructor argument must not be null.
	 */
	private CrossSystemCGsDataCollection crossSystemCGsDataCollection = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemCGsDataCollection - Cross System CGs data collection.
	 */
	public CrossSystemCGsFetcher(CrossSystemCGsDataCollection crossSystemCGsDataCollection) {
		// Pairs the consolidated object type with the persistent DB type of the same name.
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, PersistentDbObjectTypeEnum.CS_CONS_GROUP);
		this.crossSystemCGsDataCollection = crossSystemCGsDataCollection;
	}

	/**
	 * systemID is ignored: a cross-system group is judged only by its own id, so one id gets the
	 * same answer on every system.
	 */
	@Override
	public boolean isSkipObject(IDBObject cscg, String systemID) {
		String cscgID = cscg.getFieldValue("id");
		return crossSystemCGsDataCollection.isSkipCrossSystemCG(cscgID);
	}

}
