/*
 * Holds the settings of a consolidated query over cross-system consistency groups and snapshot
 * groups: a fixed request type, the database object kinds it reads and returns, and
 * per-object-type sort, filter, force-pass and collapse/expand choices. Each setter forwards to an
 * inherited member keyed by a CONSOLIDATED_OBJECT_TYPE, so the same call shape serves CSCGs,
 * CSSGs, consistency groups, snapshot groups, the systems type and the two dummy CG-set types.
 * Single-argument filter setters delegate to their two-argument form with ignoreChildren false.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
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

public class CscgAndCssgRequest extends AConsolidatedRequest {
	
	private static final long serialVersionUID = -5638165028094252648L;

	/**
	 * Every database object kind the request uses; the getter hands back this array itself, so all
	 * callers share one instance.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = {DbObjectTypeEnum.CONSISTENCY_GROUP,
																					DbObjectTypeEnum.SNAPSHOT_GROUP,
																					DbObjectTypeEnum.DOMAIN_ASSOCIATION,
																					DbObjectTypeEnum.DOMAIN_POLICY
																							};
	/**
	 * Returned by getReturnedDbObjects; the two domain kinds in the used list are left out here.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = {DbObjectTypeEnum.CONSISTENCY_GROUP,
																				DbObjectTypeEnum.SNAPSHOT_GROUP
																							};
	
	private static PersistentDbObjectTypeEnum[] ALL_USED_PERSISTENT_DB_OBJECTS = {PersistentDbObjectTypeEnum.CS_CONS_GROUP,
																				PersistentDbObjectTypeEnum.CS_SNAP_GROUP,
																				PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG,
																				PersistentDbObjectTypeEnum.CS_SNAP_GROUP_SG
																							};


	/**
	 * One shared false filter, passed by hideCGSets for both dummy CG-set types.
	 */
	private static IFilterDescriptor FALSE_FILTER_DESCRIPTOR = new FalseFilterDescriptor();

	public CscgAndCssgRequest()
	{
		super();
	}
	
	/**
	 * The system list and window offset and size go straight to the parent constructor.
	 */
	public CscgAndCssgRequest( List<String> systems, int windowOffset, int windowSize ) {
		super( systems, windowOffset, windowSize );
	}

	@Override
	public CONSOLIDATED_REQUEST_TYPE getType()
	{
		return CONSOLIDATED_REQUEST_TYPE.CROSS_SYSTEM_CGS;
	}
	
	public void setCSCGSort( List<SortDescriptor> sortDescriptor )
	{
		setSortDescriptor( CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, sortDescriptor );
	}
	
	public void setCSSGSort( List<SortDescriptor> sortDescriptor )
	{
		setSortDescriptor( CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, sortDescriptor );
	}
	
	public void setConsistencyGroupSort( List<SortDescriptor> sortDescriptor )
	{
		setSortDescriptor( CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, sortDescriptor );
	}
	
	public void setSnapshotGroupSort( List<SortDescriptor> sortDescriptor )
	{
		setSortDescriptor( CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, sortDescriptor );
	}
	
	public void setSystemsSort( List<SortDescriptor> sortDescriptor )
	{
		// The systems sort is keyed to SYSTEM_HAVING_CG_WITHOUT_CSCG, not to a general systems
		// type, and the systems filter and collapse settings below use the same key.
		setSortDescriptor( CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, sortDescriptor );
	}
	
	/**
	 * The one descriptor goes to the CSCG, CSSG, consistency group and snapshot group types, each
	 * with ignoreChildren false. The systems type gets a new FalseFilterDescriptor instead, so a
	 * later setSystemFilter call is the only way to filter system rows with the caller's
	 * descriptor.
	 */
	@Override
	public void setFilterForAllObjects( IFilterDescriptor filterDescriptor )
	{
		// set all filter as a global filter.
		setCSCGFilter(filterDescriptor);
		setCSSGFilter(filterDescriptor);
		setConsistencyGroupFilter(filterDescriptor);
		setSnapshotGroupFilter(filterDescriptor);
		
		// set systems filter to false
		setSystemFilter(new FalseFilterDescriptor());
	}

	/**
	 * ignoreChildren is passed to setFilterDescriptor together with the descriptor; the
	 * one-argument overload below passes false.
	 */
	public void setCSCGFilter( IFilterDescriptor filterDescriptor, boolean ignoreChildren )
	{
		setFilterDescriptor( CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, filterDescriptor, ignoreChildren);
	}
	
	public void setCSCGFilter( IFilterDescriptor filterDescriptor )
	{
		setCSCGFilter(filterDescriptor, false);
	}
	
	public void setCSSGFilter( IFilterDescriptor filterDescriptor, boolean ignoreChildren )
	{
		setFilterDescriptor( CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, filterDescriptor, ignoreChildren );
	}
	
	public void setCSSGFilter( IFilterDescriptor filterDescriptor )
	{
		setCSSGFilter(filterDescriptor, false);	
	}
	
	public void setSnapshotGroupFilter( IFilterDescriptor filterDescriptor, boolean ignoreChildren  )
	{
		setFilterDescriptor( CONSOLIDATED_OBJECT_TYPE.SNAPSHOT_GROUP, filterDescriptor, ignoreChildren );
	}
	
	public void setSnapshotGroupFilter( IFilterDescriptor filterDescriptor )
	{
		setSnapshotGroupFilter(filterDescriptor, false);
	}
	
	public void setConsistencyGroupFilter( IFilterDescriptor filterDescriptor, boolean ignoreChildren )
	{
		setFilterDescriptor( CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, filterDescriptor, ignoreChildren );
	}
	
	public void setConsistencyGroupFilter( IFilterDescriptor filterDescriptor )
	{
		setConsistencyGroupFilter(filterDescriptor, false);
	}
	
	/**
	 * Targets SYSTEM_HAVING_CG_WITHOUT_CSCG, the same key used by setSystemsSort.
	 */
	public void setSystemFilter( IFilterDescriptor filterDescriptor, boolean ignoreChildren )
	{
		setFilterDescriptor( CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, filterDescriptor, ignoreChildren );
	}
	
	public void setSystemFilter( IFilterDescriptor filterDescriptor )
	{
		setSystemFilter(filterDescriptor, false);
	}
	
	/**
	 * Both dummy CG-set types, under a CSCG and under a system, get the shared false filter with
	 * ignoreChildren true.
	 */
	public void hideCGSets()
	{
		// hide the cg sets
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, FALSE_FILTER_DESCRIPTOR, true);
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET, FALSE_FILTER_DESCRIPTOR, true);
	}

	/**
	 * CSCG children and a CSCG's CG set use different keys, CS_CONS_GROUP here and
	 * DUMMY_CSCG_CGS_SET in the next method, so the caller must pick the method that matches the
	 * rows it wants to force through.
	 */
	public void forcePassFilterCSCGChildren( Set<String> objectIDs )
	{
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, objectIDs);
	}
	
	public void forcePassFilterCSCGsCGs( Set<String> objectIDs )
	{
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, objectIDs);
	}
	
	public void forcePassFilterCSSGChildren( Set<String> objectIDs )
	{
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, objectIDs);
	}
	
	/**
	 * The systems type and the system CG-set type also use separate keys, so forcing a system
	 * through does not reach its CG set unless forcePassFilterSystemsCGs is called too.
	 */
	public void forcePassFilterSystemsChildren( Set<String> systemIds )
	{
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, systemIds);
	}
	
	public void forcePassFilterSystemsCGs( Set<String> systemIds )
	{
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET, systemIds);
	}
	
	/**
	 * The default state and the exceptions for a type are set by separate calls on the inherited
	 * collapseExpandhandler. Setting both gives a default for the type plus the IDs listed as
	 * exceptions.
	 */
	public void setCSCGCollapseExpandDefault( boolean isExpanded )
	{
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, isExpanded);
	}
	
	public void setCSCGCollapseExpandExceptions( Collection<String> exceptions )
	{
		collapseExpandhandler.setCrossSystemExceptionStates(CONSOLIDATED_OBJECT_TYPE.CS_CONS_GROUP, exceptions);
	}
	
	public void setCSSGCollapseExpandDefault( boolean isExpanded )
	{
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, isExpanded);
	}
	
	public void setCSSGCollapseExpandExceptions( Collection<String> exceptions )
	{
		collapseExpandhandler.setCrossSystemExceptionStates(CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, exceptions);
	}
	
	public void setCscgCGsSetCollapseExpandDefault( boolean isExpanded )
	{
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, isExpanded);
	}
	
	public void setCscgCGsSetCollapseExpandExceptions( Collection<String> exceptions )
	{
		collapseExpandhandler.setCrossSystemExceptionStates(CONSOLIDATED_OBJECT_TYPE.DUMMY_CSCG_CGS_SET, exceptions);
	}
	
	public void setSystemsCollapseExpandDefault( boolean isExpanded )
	{
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, isExpanded);
	}
	
	
	public void setSystemsCollapseExpandExceptions( Collection<String> systems )
	{
		collapseExpandhandler.setCrossSystemExceptionStates(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_CG_WITHOUT_CSCG, systems);
	}
	
	public void setSystemsCGSetsCollapseExpandDefault( boolean isExpanded )
	{
		collapseExpandhandler.setDefaultState(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET, isExpanded);
	}
	
	
	public void setSystemsCGSetsCollapseExpandExceptions( Collection<String> systems )
	{
		collapseExpandhandler.setCrossSystemExceptionStates(CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_CGS_SET, systems);
	}
	
	
	
	/**
	 * These getters return the shared static arrays, not copies.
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
	public PersistentDbObjectTypeEnum[] getAllUsedPersistentDbObjects() {
		return ALL_USED_PERSISTENT_DB_OBJECTS;
	}

	/**
	 * The class declares no instance fields, so the no-argument constructor followed by
	 * cloneParentValues is enough to copy the request's state.
	 */
	@Override
	public CscgAndCssgRequest clone()
	{
		CscgAndCssgRequest clone = new CscgAndCssgRequest();
		super.cloneParentValues( clone );

		return clone;
	}
}
