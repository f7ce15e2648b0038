/*
 * Maps a field's declared type to a factory for a sort handler, and a computed field's name to a
 * factory for an object modifier. Both maps live in one singleton that is built eagerly. Callers
 * ask create for a SortAttributeHandler by FIELD_TYPE, and getModifierFactory for a modifier
 * factory by field name. Both maps are filled once in the private constructor and only read
 * afterwards. A modifier factory receives a system id plus an IComputedSortAttModifierRequiredData
 * callback, which only the performance-class entries consult to fetch module objects.
 * MultiComputedSortAttModifierFactory combines several such factories into one.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.fields.DomainFreeObjectSortAttr;
import com.obtaren.msms.consolidated.fields.DomainUsageSortAttr;
import com.obtaren.msms.consolidated.fields.MigrationStatusImageSortAttr;
import com.obtaren.msms.consolidated.fields.MirrorRemoteVolumeSortAttr;
import com.obtaren.msms.consolidated.fields.OLVMPhaseSortAttr;
import com.obtaren.msms.consolidated.fields.OLVMStatusImageSortAttr;
import com.obtaren.msms.consolidated.fields.PerfClassBWSortAttr;
import com.obtaren.msms.consolidated.fields.PerfClassIopsSortAttr;
import com.obtaren.msms.consolidated.fields.PoolSnapshotUsageSortAttr;
import com.obtaren.msms.consolidated.fields.PoolTypeSortAttr;
import com.obtaren.msms.consolidated.fields.PoolUsageSortAttr;
import com.obtaren.msms.consolidated.fields.VolumeCouplingSortAttr;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SortAttributeHandlersFactory
{
	/**
	 * Built when the class is initialised, so every registration in the constructor is complete
	 * before instance() can return it.
	 */
	private static SortAttributeHandlersFactory instance = new SortAttributeHandlersFactory();
	  
	public static SortAttributeHandlersFactory instance()
	{
		return instance;
	}
	
	/**
	 * One creator per FIELD_TYPE; a type with no entry makes create return null rather than fail.
	 * Eight types are registered: STRING, INSENSITIVE_STRING, LONG, INTEGER, DOUBLE,
	 * TRANSFORM_RANK, FLOAT and BOOLEAN.
	 */
	private Map<CommonTypes.FIELD_TYPE, IAttributeSorterCreator> creators = new HashMap<CommonTypes.FIELD_TYPE, IAttributeSorterCreator>();
	/**
	 * Keyed by the exact, case-sensitive field name, so lookups must use these strings as written,
	 * for example "POOL_USAGE" or "pools_uasage".
	 */
	private Map<String, IComputedSortAttModifierFactory> modifiers = new HashMap<String, IComputedSortAttModifierFactory>();

	/**
	 * Looks up the creator for fieldType and passes fieldName and both ordering flags straight
	 * through, so a new handler is built on every call. Callers must handle a null result for
	 * unregistered types, including a null fieldType, which finds no entry.
	 */
	public ConsolidatedObjectComparator.SortAttributeHandler create(CommonTypes.FIELD_TYPE fieldType, String fieldName, boolean isAscending, boolean nullsFirst)
	{
		IAttributeSorterCreator creator = creators.get(fieldType);
		if (creator != null)
		{
			return creator.createSortAttributeHandler(fieldName, isAscending, nullsFirst);
		}
		return null;
	}
	
	/**
	 * Returns null when no computed attribute is registered under fieldName; the returned factory
	 * is shared, while each of its createModifier calls builds a fresh modifier.
	 */
	public IComputedSortAttModifierFactory getModifierFactory(String fieldName)
	{
		return modifiers.get(fieldName);
	}
	 
	/**
	 * Registration order does not matter, since each key is put once into a HashMap. Nothing else
	 * writes these maps, so a new field type or computed field needs a put here.
	 */
	private SortAttributeHandlersFactory()
	{
		creators.put(CommonTypes.FIELD_TYPE.STRING, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.StringSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.INSENSITIVE_STRING, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.InsensitiveStringSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.LONG, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.LongSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.INTEGER, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.IntegerSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.DOUBLE, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.DoubleSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.TRANSFORM_RANK, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.TransformRankSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.FLOAT, new IAttributeSorterCreator(){
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst) 
			{	
				return new ConsolidatedObjectComparator.FloatSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		creators.put(CommonTypes.FIELD_TYPE.BOOLEAN, new IAttributeSorterCreator()
		{
			@Override
			public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst)
			{
				return new ConsolidatedObjectComparator.BooleanSortAttrinuteHandler(fieldName, isAscending, nullsFirst);
			}
		});
		
		// Most computed entries ignore systemId and data and build a ComputedSortAttModifier. In
		// every entry, the name given to the modifier is the same literal as the map key.
		modifiers.put("VOLUME_COUPLING_STATUS", new IComputedSortAttModifierFactory()
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new VolumeCouplingSortAttr(), "VOLUME_COUPLING_STATUS");
			}
		});
		
		modifiers.put("POOL_TYPE", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new PoolTypeSortAttr(), "POOL_TYPE");
			}
		});
		
		modifiers.put("POOL_USAGE", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new PoolUsageSortAttr(), "POOL_USAGE");
			}
		});
		
		modifiers.put("POOL_SNAPSHOT_USAGE", new IComputedSortAttModifierFactory(){
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new PoolSnapshotUsageSortAttr(), "POOL_SNAPSHOT_USAGE");
			}
		});
		
		modifiers.put("MIGRATION_STATUS_IMAGE", new IComputedSortAttModifierFactory(){
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new MigrationStatusImageSortAttr(), "MIGRATION_STATUS_IMAGE");
			}
		});
		
		modifiers.put("MIRROR_REMOTE_VOLUME", new IComputedSortAttModifierFactory()
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new MirrorRemoteVolumeSortAttr(), "MIRROR_REMOTE_VOLUME");
			}
		});
		
		modifiers.put("OLVM_STATUS_IMAGE", new IComputedSortAttModifierFactory()
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new OLVMStatusImageSortAttr(), "OLVM_STATUS_IMAGE");
			}
		});
		
		modifiers.put("OLVM_PHASE", new IComputedSortAttModifierFactory()
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new OLVMPhaseSortAttr(), "OLVM_PHASE");
			}
		});
		
		// Unlike the fixed entries, this one needs per-system data: it asks data for the modules
		// of systemId and hands them to the sort attribute, so data must not be null for this key.
		modifiers.put("PERF_CLASS_IOPS", new IComputedSortAttModifierFactory()
		{
			@Override 	
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				Collection<IDBObject> modules = data.getModules(systemId);
				return new ComputedSortAttModifier(new PerfClassIopsSortAttr(modules), "PERF_CLASS_IOPS");
			}
		});
		
		// Uses the same module lookup as PERF_CLASS_IOPS, feeding the bandwidth attribute instead.
		modifiers.put("PERF_CLASS_BW", new IComputedSortAttModifierFactory()
		{
			@Override 	
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				Collection<IDBObject> modules = data.getModules(systemId);
				return new ComputedSortAttModifier(new PerfClassBWSortAttr(modules), "PERF_CLASS_BW");
			}
		});
		
		// Each usage entry pairs a maximum field with a used field of the same kind, max name
		// first. The five kinds are pools, volumes, cgs, mirrors and dms.
		modifiers.put("pools_uasage", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainUsageSortAttr("max_pools", "used_pools"), "pools_uasage");
			}
		});
		
		modifiers.put("volumes_uasage", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainUsageSortAttr("max_volumes", "used_volumes"), "volumes_uasage");
			}
		});
		
		modifiers.put("cgs_uasage", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainUsageSortAttr("max_cgs", "used_cgs"), "cgs_uasage");
			}
		});
		
		modifiers.put("mirrors_uasage", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainUsageSortAttr("max_mirrors", "used_mirrors"), "mirrors_uasage");
			}
		});
		
		modifiers.put("dm_uasage", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainUsageSortAttr("max_dms", "used_dms"), "dm_uasage");
			}
		});
		
		// Free entries reuse the max/used pairs of the usage entries but wrap them in
		// DomainFreeObjectSortAttr, so each kind can be sorted two ways from one pair of stored
		// fields.
		modifiers.put("pools_free", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainFreeObjectSortAttr("max_pools", "used_pools"), "pools_free");
			}
		});
		
		modifiers.put("volumes_free", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainFreeObjectSortAttr("max_volumes", "used_volumes"), "volumes_free");
			}
		});
		
		modifiers.put("cgs_free", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainFreeObjectSortAttr("max_cgs", "used_cgs"), "cgs_free");
			}
		});
		
		modifiers.put("mirrors_free", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainFreeObjectSortAttr("max_mirrors", "used_mirrors"), "mirrors_free");
			}
		});
		
		modifiers.put("dm_free", new IComputedSortAttModifierFactory() 
		{
			@Override
			public ComputedSortAttModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
			{
				return new ComputedSortAttModifier(new DomainFreeObjectSortAttr("max_dms", "used_dms"), "dm_free");
			}
		});
		
	}
	
	/**
	 * Callback through which a modifier factory pulls data it cannot compute alone; only the
	 * performance-class entries call it, passing the system id they were given.
	 */
	public static interface IComputedSortAttModifierRequiredData
	{
		Collection<IDBObject> getModules(String systemId);
	}

	/**
	 * Each implementation builds a new handler per call from the field name, the sort direction
	 * and the null placement.
	 */
	public static interface IAttributeSorterCreator
	{
		public ConsolidatedObjectComparator.SortAttributeHandler createSortAttributeHandler(String fieldName, boolean isAscending, boolean nullsFirst);
	}
	
	/**
	 * Declared to return IObjectModifier; the registered factories return ComputedSortAttModifier,
	 * and the multi factory may return a MultiObjectModifier.
	 */
	public static interface IComputedSortAttModifierFactory
	{
		public IObjectModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data);
	}
	
	/**
	 * Lets several computed fields be prepared for one system in a single createModifier call;
	 * factories are kept in the order they are added.
	 */
	public static class MultiComputedSortAttModifierFactory implements IComputedSortAttModifierFactory
	{
		private List<IComputedSortAttModifierFactory> modifierFactories = new LinkedList<SortAttributeHandlersFactory.IComputedSortAttModifierFactory>();
		public MultiComputedSortAttModifierFactory()
		{
		}
		
		public void addComputedSortAttModifierFactory(IComputedSortAttModifierFactory f)
		{
			modifierFactories.add(f);
		}
		
		@Override
		public IObjectModifier createModifier(String systemId, IComputedSortAttModifierRequiredData data)
		{
			// With exactly one factory, its modifier is returned as is, without a wrapper. With
			// zero factories, control falls through and returns an empty MultiObjectModifier
			// rather than null.
			if (modifierFactories.size() == 1)
			{
				return modifierFactories.get(0).createModifier(systemId, data);
			}
			MultiObjectModifier multi = new MultiObjectModifier();
			// Every factory receives the same systemId and data, and modifiers are added in
			// insertion order; for factories A then B, the result holds A's modifier, then B's.
			for (IComputedSortAttModifierFactory f : modifierFactories)
			{
				multi.addModifier(f.createModifier(systemId, data));
			}
			return multi;
		}
	}
}
