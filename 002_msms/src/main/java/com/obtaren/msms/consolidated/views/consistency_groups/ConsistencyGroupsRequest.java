/*
 * Describes a request for the consistency-groups view: which systems to include, a window offset
 * and size, and, per consolidated object type, sort lists, filters, force-pass ids and
 * collapse/expand states. Each setter stores its value in the base request under one
 * CONSOLIDATED_OBJECT_TYPE. System rows use SYSTEM_HAVING_VOLUMES_WITHOUT_CG, and volume sets use
 * the two dummy set types. The static arrays report which database and persistent object types the
 * view reads and which it returns.
 */
package com.obtaren.msms.consolidated.views.consistency_groups;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ConsistencyGroupsRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = -5638165028094252648L;
	
	/**
	 * Returned by getAllUsedDbObjects. It is a superset of RETURNED_DB_OBJECTS, adding pools,
	 * mirrors, migrations, domain data and compression estimates. The getter hands back this same
	 * array instance, so a caller that changes it changes it for every request.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = {
		DbObjectTypeEnum.CONSISTENCY_GROUP,
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.SNAPSHOT_GROUP,
		DbObjectTypeEnum.POOL,
		DbObjectTypeEnum.REMOTE_MIRROR,
		DbObjectTypeEnum.DATA_MIGRATION,
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY,
		DbObjectTypeEnum.VOL_COMPRESSTIMATE
	};
	
	/**
	 * Returned by getReturnedDbObjects: only consistency groups, volumes and snapshot groups.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = {
		DbObjectTypeEnum.CONSISTENCY_GROUP,
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.SNAPSHOT_GROUP
	};
	
	/**
	 * CS_CONS_GROUP_CG is the type ConsistencyGroupModifier loads to map each group to its parent.
	 */
	private static PersistentDbObjectTypeEnum[] ALL_USED_PERSISTENT_DB_OBJECTS = {
		PersistentDbObjectTypeEnum.CS_CONS_GROUP,
		PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG
	};
	
	/**
	 * Leaves every base value at its default. clone relies on this and then copies the parent
	 * state over.
	 */
	public ConsistencyGroupsRequest(){
		super();
	}
	
	/**
	 * systems lists the system ids to cover; windowOffset and windowSize are handed unchanged to
	 * the base request.
	 */
	public ConsistencyGroupsRequest(List<String> systems, int windowOffset, int windowSize){
		super(systems, windowOffset, windowSize);
	}
	
	@Override
	public CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.CONSISTENCY_GROUPS;	
	}
	
	public void setConsistencyGroupSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, sortDescriptor);	
	}
		
	public void setSnapshotGroupSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, sortDescriptor);	
	}
	
	public void setVolumeSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.VOLUME, sortDescriptor);	
	}
	
	public void setSnapshotSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, sortDescriptor);	
	}
	
	/**
	 * Sorts the system rows that stand in as parents for volumes belonging to no consistency
	 * group.
	 */
	public void setSystemsSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, sortDescriptor);	
	}
	
	/**
	 * Groups, snapshot groups, volumes and snapshots all get the same filter. System rows get a
	 * FalseFilterDescriptor instead of the given one. The two dummy volume-set types are left
	 * untouched.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		setConsistencyGroupFilter(filterDescriptor);
		setSnapshotGroupFilter(filterDescriptor);
		setVolumeFilter(filterDescriptor);
		setSnapshotFilter(filterDescriptor);		
		setSystemFilter(new FalseFilterDescriptor());		
	}
	
	
	/**
	 * ignoreChildren is stored with the filter. For volume sets, the response builder drops a set
	 * together with its volumes only when the set fails its filter and this flag is set. The
	 * one-argument overload passes false.
	 */
	public void setConsistencyGroupFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, filterDescriptor, ignoreChildren);	
	}
	
	public void setConsistencyGroupFilter(IFilterDescriptor filterDescriptor) {
		setConsistencyGroupFilter(filterDescriptor, false);	
	}
	
	public void setSnapshotGroupFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, filterDescriptor, ignoreChildren);	
	}
	
	public void setSnapshotGroupFilter(IFilterDescriptor filterDescriptor) {
		setSnapshotGroupFilter(filterDescriptor, false);	
	}
	
	/**
	 * Volumes and snapshots have no ignoreChildren overload and use the base two-argument form.
	 */
	public void setVolumeFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.VOLUME, filterDescriptor);	
	}
	
	public void setSnapshotFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT, filterDescriptor);	
	}
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, filterDescriptor, ignoreChildren);	
	}
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor) {
		setSystemFilter(filterDescriptor, false);	
	}
	
	/**
	 * Hides both dummy set types, the one under consistency groups and the one under system rows.
	 */
	public void hideVolumeSets() {
		hideDummySets(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET);
		hideDummySets(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET);
	}
	
	/**
	 * Registers object ids, within one system, to be force-passed under the given type.
	 * forcePassFilterVolumes registers ids under DUMMY_CG_VOLUMES_SET, not VOLUME.
	 */
	public void forcePassFilterConsistencyGroupsChildren(String systemId, Set<String> objectIDs){
		setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, systemId, objectIDs);
	}
	
	public void forcePassFilterSnapshotGroupsChildren(String systemId, Set<String> objectIDs){
		setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, systemId, objectIDs);
	}
	
	public void forcePassFilterVolumes(String systemId, Set<String> objectIDs){
		setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET, systemId, objectIDs);
	}
	
	/**
	 * The system variants take only system ids and no object ids.
	 */
	public void forcePassFilterSystemsChildren(Collection<String> systemIds){
		forcePassFilterSystemsChildren(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, systemIds);	
	}
	
	public void forcePassFilterSystemsVolumes(Collection<String> systemIds){
		forcePassFilterSystemsChildren(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, systemIds);
	}
	
	/**
	 * The builder checks collapse/expand state through processedRequest.isExpanded. Each type has
	 * a default plus per-system exception ids. The two system-level types take exceptions as
	 * system ids only, through setSystemsExceptions.
	 */
	public void setConsistencyGroupCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, isExpanded);
	}
	
	public void setConsistencyGroupCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, system, exceptions);
	}
	
	public void setSnapshotGroupCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, isExpanded);
	}
	
	public void setSnapshotGroupCollapseExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, system, exceptions);
	}
	
	public void setCGVolumeSetCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET, isExpanded);
	}
	
	public void setCGVolumeSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CONSOLIDATED_OBJECT_TYPE.DUMMY_CG_VOLUMES_SET, system, exceptions);
	}
	
	public void setSystemsCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, isExpanded);
	}
	
	public void setSystemsCollapseExpandExceptions(Collection<String> systems) {
		collapseExpandhandler.setSystemsExceptions(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, systems);
	}
	
	public void setSystemsVolumeSetsCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, isExpanded);
	}
	
	public void setSystemsVolumeSetsCollapseExpandExceptions(Collection<String> systems) {
		collapseExpandhandler.setSystemsExceptions(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, systems);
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
	public PersistentDbObjectTypeEnum[] getAllUsedPersistentDbObjects() {
		return ALL_USED_PERSISTENT_DB_OBJECTS;
	}
	
	/**
	 * The class adds no instance fields, so copying the base values through cloneParentValues
	 * carries over the whole request.
	 */
	@Override
	public ConsistencyGroupsRequest clone() {
		ConsistencyGroupsRequest clone = new ConsistencyGroupsRequest();
		super.cloneParentValues(clone);
				
		return clone;
	}
}
