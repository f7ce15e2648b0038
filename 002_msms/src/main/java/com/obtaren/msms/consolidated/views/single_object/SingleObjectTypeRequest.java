/*
 * Describes a consolidated request for one object type, storing every filter, sort and modifier
 * under that type in the parent's per-type maps. The returned DB types are fixed at construction
 * to the type's own DB type. getAllUsedDbObjects also adds the DB types of every modifier
 * descriptor. Those lookups read the type's DB type, so objectType must be set first, as the full
 * constructor and clone do.
 */
package com.obtaren.msms.consolidated.views.single_object;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IModifierDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleObjectTypeRequest extends AConsolidatedRequest
{
	private static final long	serialVersionUID	= -5145974895029441281L;

	protected CommonTypes.CONSOLIDATED_OBJECT_TYPE	objectType = null;

	/**
	 * A one-element array built once in the constructor; clone and getReturnedDbObjects hand out
	 * this same reference.
	 */
	private DbObjectTypeEnum[]	returnedDbObjectTypes = null;

	
	/**
	 * Leaves objectType and returnedDbObjectTypes null; clone uses it and then fills both in.
	 */
	public SingleObjectTypeRequest()
	{
	}
	
	public SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, Collection<String> systems, int windowOffset, int windowSize)
	{
		super(systems, windowOffset, windowSize);

		this.objectType = objectType;
		// objectType must be non-null here, since its DB type is read at once.
		this.returnedDbObjectTypes = new DbObjectTypeEnum[] { objectType.getDBObjectType() };
	}
	
	public SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, int windowOffset, int windowSize)
	{
		this(objectType, null, windowOffset, windowSize);
	}
	
	@Override
	public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType()
	{
		return CommonTypes.CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_TYPE;
	}

	/**
	 * Sets the filter for the requested object.
	 * 
	 * @param filterDescriptor
	 */
	public void setFilter(IFilterDescriptor filterDescriptor)
	{	
		// Goes through the overridable setFilterForAllObjects, so a subclass override changes this
		// setter too.
		setFilterForAllObjects(filterDescriptor);
	}
	public void addFilter(IFilterDescriptor filterDescriptor)
	{
		addFilterDescriptor(objectType, filterDescriptor);
	}
	
	/**
	 * Sets the sort for the requested object.
	 * 
	 * @param sortDescriptors
	 */
	public void setSort(List<SortDescriptor> sortDescriptors)
	{
		super.setSortDescriptor(objectType, sortDescriptors);
	}

	public CommonTypes.CONSOLIDATED_OBJECT_TYPE getObjectType()
	{
		return objectType;
	}
	
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor)
	{
		super.setFilterDescriptor(objectType, filterDescriptor);
	}
	
	public void setModifierDescriptors(List<IModifierDescriptor> modifierDescriptorsList)
	{
		super.setModifierDescriptors(objectType, modifierDescriptorsList);
	}
	
	public void setFilterAfterModify(IFilterDescriptor filterDescriptor)
	{
		setFilterAfterModifyDescriptor(objectType, filterDescriptor);
	}
	
	public void addFilterAfterModify(IFilterDescriptor filterDescriptor)
	{
		addFilterAfterModifyDescriptor(objectType, filterDescriptor);
	}
	
	public void addDataFromObjectType(CommonTypes.CONSOLIDATED_OBJECT_TYPE srcObjectType, String[] fieldsToAdd, String fieldPrefix)
	{
		super.addModifierDescriptor(objectType, srcObjectType, fieldsToAdd, fieldPrefix);
	}

	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects()
	{
		// Starts from the modifiers' DB types, then adds the object's own; the set drops
		// duplicates. Example: modifiers using {A, B} with object type A give a two-element array.
		Set<DbObjectTypeEnum> dbTypesSet = getDBTypesUsedByModifiers();
		addSpecificViewTypes(dbTypesSet);
		
		// Array order follows HashSet iteration and is not defined.
		DbObjectTypeEnum[] res = new DbObjectTypeEnum[dbTypesSet.size()];
		int i = 0;
		for (DbObjectTypeEnum dbType : dbTypesSet)
		{
			res[i] = dbType;
			i++;
		}
		return res;
	}
	
	/*
	 * Returns the persistent database type of the requested object type, or the parent's types when it has none.
	 * @see com.obtaren.msms.consolidated.AConsolidatedRequest#getAllUsedPersistentDbObjects()
	 */
	@Override
	public PersistentDbObjectTypeEnum[] getAllUsedPersistentDbObjects()
	{		
		// The object type's own persistent type wins as a one-element array; the parent's result
		// applies only when it is null.
		if ( this.objectType.getPersistentDBObjectType() != null)
		{
			return new PersistentDbObjectTypeEnum[]{this.objectType.getPersistentDBObjectType()};
		}
		else
		{
			return super.getAllUsedPersistentDbObjects();
		}
	}

	protected void addSpecificViewTypes(Set<DbObjectTypeEnum> dbTypesSet)
	{
		// Protected hook so subclasses can add more view-specific DB types to the set.
		dbTypesSet.add(objectType.getDBObjectType());
	}
	
	protected Set<DbObjectTypeEnum> getDBTypesUsedByModifiers()
	{
		// Scans the modifiers of every object type in the map, not just the requested one; null
		// lists and null type collections are skipped.
		Set<DbObjectTypeEnum> dbTypesSet = new HashSet<DbObjectTypeEnum>();

		for (List<IModifierDescriptor> modifierDescriptors : this.modifierDescriptorsPerType.values())
		{
			if (modifierDescriptors != null)
			{
				for (IModifierDescriptor modifierDescriptor : modifierDescriptors)
				{
					Collection<DbObjectTypeEnum> dbTypes = modifierDescriptor.getUsedDbTypes();
					if (dbTypes != null)
					{
						dbTypesSet.addAll(dbTypes);
					}
				}
			}
		}
		return dbTypesSet;
	}
	
	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects()
	{
		// The array itself is returned, so writing into it also changes any clone.
		return returnedDbObjectTypes;
	}
	

	public String getRequestTypeDescriptiveName()
	{
		// Returns null when either the object type or its DB type is missing.
		if (this.objectType != null)
		{
			DbObjectTypeEnum dbObjectType = this.objectType.getDBObjectType();

			if (dbObjectType != null)
			{
				return dbObjectType.getDescriptiveName();
			}
		}

		return null;

	}

	@Override
	public SingleObjectTypeRequest clone()
	{
		// cloneParentValues copies the parent's state, then the two own fields are set.
		SingleObjectTypeRequest clone = new SingleObjectTypeRequest();
		super.cloneParentValues(clone);
		
		clone.objectType = this.objectType;
		clone.returnedDbObjectTypes = this.returnedDbObjectTypes;
		
		return clone;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(objectType);
		
		// Only filters registered under objectType are shown; with none, the output is just the
		// type name.
		List<IFilterDescriptor> filters = getFilterDescriptors().get(objectType);
		if (filters != null)
		{
			str.append(", Filters: ").append(filters.toString());
		}
		
		return str.toString();
	}
}
