/*
 * Describes a consolidated query for a view of pools holding volumes holding snapshots, spread
 * across a list of systems and cut to a window by offset and size. Every setter here passes a
 * fixed CONSOLIDATED_OBJECT_TYPE to a setter in the inherited request state, so sorting,
 * filtering, force-pass sets and collapse/expand state are kept separately for each object type.
 * getAllUsedDbObjects and getReturnedDbObjects tell the base class which database object types the
 * view reads and which it returns. clone copies the inherited state into a new instance.
 */
package com.obtaren.msms.consolidated.views.volumes_by_pools;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class VolumesByPoolsRequest extends AConsolidatedRequest {
	private static final long serialVersionUID = 6165358201196543329L;
	/**
	 * Database object types the view reads. It holds nine types, including mirrors, migrations,
	 * domain data, transforms and compression data, even though the view returns only pools and
	 * volumes.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS ={
		DbObjectTypeEnum.POOL,
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.REMOTE_MIRROR,
		DbObjectTypeEnum.DATA_MIGRATION,
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY,
		DbObjectTypeEnum.VOLUME_TRANSFORM,
		DbObjectTypeEnum.POOL_COMPRESS_AGGREGATION,
		DbObjectTypeEnum.VOL_COMPRESSTIMATE};
	
		/**
		 * Only POOL and VOLUME are listed as returned, although the request also takes a sort and
		 * a filter for SNAPSHOT.
		 */
		private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS ={
			DbObjectTypeEnum.POOL,
			DbObjectTypeEnum.VOLUME};
		
	/**
	 * Used by clone, which then fills the state from the parent's values.
	 */
	public VolumesByPoolsRequest () {
		super();
	}

	/**
	 * The systems list and the window bounds are handed to the base class unchanged.
	 */
	public VolumesByPoolsRequest (
			List<String> systems,
			int windowOffset,
			int windowSize){
		super(systems, windowOffset, windowSize);
	}
	
	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_POOLS;
	}
	
	public void setPoolSort(List<SortDescriptor> sortDescriptor){
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, sortDescriptor);
	}
	
	public void setVolumeSort(List<SortDescriptor> sortDescriptor){
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, sortDescriptor);
	}
	
	public void setSnapshotSort(List<SortDescriptor> sortDescriptor){
		setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, sortDescriptor);
	}

	/**
	 * set the same common filter to all types.
	 */
	@Override
	public void setFilterForAllObjects (IFilterDescriptor filterDescriptor) {
		setPoolFilter(filterDescriptor);
		setVolumeFilter(filterDescriptor);
		setSnapshotFilter(filterDescriptor);
	}
	
	/**
	 * ignoreChildren is passed through to the base setter as given.
	 */
	public void setPoolFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren)
	{
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, filterDescriptor, ignoreChildren);
	}
	
	/**
	 * Defaults ignoreChildren to false.
	 */
	public void setPoolFilter(IFilterDescriptor filterDescriptor)
	{
		setPoolFilter(filterDescriptor, false);
	}
	public void setVolumeFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren)
	{
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, filterDescriptor, ignoreChildren);
	}
	
	public void setVolumeFilter(IFilterDescriptor filterDescriptor)
	{
		setVolumeFilter(filterDescriptor, false);
	}
	
	/**
	 * Snapshots have no ignoreChildren overload.
	 */
	public void setSnapshotFilter(IFilterDescriptor filterDescriptor)
	{
		setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, filterDescriptor);
	}
	
	/**
	 * Registers pool IDs, per system, that the base request state should let through the filter.
	 */
	public void forcePassFilterPoolsChildren(String systemId, Set<String> objectIDs)
	{
		setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, systemId, objectIDs);
	}
	
	public void forcePassFilterVolumesChildren(String systemId, Set<String> objectIDs)
	{
		setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, systemId, objectIDs);
	}
	
	/**
	 * Sets the default expand state for POOL rows. Exceptions for each system are set separately
	 * through setPoolCollapseExpandExceptions.
	 */
	public void setPoolCollapseExpandDefault(boolean isExpanded)
	{
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, isExpanded);
	}
	
	public void setPoolCollapseExpandExceptions(String system, Collection<String> exceptions)
	{
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.POOL, system, exceptions);
	}
	
	public void setVolumeCollapseExpandDefault(boolean isExpanded)
	{
		collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, isExpanded);
	}
	
	public void setVolumeCollapseExpandExceptions(String system, Collection<String> exceptions)
	{
		collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, system, exceptions);
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() {
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}

	/**
	 * The class has no fields of its own, so cloneParentValues copies all of its state.
	 */
	@Override
	public VolumesByPoolsRequest clone() {
		VolumesByPoolsRequest clone = new VolumesByPoolsRequest();
		super.cloneParentValues(clone);
		return clone;
	}

}
