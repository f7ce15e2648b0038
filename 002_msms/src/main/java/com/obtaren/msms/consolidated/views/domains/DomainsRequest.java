package com.obtaren.msms.consolidated.views.domains;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class DomainsRequest extends AConsolidatedRequest {
	
	private static final long serialVersionUID = 5557387921644581078L;
	/**
	 * Pools and their compression aggregation are read along with domains but, unlike the domain
	 * types, are not among the returned objects.
	 */
	private static DbObjectTypeEnum [] ALL_USED_DB_OBJECTS = {DbObjectTypeEnum.DOMAIN, DbObjectTypeEnum.DOMAIN_ASSOCIATION, DbObjectTypeEnum.GLOBAL_DOMAIN, DbObjectTypeEnum.POOL, DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION};
	private static DbObjectTypeEnum [] RETURNED_DB_OBJECTS = {DbObjectTypeEnum.DOMAIN, DbObjectTypeEnum.DOMAIN_ASSOCIATION, DbObjectTypeEnum.GLOBAL_DOMAIN};
	
	public DomainsRequest() {
		
	}


	public DomainsRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.DOMAINS;
	}

	/**
	 * Set the sorting attributes for the 'domains' view top level objects.
	 * @param sortDescriptor 
	 */
	public void setDomainSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DOMAIN, sortDescriptor);
	}
	
	/**
	 * Domains are the only top-level object type, so filtering all objects means the domain filter
	 * with children not ignored.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor){
		setDomainFilter(filterDescriptor);
	}
	
	
	/**
	 * Set the filtering rules for the 'domains' view top level objects.
	 * @param filterDescriptor 
	 * @param ignoreChildren sub objects will be ignored, and reflected collapsed, as if did not passed the filter.
	 */
	public void setDomainFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DOMAIN, filterDescriptor, ignoreChildren);
	}
	
	/**
	 * Set the filtering rules for the 'domains' view top level objects. Subobjects will be shown according to the "sub round" rules.
	 * @param filterDescriptor 
	 */
	public void setDomainFilter(IFilterDescriptor filterDescriptor) {
		setDomainFilter(filterDescriptor, false);
	}
	
	/**
	 * Returns the shared static array itself, so callers must not modify it.
	 */
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() {
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}
	
	@Override
	public int getForceReloadInterval() {
		return 1;
	}
	
	/**
	 * Only the parent's values are copied, so a field added to this class must also be copied
	 * here.
	 */
	@Override
	public DomainsRequest clone(){
		DomainsRequest clone = new DomainsRequest();
		super.cloneParentValues(clone);
		return clone;
	}

}
