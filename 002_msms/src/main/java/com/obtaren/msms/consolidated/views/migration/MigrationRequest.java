/*
 * Describes a client request for the data migration view, which has one object type,
 * DATA_MIGRATION. Sort and filter setters store their descriptors under that type, and
 * setFilterForAllObjects just forwards to the migration filter. The database types used are
 * DATA_MIGRATION, VOLUME, DOMAIN_ASSOCIATION and DOMAIN_POLICY, but only DATA_MIGRATION is
 * returned. The class has no instance fields, so clone only needs the no-argument constructor plus
 * the parent's copy.
 */
package com.obtaren.msms.consolidated.views.migration;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

/**
 * This object holds client request for migration view
 *
 */
public class MigrationRequest extends AConsolidatedRequest {
    private static final long serialVersionUID = 6228100766809706970L;
    
    /**
     * The getters hand the same static array to every caller, so callers must treat it as
     * read-only.
     */
    private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = { DbObjectTypeEnum.DATA_MIGRATION, 
                                                              DbObjectTypeEnum.VOLUME,
                                                              DbObjectTypeEnum.DOMAIN_ASSOCIATION,                                                  
                                                              DbObjectTypeEnum.DOMAIN_POLICY };
    
    private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = { DbObjectTypeEnum.DATA_MIGRATION }; 

    
    //////////////////////////////////////////////////////////////////////////////////////
    /**
     * Default CTOR
     */
    public MigrationRequest() {     	
    }
    
    /**
     * CTOR with given allowed systems to query
     * 
     * @param systemsToQuery
     */
    public MigrationRequest(List<String> systemsToQuery, int offset, int rangeOfObjectsToReturn) {
    	// Unlike MappedVolumesRequest, no object type is passed to the parent; each descriptor is
    	// instead keyed by DATA_MIGRATION in the setters.
    	super( systemsToQuery, offset, rangeOfObjectsToReturn);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
    	return CommonTypes.CONSOLIDATED_REQUEST_TYPE.MIGRATION;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    public void setDataMigrationSort(List<SortDescriptor> migrationSortDescriptor)
    {
    	// Sort order applies only to DATA_MIGRATION objects, the one type MigrationViewProcessor
    	// organizes.
    	setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, migrationSortDescriptor);
    }    
    
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		// having only one object type we simply use this as object filter:
		setDataMigrationFilter(filterDescriptor);
	}
    
    //////////////////////////////////////////////////////////////////////////////////////
    public void setDataMigrationFilter(IFilterDescriptor filterDescriptor)
    {
    	// The filter is stored under DATA_MIGRATION, so setFilterForAllObjects and this method end
    	// in the same place.
    	setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DATA_MIGRATION, filterDescriptor, false);
    }    

   //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public DbObjectTypeEnum[] getAllUsedDbObjects() {   	
    	return ALL_USED_DB_OBJECTS;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public DbObjectTypeEnum[] getReturnedDbObjects() {
    	return RETURNED_DB_OBJECTS;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public MigrationRequest clone() {
    	// Nothing beyond the parent values needs copying.
    	MigrationRequest clone = new MigrationRequest();
    	super.cloneParentValues(clone);
    	return clone;
    }
    
}
