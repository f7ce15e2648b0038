/*
 * Describes a consolidated query for the QoS performance class view. It holds which systems and
 * result window to read, and how performance classes and their host, pool and domain children are
 * sorted, filtered, expanded or collapsed. Each setter hands its value to an inherited store keyed
 * by CONSOLIDATED_OBJECT_TYPE. The three dummy set types that group a perf class's hosts, pools
 * and domains are configured through the same inherited calls as the four real object types. The
 * two static arrays tell the parent which database object types to load and which to return, and
 * clone rebuilds an instance through cloneParentValues.
 */
package com.obtaren.msms.consolidated.views.qos_performance_class;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class QoSPerformanceClassRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = -9183936153164320149L;
		
	/**
	 * getAllUsedDbObjects returns this array itself, so it is shared by every instance and callers
	 * must not alter it.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] {
			DbObjectTypeEnum.PERF_CLASS,
			DbObjectTypeEnum.HOST,
			DbObjectTypeEnum.POOL,
			DbObjectTypeEnum.DOMAIN,
			// the following are used but not returned
			DbObjectTypeEnum.MODULE,
			DbObjectTypeEnum.DOMAIN_ASSOCIATION,
			DbObjectTypeEnum.DOMAIN_POLICY,
		};
	
	/**
	 * A subset of ALL_USED_DB_OBJECTS, in the same order, limited to the types the response
	 * carries; getReturnedDbObjects hands out this same shared array.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = new DbObjectTypeEnum[] {
			DbObjectTypeEnum.PERF_CLASS,
			DbObjectTypeEnum.HOST,
			DbObjectTypeEnum.POOL,
			DbObjectTypeEnum.DOMAIN,
		};

    /**
     * clone uses this constructor and then fills in the inherited state through cloneParentValues.
     */
    public QoSPerformanceClassRequest() {
        super();
    }

    /**
     * The systems list and window bounds go straight to the parent; nothing is checked here.
     */
    public QoSPerformanceClassRequest(List<String> systems,
                                      int windowOffset, int windowSize) {
        super(systems, windowOffset, windowSize);
    }

    @Override
    public CONSOLIDATED_REQUEST_TYPE getType() {
        return CONSOLIDATED_REQUEST_TYPE.QOS_PERFORMANCE_CLASS;
    }

    /**
     * Each sort setter stores descriptors for one object type only, and the dummy set types have
     * no sort setter in this class.
     */
    public void setPerfClassSort(List<SortDescriptor> sortDescriptor) {
        this.setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, sortDescriptor);    
    }  
    
    public void setHostSort(List<SortDescriptor> sortDescriptor) {
        this.setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, sortDescriptor);    
    }  
    
    public void setPoolSort(List<SortDescriptor> sortDescriptor) {
        this.setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.POOL, sortDescriptor);    
    }
    
    public void setDomainSort(List<SortDescriptor> sortDescriptor) {
        this.setSortDescriptor(CONSOLIDATED_OBJECT_TYPE.DOMAIN, sortDescriptor);    
    }    
    
    @Override
    public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
        // One filter goes to the four real object types, each with ignoreChildren false; the three
        // dummy set types get no filter from this call.
        setPerfClassFilter(filterDescriptor);
        setHostFilter(filterDescriptor);
        setPoolFilter(filterDescriptor);
        setDomainFilter(filterDescriptor);        
    }     

    /**
     * Only perf classes expose ignoreChildren; the host, pool and domain setters below always pass
     * false.
     */
    public void setPerfClassFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
        this.setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, filterDescriptor, ignoreChildren);    
    }        
    
    public void setPerfClassFilter(IFilterDescriptor filterDescriptor) {
        setPerfClassFilter(filterDescriptor, false);
    }    
    
    public void setHostFilter(IFilterDescriptor filterDescriptor) {
        this.setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, filterDescriptor, false);    
    }  
    
    public void setPoolFilter(IFilterDescriptor filterDescriptor) {
        this.setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.POOL, filterDescriptor, false);    
    }    
    
    public void setDomainFilter(IFilterDescriptor filterDescriptor) {
        this.setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.DOMAIN, filterDescriptor, false);    
    }

    // Hides the hosts, pools and domains dummy sets of the perf classes.
    public void hideHostsSets() {
    	// Each hide method passes exactly one dummy set type to the inherited hideDummySets, so
    	// hosts, pools and domains sets can be hidden independently.
    	hideDummySets(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET);
    }
    
    public void hidePoolsSets() {
    	hideDummySets(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET);
    }
    
    public void hideDomainsSets() {
    	hideDummySets(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET);
    }
    
    /** meaning ignore potential filters for these objects */
    public void forcePassFilterHosts(String systemId, Set<String> objectIDs) {
        // The IDs are recorded for one system under the hosts dummy set type, not under HOST
        // itself.
        setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET, systemId, objectIDs);
    }
    
    /** meaning ignore potential filters for these objects */
    public void forcePassFilterPools(String systemId, Set<String> objectIDs) {
    	setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET, systemId, objectIDs);
    }
    
    /** meaning ignore potential filters for these objects */
    public void forcePassFilterDomains(String systemId, Set<String> objectIDs) {
    	setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET, systemId, objectIDs);
    }
    
    public void setPerfClassCollapseExpandDefault(boolean isExpanded) {
    	// Default state and exceptions are set by separate calls on the inherited
    	// collapseExpandhandler; exceptions are given per system and per object type.
    	collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, isExpanded);
    }
    
    public void setPerfClassCollapseExpandExceptions(String system, Collection<String> exceptions) {
    	CONSOLIDATED_OBJECT_TYPE consolidatedObjectType = CONSOLIDATED_OBJECT_TYPE.PERF_CLASS;
    	
    	collapseExpandhandler.setExceptionStates(consolidatedObjectType, system, exceptions);
    }
    
    public void setPerfClassHostsSetCollapseExpandDefault(boolean isExpanded) {
    	// The builder checks processedRequest.isExpanded on each hosts dummy set before listing
    	// its hosts, so this state decides whether hosts appear at level 2.
    	collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET, isExpanded);
    }
    
    public void setPerfClassHostsSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
    	CONSOLIDATED_OBJECT_TYPE consolidatedObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET;
    	
    	collapseExpandhandler.setExceptionStates(consolidatedObjectType, system, exceptions);
    }
    
    public void setPerfClassPoolsSetCollapseExpandDefault(boolean isExpanded) {
    	collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET, isExpanded);
    }
    
    public void setPerfClassPoolsSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
    	CONSOLIDATED_OBJECT_TYPE consolidatedObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET;
    	
    	collapseExpandhandler.setExceptionStates(consolidatedObjectType, system, exceptions);
    }

    public void setPerfClassDomainsSetCollapseExpandDefault(boolean isExpanded) {
    	collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET, isExpanded);
    }
    
    public void setPerfClassDomainsSetCollapseExpandExceptions(String system, Collection<String> exceptions) {
    	CONSOLIDATED_OBJECT_TYPE consolidatedObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET;
    	
    	collapseExpandhandler.setExceptionStates(consolidatedObjectType, system, exceptions);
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
	public QoSPerformanceClassRequest clone() {
    	// This class has only static fields, so the clone gets no state beyond what
    	// cloneParentValues copies into the empty instance.
    	QoSPerformanceClassRequest clone = new QoSPerformanceClassRequest();
    	
    	super.cloneParentValues(clone);
    	
    	return clone;
    }
}
