package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

/**
 * In some cases only part of objects of type <code>CONSOLIDATED_OBJECT_TYPE</code> need to be in single object mode<br/>
 * this class allows to supply a filter that selects these objects; objects that do not pass the filter are skipped.
 */
public class PartialSingletObjectFetcher extends SingleObjectFetcher {

	/**
	 * Objects that pass this filter are kept in single-object mode. Only objects that fail it are
	 * skipped.
	 */
	IObjectFilter skippedObjectsFilter;
	
	public PartialSingletObjectFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE type, DbObjectTypeEnum dbObjectType,  IObjectFilter skippedObjectsFilter) {
		super(type, dbObjectType);
		this.skippedObjectsFilter = skippedObjectsFilter;
	}
	
	@Override
	protected boolean isSkipObject(IDBObject object, String systemID) {
	    /*  if object passes filter, should not be skipped*/
		return !skippedObjectsFilter.isPassedFilter(object);
	}
		
}
