/*
 * Builds the request for the hosts-and-clusters view. Constructors pass the system list and the
 * window offset and size to the base request. Every setter routes a sort, filter, force-pass or
 * collapse/expand setting to base-class storage, keyed by one of four object types: cluster, host,
 * port and systems having hosts without cluster. The filter for systems is always replaced by a
 * FalseFilterDescriptor when one filter is set for all objects. clone copies only the base-held
 * values, since this class adds no instance fields.
 */
package com.obtaren.msms.consolidated.views.hosts_and_clusters;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class HostsAndClustersRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = 1689445043181388959L;
	
	/**
	 * The DB object types this request reads. The getter returns this same static array rather
	 * than a copy, so a change made through it is seen by every instance.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] {
		DbObjectTypeEnum.CLUSTER,
		DbObjectTypeEnum.HOST,
		DbObjectTypeEnum.PORT,
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY,
	};
	
	/**
	 * Points at the very same array as ALL_USED_DB_OBJECTS, so both getters hand back one array
	 * object and every used type is also a returned type.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = ALL_USED_DB_OBJECTS;
	
	/**
	 * Used by clone, which then fills the new instance through cloneParentValues.
	 */
	public HostsAndClustersRequest() {
		super();
	}
	
	public HostsAndClustersRequest(List<String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}
	
	@Override
	public CONSOLIDATED_REQUEST_TYPE getType() {
		return CONSOLIDATED_REQUEST_TYPE.HOSTS_AND_CLUSTERS;
	}
	
	/**
	 * Each sort setter stores its list under one object type. Setting a type again goes through
	 * the same base call with the same key.
	 */
	public void setClusterSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.CLUSTER, sortDescriptor);
	}

	public void setHostSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, sortDescriptor);
	}

	public void setPortSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.PORT, sortDescriptor);
	}

	/**
	 * The systems key is SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, the same type the cluster descriptor
	 * in the view processor carries as its second type.
	 */
	public void setSystemsSort(List<SortDescriptor> sortDescriptor) {
		setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, sortDescriptor);
	}

	@Override
	public void setFilterForAllObjects(final IFilterDescriptor filterDescriptor) {
		// The one-argument cluster and host overloads pass ignoreChildren as false, so the shared
		// filter never skips children here.
		setClusterFilter(filterDescriptor);
		setHostFilter(filterDescriptor);
		setPortFilter(filterDescriptor);
		//no filtering allowed for system objects
		setSystemFilter(new FalseFilterDescriptor());
	}
	
	/**
	 * ignoreChildren is passed straight to the base class, which decides its effect.
	 */
	public void setClusterFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.CLUSTER, filterDescriptor, ignoreChildren);
	}

	public void setClusterFilter(IFilterDescriptor filterDescriptor) {
		setClusterFilter(filterDescriptor, false);
	}

	public void setHostFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, filterDescriptor, ignoreChildren);
	}

	public void setHostFilter(IFilterDescriptor filterDescriptor) {
		setHostFilter(filterDescriptor, false);
	}

	/**
	 * Ports have no ignoreChildren overload and use the base two-argument form.
	 */
	public void setPortFilter(IFilterDescriptor filterDescriptor) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.PORT, filterDescriptor);
	}

	public void setSystemFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, filterDescriptor, ignoreChildren);
	}

	public void setSystemFilter(IFilterDescriptor filterDescriptor) {
		setSystemFilter(filterDescriptor, false);
	}

	/**
	 * Marks the given object ids of one system to pass the filter, stored under the cluster type;
	 * the host variant below does the same under the host type.
	 */
	public void forcePassFilterClustersChildren(String systemId, Set<String> objectIDs) {
		setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.CLUSTER, systemId, objectIDs);
	}
	
	public void forcePassFilterHostsChildren(String systemId, Set<String> objectIDs) {
		setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.HOST, systemId, objectIDs);
	}

	/**
	 * Takes only system ids and no per-system object set; it calls a base overload of the same
	 * name keyed by the systems type.
	 */
	public void forcePassFilterSystemsChildren(Collection<String> systemIds) {
		forcePassFilterSystemsChildren(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, systemIds);
	}

	//collapse expand options
	public void setClusterCollapseExpandDefault(boolean isExpanded) {
		// collapseExpandhandler is inherited from the base request; each default applies to one
		// object type.
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.CLUSTER, isExpanded);
	}

	public void setClusterCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CONSOLIDATED_OBJECT_TYPE.CLUSTER, system, exceptions);
	}
	
	public void setHostCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.HOST, isExpanded);
	}

	public void setHostCollapseExpandExceptions(String system, Collection<String> exceptions) {
		collapseExpandhandler.setExceptionStates(CONSOLIDATED_OBJECT_TYPE.HOST, system, exceptions);
	}
	
	public void setSystemsCollapseExpandDefault(boolean isExpanded) {
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, isExpanded);
	}

	/**
	 * Systems exceptions take a plain collection of system ids, unlike the cluster and host
	 * exceptions, which take one system plus object ids.
	 */
	public void setSystemsCollapseExpandExceptions(Collection<String> systems) {
		collapseExpandhandler.setSystemsExceptions(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, systems);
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
	public HostsAndClustersRequest clone() {
		// A fresh instance is needed because the base copy only writes into the object it is
		// given.
		HostsAndClustersRequest clone = new HostsAndClustersRequest();
		super.cloneParentValues(clone);
		
		return clone;
	}
}
