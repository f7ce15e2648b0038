/*
 * Describes a consolidated request for the volumes-by-hosts view, which configures four
 * consolidated object types. These are clusters, hosts, volume rows under VOLUME_SNAPSHOTS, and
 * systems under SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER. Sort, filter, forced-pass and collapse/expand
 * settings are stored in the parent, keyed by those types. The class itself adds one flag that
 * turns volume data aggregation on or off. It lists the database object types it uses and returns,
 * and clone copies both the parent state and that flag.
 */
package com.obtaren.msms.consolidated.views.volumes_by_hosts;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class VolumesByHostsRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = -8475932224172747943L;

	/**
	 * Seven types are used; domain association, domain policy and the compression estimate appear
	 * only here and are not returned.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] { 
			DbObjectTypeEnum.CLUSTER, 
			DbObjectTypeEnum.HOST, 
			DbObjectTypeEnum.VOLUME, 
			DbObjectTypeEnum.MAP, 
			DbObjectTypeEnum.DOMAIN_ASSOCIATION,
			DbObjectTypeEnum.DOMAIN_POLICY,
			DbObjectTypeEnum.VOL_COMPRESSTIMATE,
	};

	/**
	 * Returned types are clusters, hosts, volumes and MAP.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = new DbObjectTypeEnum[] { 
			DbObjectTypeEnum.CLUSTER, 
			DbObjectTypeEnum.HOST, 
			DbObjectTypeEnum.VOLUME, 
			DbObjectTypeEnum.MAP, 
	};
	
	/**
	 * Defaults to true, so aggregation stays on unless disableVolumesDataAggregation is called;
	 * being private to this class, it must be copied by clone here.
	 */
	private boolean aggregateVolumesDataEnabled = true;
	
	
	public VolumesByHostsRequest() {}
	
	public VolumesByHostsRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}	
	
	/*
	 * We override the parent class's GetType to return the CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_HOSTS Type
	 */

	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_HOSTS;
	}
	
	
	public boolean isVolumesDataAggregationEnabled() {
		return aggregateVolumesDataEnabled;
	}
	
	
	public void enableVolumesDataAggregation(){
		aggregateVolumesDataEnabled = true;
	}

	
	public void disableVolumesDataAggregation(){
		aggregateVolumesDataEnabled = false;
	}
	
	public void setClusterSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, sortDescriptor);
	}
	
	public void setHostSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, sortDescriptor);
	}
	
	/**
	 * Volume sorting is stored under VOLUME_SNAPSHOTS, not VOLUME, matching the type used by this
	 * view's volume filter and counters.
	 */
	public void setVolumeSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, sortDescriptor);
	}	

	/**
	 * The systems level is keyed by SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER.
	 */
	public void setSystemsSort(List<SortDescriptor> sortDescriptor) {
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, sortDescriptor);
	}	
	
	
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
		setClusterFilter(filterDescriptor);
		setHostFilter(filterDescriptor);
		setVolumeFilter(filterDescriptor);
		setSystemFilter(new FalseFilterDescriptor());
	}

	/**
	 * ignoreChildren is passed straight to the parent; the one-argument overload below passes
	 * false.
	 */
	public void setClusterFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, filterDescriptor, ignoreChildren);
		
	}
	
	public void setClusterFilter(IFilterDescriptor filterDescriptor) {
		setClusterFilter(filterDescriptor, false);
	}
	
	public void setHostFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, filterDescriptor, ignoreChildren);
	}
	
	public void setHostFilter(IFilterDescriptor filterDescriptor) {
		setHostFilter(filterDescriptor, false);
	}

	/**
	 * Volumes have no ignoreChildren overload; the parent's two-argument setter is used under
	 * VOLUME_SNAPSHOTS.
	 */
	public void setVolumeFilter(IFilterDescriptor filterDescriptor){
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, filterDescriptor);		
	}
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, filterDescriptor, ignoreChildren);
	}	
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor) {
		setSystemFilter(filterDescriptor, false);
	}
	
	public void forcePassFilterClustersChildren(String systemId, Set<String> objectIDs) {
		this.setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, systemId, objectIDs);
	}
	
	public void forcePassFilterHostsChildren(String systemId, Set<String> objectIDs) {
		this.setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, systemId, objectIDs);
	}

	/**
	 * Takes only system IDs, not per-object IDs, and hands them to the parent's two-argument
	 * method under the systems type.
	 */
	public void forcePassFilterSystemsChildren(Collection<String> systemIds) {
		this.forcePassFilterSystemsChildren(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, systemIds);
	}	

	public void setClusterCollapseExpandDefault(boolean isExpanded) {
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, isExpanded);
	}

	public void setClusterCollapseExpandExceptions(String system, Collection<String> exceptions) {
		this.collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, system, exceptions);
	}

	public void setHostCollapseExpandDefault(boolean isExpanded) {
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, isExpanded);
	}

	public void setHostCollapseExpandExceptions(String system, Collection<String> exceptions) {
		this.collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, system, exceptions);
	}

	public void setSystemsCollapseExpandDefault(boolean isExpanded) {
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, isExpanded);
	}

	/**
	 * System exceptions are a plain collection of system IDs, unlike the cluster and host
	 * variants, which take one system and the IDs within it.
	 */
	public void setSystemsCollapseExpandExceptions(Collection<String> systems) {
		this.collapseExpandhandler.setSystemsExceptions(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, systems);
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
	public VolumesByHostsRequest clone() {
		VolumesByHostsRequest clone = new VolumesByHostsRequest();
		
		super.cloneParentValues(clone);
		clone.aggregateVolumesDataEnabled = this.aggregateVolumesDataEnabled;
		
		return clone;
	}	
}
