/*
 * Models the consolidated users request. User groups form the first level, users sit under them,
 * and a separate systems section uses the SYSTEM_HAVING_USER_WITHOUT_GROUP type. Sort, filter,
 * force-pass and collapse/expand settings are each routed to one of these three types through
 * inherited setters and the inherited collapseExpandhandler. User, user-group and domain data are
 * declared both used and returned. clone copies state through cloneParentValues.
 */
package com.obtaren.msms.consolidated.views.users;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UsersRequest extends AConsolidatedRequest {

	private static final long serialVersionUID = -4512307771830357411L;
	
	/** db objects that are either selected to be returned, or used in the process. */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[]{	DbObjectTypeEnum.USER, 
																					DbObjectTypeEnum.USER_GROUP, 
																					DbObjectTypeEnum.DOMAIN_ASSOCIATION, 
																					DbObjectTypeEnum.DOMAIN_POLICY};
	
	/** db objects that are eventually returned from successful processing of this request. */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = ALL_USED_DB_OBJECTS;
	
	public UsersRequest()
	{
		super();
	}
	
	public UsersRequest(List<String> systems, int windowOffset, int windowSize)
	{
		super(systems, windowOffset, windowSize);
	}
	
	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType()
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.USERS;
	}
	
	
	public void setUserGroupSort(List<SortDescriptor> sortDescriptor) 
	{
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, sortDescriptor);
	}
	
	public void setUserSort(List<SortDescriptor> sortDescriptor) 
	{
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER, sortDescriptor);
	}
	
	/**
	 * Sorting of the systems section is keyed by SYSTEM_HAVING_USER_WITHOUT_GROUP, not by a plain
	 * system type.
	 */
	public void setSystemsSort(List<SortDescriptor> sortDescriptor) 
	{
		this.setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, sortDescriptor);
	}
	
	/**
	 * The user-group filter goes through the one-argument overload, so ignoreChildren is false.
	 * The user filter uses the parent setter that takes no ignoreChildren flag.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor)
	{
		// first level is user group - apply the filter only there and in the users.
		setUserGroupFilter(filterDescriptor);
		setUserFilter(filterDescriptor);
		
		// disable the systems section. 
		setSystemFilter(new FalseFilterDescriptor());
	}
	
	public void setUserGroupFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) 
	{
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, filterDescriptor, ignoreChildren);
	}
	
	public void setUserGroupFilter(IFilterDescriptor filterDescriptor)
	{
		setUserGroupFilter(filterDescriptor, false);
	}
	
	/**
	 * Unlike the user-group and system setters, this one has no ignoreChildren variant and calls
	 * the two-argument parent setter.
	 */
	public void setUserFilter(IFilterDescriptor filterDescriptor) 
	{
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER, filterDescriptor);
	}
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) 
	{
		this.setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, filterDescriptor, ignoreChildren);
	}
	
	public void setSystemFilter(IFilterDescriptor filterDescriptor)
	{
		setSystemFilter(filterDescriptor, false);
	}
	
	/**
	 * Registers the given object IDs for one system under the USER_GROUP type.
	 */
	public void forcePassFilterUserGroupsChildren(String systemId, Set<String> objectIDs)
	{
		setForcePassFilterObjects(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, systemId, objectIDs);
	}
	
	/**
	 * The two-argument call resolves to an inherited overload that takes the object type, so this
	 * method does not call itself.
	 */
	public void forcePassFilterSystemsChildren(Collection<String> systemIds)
	{
		forcePassFilterSystemsChildren(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, systemIds);
	}
	
	
	/**
	 * Sets the collapse/expand default for user groups. Per-system exceptions are added with
	 * setUserGroupCollapseExpandExceptions.
	 */
	public void setUserGroupCollapseExpandDefault(boolean isExpanded)
	{
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, isExpanded);
	}
	
	public void setUserGroupCollapseExpandExceptions(String system, Collection<String> exceptions)
	{
		this.collapseExpandhandler.setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE.USER_GROUP, system, exceptions);
	}
	
	public void setSystemsCollapseExpandDefault(boolean isExpanded)
	{
		this.collapseExpandhandler.setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, isExpanded);
	}
	
	/**
	 * No system parameter is taken, because the exceptions here are the systems themselves.
	 */
	public void setSystemsCollapseExpandExceptions(Collection<String> systems)
	{
		this.collapseExpandhandler.setSystemsExceptions(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_USER_WITHOUT_GROUP, systems);
	}
	
	
	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() 
	{
		return ALL_USED_DB_OBJECTS;
	}

	/**
	 * RETURNED_DB_OBJECTS is the same array object as ALL_USED_DB_OBJECTS, so both getters return
	 * one shared array.
	 */
	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects()
	{
		return RETURNED_DB_OBJECTS;
	}

	/**
	 * A new instance is built and cloneParentValues copies the inherited state into it.
	 */
	@Override
	public UsersRequest clone() 
	{
		UsersRequest clone = new UsersRequest();
		
		super.cloneParentValues(clone);
		
		return clone;
	}

}
