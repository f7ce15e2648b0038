/*
 * Models a consolidated storage-pools request over a list of systems and a result window. It
 * reports the STORAGE_POOLS request type and routes every sort and filter setting to the POOL
 * object type. It separates the database object types read during processing from those returned:
 * only POOL is returned, while group-pool, domain and compression data are read along the way.
 * clone relies on the parent to copy the inherited state into a fresh instance.
 */
package com.obtaren.msms.consolidated.views.storage_pools;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class StoragePoolsRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = 5557387921644581078L;
	
	/** db objects that are either selected to be returned, or used in the process. */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[]{	DbObjectTypeEnum.POOL, 
																					DbObjectTypeEnum.GROUP_POOL, 
																					DbObjectTypeEnum.DOMAIN_ASSOCIATION, 
																					DbObjectTypeEnum.DOMAIN_POLICY,
																					DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION,
																					DbObjectTypeEnum.VOL_COMPRESSTIMATE};
	
	/** db objects that are eventually returned from successful processing of this request. */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = new DbObjectTypeEnum[]{DbObjectTypeEnum.POOL};
	
	public StoragePoolsRequest()
	{
		super();
	}
	
	public StoragePoolsRequest(List<String> systems, int windowOffset, int windowSize)
	{
		super(systems, windowOffset, windowSize);
	}
	
	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType()
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.STORAGE_POOLS;
	}
	
	public void setPoolSort(List<SortDescriptor> sortDescriptor) 
	{
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, sortDescriptor);
	}
	
	/**
	 * The call goes through the one-argument setPoolFilter, so ignoreChildren is passed as false.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor)
	{
		// first level is pool - apply the filter only there. 
		setPoolFilter(filterDescriptor);
	}
	
	public void setPoolFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) 
	{
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, filterDescriptor, ignoreChildren);
	}
	
	public void setPoolFilter(IFilterDescriptor filterDescriptor)
	{
		setPoolFilter(filterDescriptor, false);
	}
	
	/**
	 * Both getters hand out the static array itself, so every StoragePoolsRequest returns the same
	 * array object.
	 */
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() 
	{
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects()
	{
		return RETURNED_DB_OBJECTS;
	}
	
	/**
	 * No Object.clone is involved: a new request is built with the no-argument constructor and
	 * cloneParentValues copies the inherited values into it. A field added to this subclass would
	 * need to be copied here too.
	 */
	@Override
	public StoragePoolsRequest clone() 
	{
		StoragePoolsRequest clone = new StoragePoolsRequest();
		
		super.cloneParentValues(clone);
		
		return clone;
	}
}
