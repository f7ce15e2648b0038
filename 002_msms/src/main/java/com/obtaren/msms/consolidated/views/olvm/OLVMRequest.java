/*
 * A request for the OLVM view. Sort and filter settings are always stored under the OLVM object
 * type. Four database object types are read to answer it, but only OLVM objects are returned.
 */
package com.obtaren.msms.consolidated.views.olvm;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class OLVMRequest extends AConsolidatedRequest {
	private static final long serialVersionUID = -3182555862668560148L;
	
	/**
	 * Callers of getAllUsedDbObjects receive this static array itself, so every instance shares
	 * it.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = 
		{DbObjectTypeEnum.OLVM, DbObjectTypeEnum.VOLUME, 
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY};

	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = 
		{DbObjectTypeEnum.OLVM};

	/**
	 * clone relies on this empty constructor and then copies the state over through
	 * cloneParentValues.
	 */
	public OLVMRequest(){
		//noop
	}
	
	public OLVMRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.OLVM;
	}
	
	public void setOLVMSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.OLVM, sortDescriptor);
	}
	
	/**
	 * A filter meant for all objects is applied to the OLVM type only, with ignoreChildren set to
	 * false.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		setOLVMFilter(filterDescriptor);
	}	

	public void setOLVMFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.OLVM, filterDescriptor, false);
	}
	
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects()	{
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}
	
	/**
	 * The class adds no fields, so copying the parent's values gives the complete clone.
	 */
	@Override
	public OLVMRequest clone() {
		OLVMRequest clone = new OLVMRequest();
		
		super.cloneParentValues(clone);

		return clone;
	}
}
