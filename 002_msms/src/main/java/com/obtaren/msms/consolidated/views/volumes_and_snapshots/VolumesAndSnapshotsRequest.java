/*
 * Describes a consolidated request for the volumes-and-snapshots view. It keeps sort, filter,
 * forced-pass and collapse/expand settings in the parent, keyed by consolidated object type, and
 * this class configures only the VOLUME and SNAPSHOT types. It reports which database object types
 * the request uses and which it returns. The class adds no fields of its own, so clone only needs
 * the parent to copy the inherited settings.
 */
package com.obtaren.msms.consolidated.views.volumes_and_snapshots;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class VolumesAndSnapshotsRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = -3248664635984179510L;
	
	/**
	 * Database object types the request uses, as returned by getAllUsedDbObjects; of these seven,
	 * only VOLUME is also in the returned list below.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] { 
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.REMOTE_MIRROR,
		DbObjectTypeEnum.DATA_MIGRATION,
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY,
		DbObjectTypeEnum.VOLUME_TRANSFORM,
		DbObjectTypeEnum.VOL_COMPRESSTIMATE,
	};

	/**
	 * Only volume records are returned; the other types above are listed as used but not returned.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = new DbObjectTypeEnum[] { 
		DbObjectTypeEnum.VOLUME,
	};

	/**
	 * Leaves every setting at the parent's defaults; clone calls this and then has the parent copy
	 * values in.
	 */
	public VolumesAndSnapshotsRequest() {}
	
	public VolumesAndSnapshotsRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	/*
	 * We override the parent class's GetType to return the CONSOLIDATED_REQUEST_TYPE.VOLUME_AND_SNAPSHOTS Type
	 */
	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.VOLUME_AND_SNAPSHOTS;
	}
	
	/**
	 * Sort lists are stored per object type, so volumes and snapshots can be sorted differently.
	 */
	public void setVolumeSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, sortDescriptor);
	}
	
	public void setSnapshotSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, sortDescriptor);
	}
	
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		setVolumeFilter(filterDescriptor);
		setSnapshotFilter(filterDescriptor);		
	}
	
	/**
	 * Passes ignoreChildren through to the parent for the VOLUME type; the snapshot filter has no
	 * such flag in this class.
	 */
	public void setVolumeFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, filterDescriptor, ignoreChildren);
		
	}
	
	public void setVolumeFilter(IFilterDescriptor filterDescriptor) {
		setVolumeFilter(filterDescriptor, false);
	}	
	
	public void setSnapshotFilter(IFilterDescriptor filterDescriptor){
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, filterDescriptor);		
	}
	
	/**
	 * Hands the parent, for one system, a set of IDs under the VOLUME type to be forced through
	 * filtering.
	 */
	public void forcePassFilterVolumesChildren(String systemId, Set<String> objectIDs) {
		this.setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, systemId, objectIDs);
	}

	/**
	 * Collapse/expand defaults and exceptions are set only for volumes; no snapshot variant exists
	 * here.
	 */
	public void setVolumeCollapseExpandDefault(boolean isExpanded) {
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, isExpanded);
	}

	public void setVolumeCollapseExpandExceptions(String system, Collection<String> exceptions) {
		this.collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME, system, exceptions);
	}

	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() {
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}

	@Override
	public VolumesAndSnapshotsRequest clone() {
		VolumesAndSnapshotsRequest clone = new VolumesAndSnapshotsRequest();
		
		super.cloneParentValues(clone);
		
		return clone;
	}
}
