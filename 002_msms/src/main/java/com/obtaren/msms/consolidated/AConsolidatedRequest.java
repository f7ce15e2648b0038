/*
 * Holds everything a client asks of a consolidated view, per object type, for the server to apply
 * to the rows it reads. Setters replace or extend per-type lists in maps keyed by
 * CONSOLIDATED_OBJECT_TYPE, and a null argument removes the type's entry. Subclasses fix the
 * view's type and DB objects and implement clone through cloneParentValues, which copies the
 * containers but shares the descriptors. equals and hashCode compare the client-given state only,
 * so two requests that differ only in user context are equal.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.requests.AddFieldsModifierDescriptor;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.FindDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IModifierDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base of the consolidated view requests. A request names the systems to read, the window of rows
 * to return (offset and size), and per object type its sort levels, filters (applied before and
 * after the modifiers), find, modifiers, objects forced to pass the filters and the
 * collapse/expand states. The client builds it and it crosses RMI, so all its state is
 * serializable; the server sets the user context before processing it.
 */
public abstract class AConsolidatedRequest implements Serializable, Cloneable {

	private static final long serialVersionUID = 4107934853462384766L;

	/**
	 * Static, so it is not serialized with the request.
	 */
	private static Logger log = Logger.getLogger(AConsolidatedRequest.class);

	/**
	 * The system id under which objects that belong to no single system are kept.
	 */
	private static final String CROSS_SYSTEM = "CROSS_SYSTEM";

	/**
	 * Subclasses reach it directly; cloneParentValues gives each clone its own copy.
	 */
	protected CollapseExpandStatesHandler collapseExpandhandler = new CollapseExpandStatesHandler();

	/**
	 * Per type, the modifiers are kept in the order they were added.
	 */
	protected Map<CONSOLIDATED_OBJECT_TYPE, List<IModifierDescriptor>> modifierDescriptorsPerType = new HashMap<>();

	/**
	 * Null until set; copyOf keeps null as null rather than turning it into an empty list.
	 */
	private Collection<String> systems = null;
	private Collection<String> allMonitoredSystems = null;
	/**
	 * windowOffset and windowSize are stored as given, with no range check.
	 */
	private int windowOffset = 0;
	private int windowSize = 0;
	/**
	 * Set by the server; left out of equals and hashCode.
	 */
	private UserContext userContext = null;

	/**
	 * Each type's list is copied when set, so later changes to the caller's list do not reach the
	 * request.
	 */
	private Map<CONSOLIDATED_OBJECT_TYPE, List<SortDescriptor>> sortDescriptorsPerType = new HashMap<>();
	private Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> filterDescriptorsPerType = new HashMap<>();
	/**
	 * Second filter stage per type, which sees the fields the modifiers add.
	 */
	private Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> filterAfterModifyDescriptorsPerType = new HashMap<>();
	/**
	 * Types whose objects are judged by their own filter only: a passing child does not keep them
	 * in the view.
	 */
	private Set<CONSOLIDATED_OBJECT_TYPE> ignoreChildrenTypes = new HashSet<>();
	/**
	 * Per type, per system id (or "CROSS_SYSTEM"), the primary keys of the objects whose children
	 * pass the filters whatever they hold.
	 */
	private Map<CONSOLIDATED_OBJECT_TYPE, Map<String, Set<String>>> forcePassFilteredObjects = new HashMap<>();

	/**
	 * Applies to every type without an entry in findDescriptorsPerType.
	 */
	private FindDescriptor defaultFindDescriptor = null;
	private Map<CONSOLIDATED_OBJECT_TYPE, FindDescriptor> findDescriptorsPerType = new HashMap<>();

	/**
	 * No setter is declared here; it is cloned, compared and hashed with the rest.
	 */
	private boolean showMoreObject = true;
	/**
	 * Objects marked managed ("managed" field "yes") are left out of the views.
	 */
	private boolean showManagedObjects = false;

	public AConsolidatedRequest() {
	}

	/**
	 * The systems are set here directly, not through setSystems, since some requests fix their
	 * systems and refuse setSystems.
	 */
	public AConsolidatedRequest(Collection<String> systems, int windowOffset, int windowSize) {
		this.systems = copyOf(systems);
		this.windowOffset = windowOffset;
		this.windowSize = windowSize;
	}

	public abstract CommonTypes.CONSOLIDATED_REQUEST_TYPE getType();

	/**
	 * Sets one filter for all the object types of the view.
	 */
	public abstract void setFilterForAllObjects(IFilterDescriptor filterDescriptor);

	/**
	 * All the DB object types the view reads.
	 */
	public abstract DbObjectTypeEnum[] getAllUsedDbObjects();

	/**
	 * The DB object types whose rows the view returns.
	 */
	public abstract DbObjectTypeEnum[] getReturnedDbObjects();

	@Override
	public abstract AConsolidatedRequest clone();

	/**
	 * The persistent (cross-system) object types the view reads: none by default.
	 */
	public PersistentDbObjectTypeEnum[] getAllUsedPersistentDbObjects() {
		return new PersistentDbObjectTypeEnum[0];
	}

	/**
	 * True for requests on objects that belong to no single system: their systems are then not
	 * checked against the user's authorisation.
	 */
	public boolean isNonSystemObjectsOnly() {
		return false;
	}

	/**
	 * The interval at which the client must reload the view even without changes; 0 for none.
	 */
	public int getForceReloadInterval() {
		return 0;
	}

	public Collection<String> getSystems() {
		return systems;
	}

	public void setSystems(Collection<String> systems) {
		// Copied, so later changes to the caller's collection do not reach the request.
		this.systems = copyOf(systems);
	}

	/**
	 * All the systems the client monitors; null when not given, and the processor then uses the
	 * requested systems.
	 */
	public Collection<String> getAllMonitoredSystems() {
		return allMonitoredSystems;
	}

	public void setAllMonitoredSystems(Collection<String> allMonitoredSystems) {
		this.allMonitoredSystems = copyOf(allMonitoredSystems);
	}

	public int getWindowOffset() {
		return windowOffset;
	}

	public void setWindowOffset(int windowOffset) {
		this.windowOffset = windowOffset;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean getShowMoreObject() {
		return showMoreObject;
	}

	public boolean isShowManagedObjects() {
		return showManagedObjects;
	}

	// ---------------- sort ----------------

	/**
	 * Replaces the sort levels of the type; null removes them.
	 */
	public void setSortDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, List<SortDescriptor> sortDescriptors) {
		if (sortDescriptors == null) {
			sortDescriptorsPerType.remove(objectType);
		} else {
			sortDescriptorsPerType.put(objectType, new ArrayList<SortDescriptor>(sortDescriptors));
		}
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, List<SortDescriptor>> getSortDescriptors() {
		// The live map is returned, so changes made through it go into the request.
		return sortDescriptorsPerType;
	}

	// ---------------- filters ----------------

	/**
	 * Replaces the filters of the type with the given one (null removes them). With ignoreChildren
	 * an object of the type is shown only if it passes the filter itself.
	 */
	public void setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
		// Replaces the whole list, dropping filters added earlier. The ignore-children flag is set
		// or cleared even when the filter is null.
		setDescriptor(filterDescriptorsPerType, objectType, filterDescriptor);
		if (ignoreChildren) {
			ignoreChildrenTypes.add(objectType);
		} else {
			ignoreChildrenTypes.remove(objectType);
		}
	}

	public void setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IFilterDescriptor filterDescriptor) {
		// Clears the ignore-children flag of the type.
		setFilterDescriptor(objectType, filterDescriptor, false);
	}

	/**
	 * Adds a filter to those of the type; an object must pass all of them.
	 */
	public void addFilterDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IFilterDescriptor filterDescriptor) {
		// Unlike setFilterDescriptor, this leaves the ignore-children flag as it is.
		addDescriptor(filterDescriptorsPerType, objectType, filterDescriptor);
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> getFilterDescriptors() {
		return filterDescriptorsPerType;
	}

	public boolean doIgnoreChildrenOfType(CONSOLIDATED_OBJECT_TYPE objectType) {
		return ignoreChildrenTypes.contains(objectType);
	}

	/**
	 * Replaces the filters applied after the modifiers added their fields; null removes them.
	 */
	public void setFilterAfterModifyDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IFilterDescriptor filterDescriptor) {
		// Same replacement rule as setFilterDescriptor, but no ignore-children flag is touched.
		setDescriptor(filterAfterModifyDescriptorsPerType, objectType, filterDescriptor);
	}

	public void addFilterAfterModifyDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IFilterDescriptor filterDescriptor) {
		addDescriptor(filterAfterModifyDescriptorsPerType, objectType, filterDescriptor);
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> getFilterAfterModifyDescriptors() {
		return filterAfterModifyDescriptorsPerType;
	}

	/**
	 * Hides the dummy set rows of the type: they fail a false filter and their children do not
	 * bring them back.
	 */
	public void hideDummySets(CONSOLIDATED_OBJECT_TYPE dummySetType) {
		// Replaces any filters already set for the type.
		setFilterDescriptor(dummySetType, new FalseFilterDescriptor(), true);
	}

	// ---------------- force pass ----------------

	/**
	 * The children of the given objects (primary keys) of the type on the system pass the filters.
	 * Null removes the system's entry.
	 */
	public void setForcePassFilterObjects(CONSOLIDATED_OBJECT_TYPE objectType, String systemId, Set<String> objectIds) {
		// For example, (T, "s1", {a}) then (T, "s2", {b}) keeps both systems; calling again for
		// "s1" replaces {a}, and null for "s1" leaves only "s2". The set is copied, and an empty
		// set is kept as an entry.
		Map<String, Set<String>> objectsPerSystem = forcePassFilteredObjects.get(objectType);
		if (objectIds == null) {
			if (objectsPerSystem != null) {
				objectsPerSystem.remove(systemId);
			}
			// The type's map stays even when it becomes empty, and in equals an empty map is not
			// equal to a missing one.
			return;
		}
		if (objectsPerSystem == null) {
			objectsPerSystem = new HashMap<String, Set<String>>();
			forcePassFilteredObjects.put(objectType, objectsPerSystem);
		}
		objectsPerSystem.put(systemId, new HashSet<String>(objectIds));
	}

	/**
	 * Same as setForcePassFilterObjects for the objects that belong to no single system.
	 */
	public void setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE objectType, Set<String> objectIds) {
		// Such objects are stored under the CROSS_SYSTEM id, in the same per-type map as the real
		// systems.
		setForcePassFilterObjects(objectType, CROSS_SYSTEM, objectIds);
	}

	/**
	 * The children held by the per-system row of the type (e.g. the system's volumes without CG)
	 * pass the filters on each given system. The row's key is the system id itself.
	 */
	protected void forcePassFilterSystemsChildren(CONSOLIDATED_OBJECT_TYPE orphanHolderType, Collection<String> systemIds) {
		for (String systemId : systemIds) {
			// Systems s1 and s2 give the entries s1 → {s1} and s2 → {s2}, replacing any sets those
			// systems had for the type.
			setForcePassFilterObjects(orphanHolderType, systemId, new HashSet<String>(Arrays.asList(systemId)));
		}
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, Map<String, Set<String>>> getForcePassFilteredObjects() {
		return forcePassFilteredObjects;
	}

	// ---------------- find ----------------

	/**
	 * Finds the rows whose name starts with the value, ignoring case; null clears the find.
	 */
	public void setFind(String value) {
		// Searches the "name" field and replaces any default find, including one set through
		// setDefaultFindDescriptor.
		setDefaultFindDescriptor(value == null ? null : new FindDescriptor("name", value));
	}

	/**
	 * The find used for every type without a find of its own.
	 */
	public void setDefaultFindDescriptor(FindDescriptor findDescriptor) {
		// Stored as given; the per-type finds are kept.
		this.defaultFindDescriptor = findDescriptor;
	}

	/**
	 * Returned through its filter interface; null when no find is set.
	 */
	public IFilterDescriptor getDefaultFindDescriptors() {
		return defaultFindDescriptor;
	}

	/**
	 * The find of one type; used only together with a default find.
	 */
	public void setFindDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, FindDescriptor findDescriptor) {
		if (findDescriptor == null) {
			findDescriptorsPerType.remove(objectType);
		} else {
			findDescriptorsPerType.put(objectType, findDescriptor);
		}
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, FindDescriptor> getFindDescriptorsPedrType() {
		return findDescriptorsPerType;
	}

	// ---------------- modifiers ----------------

	/**
	 * Replaces the modifiers of the type; null removes them.
	 */
	public void setModifierDescriptors(CONSOLIDATED_OBJECT_TYPE objectType, List<IModifierDescriptor> modifierDescriptors) {
		if (modifierDescriptors == null) {
			modifierDescriptorsPerType.remove(objectType);
		} else {
			// Copied like the sort lists; addModifierDescriptor then appends to the copy.
			modifierDescriptorsPerType.put(objectType, new ArrayList<IModifierDescriptor>(modifierDescriptors));
		}
	}

	public void addModifierDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, IModifierDescriptor modifierDescriptor) {
		List<IModifierDescriptor> descriptors = modifierDescriptorsPerType.get(objectType);
		if (descriptors == null) {
			descriptors = new ArrayList<IModifierDescriptor>();
			modifierDescriptorsPerType.put(objectType, descriptors);
		}
		// Appended in call order, so modifiers added later come after those already set.
		descriptors.add(modifierDescriptor);
	}

	/**
	 * Adds to the objects of the type the given fields of their related object of the source type
	 * (e.g. the name of the host a volume is mapped to), named with the prefix. The objects are
	 * joined through the relation of the two types.
	 */
	public void addModifierDescriptor(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE sourceObjectType, String[] fieldsToAdd, String fieldPrefix) {
		// The relation is looked up with the target type first and the source type second, and its
		// parent and child attribute names become the join fields of the descriptor.
		ObjectsRelations.ObjectsRelationInfo relation = ObjectsRelations.instance().getObjectsRelationInfo(objectType, sourceObjectType);
		if (relation == null) {
			log.error("No relation defined between objects " + objectType + " and " + sourceObjectType + ". Fields are not added.");
			// Without a relation the method returns without adding anything and without throwing.
			return;
		}
		// fieldsToAdd is copied into a new list; a null array throws here.
		addModifierDescriptor(objectType, new AddFieldsModifierDescriptor(sourceObjectType, relation.getParentAttrName(), relation.getChildAttrName(),
				new ArrayList<String>(Arrays.asList(fieldsToAdd)), fieldPrefix));
	}

	public Map<CONSOLIDATED_OBJECT_TYPE, List<IModifierDescriptor>> getModifierDescriptors() {
		return modifierDescriptorsPerType;
	}

	// ---------------- collapse / expand ----------------

	public CollapseExpandStatesHandler getCollapseExpandHandler() {
		// The handler itself is returned, not a copy, so changes made through it alter this
		// request.
		return collapseExpandhandler;
	}

	// ---------------- clone / equality ----------------

	/**
	 * Copies the state of this request into the clone. The maps, lists and sets are copied, the
	 * descriptors themselves are shared.
	 */
	protected void cloneParentValues(AConsolidatedRequest clone) {
		// Every container gets its own copy, so changing the clone's systems, filters or
		// force-pass sets leaves this request unchanged.
		clone.systems = copyOf(systems);
		clone.allMonitoredSystems = copyOf(allMonitoredSystems);
		clone.windowOffset = windowOffset;
		clone.windowSize = windowSize;
		// The user context is shared, not copied.
		clone.userContext = userContext;
		clone.sortDescriptorsPerType = copyListsMap(sortDescriptorsPerType);
		clone.filterDescriptorsPerType = copyListsMap(filterDescriptorsPerType);
		clone.filterAfterModifyDescriptorsPerType = copyListsMap(filterAfterModifyDescriptorsPerType);
		clone.modifierDescriptorsPerType = copyListsMap(modifierDescriptorsPerType);
		clone.ignoreChildrenTypes = new HashSet<CONSOLIDATED_OBJECT_TYPE>(ignoreChildrenTypes);
		// Copied two levels deep: the per-system maps and their key sets are new as well.
		clone.forcePassFilteredObjects = new HashMap<CONSOLIDATED_OBJECT_TYPE, Map<String, Set<String>>>();
		for (Map.Entry<CONSOLIDATED_OBJECT_TYPE, Map<String, Set<String>>> entry : forcePassFilteredObjects.entrySet()) {
			Map<String, Set<String>> objectsPerSystem = new HashMap<String, Set<String>>();
			for (Map.Entry<String, Set<String>> systemEntry : entry.getValue().entrySet()) {
				objectsPerSystem.put(systemEntry.getKey(), new HashSet<String>(systemEntry.getValue()));
			}
			clone.forcePassFilteredObjects.put(entry.getKey(), objectsPerSystem);
		}
		clone.defaultFindDescriptor = defaultFindDescriptor;
		clone.findDescriptorsPerType = new HashMap<CONSOLIDATED_OBJECT_TYPE, FindDescriptor>(findDescriptorsPerType);
		// The handler is copied by its own clone, so the collapse/expand states are not shared
		// through it.
		clone.collapseExpandhandler = collapseExpandhandler.clone();
		clone.showMoreObject = showMoreObject;
		clone.showManagedObjects = showManagedObjects;
	}

	/**
	 * Covers what the client asks for; the user context, set by the server, is left out.
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals; 1231 and 1237 are the values Boolean.hashCode uses for
		// true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((systems == null) ? 0 : systems.hashCode());
		result = prime * result + ((allMonitoredSystems == null) ? 0 : allMonitoredSystems.hashCode());
		result = prime * result + windowOffset;
		result = prime * result + windowSize;
		result = prime * result + sortDescriptorsPerType.hashCode();
		result = prime * result + filterDescriptorsPerType.hashCode();
		result = prime * result + filterAfterModifyDescriptorsPerType.hashCode();
		result = prime * result + modifierDescriptorsPerType.hashCode();
		result = prime * result + ignoreChildrenTypes.hashCode();
		result = prime * result + forcePassFilteredObjects.hashCode();
		result = prime * result + ((defaultFindDescriptor == null) ? 0 : defaultFindDescriptor.hashCode());
		result = prime * result + findDescriptorsPerType.hashCode();
		result = prime * result + collapseExpandhandler.hashCode();
		result = prime * result + (showMoreObject ? 1231 : 1237);
		result = prime * result + (showManagedObjects ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so requests of different subclasses are never equal,
		// even with the same state.
		if (getClass() != obj.getClass())
			return false;
		AConsolidatedRequest other = (AConsolidatedRequest) obj;
		// A null systems collection equals only null, not an empty list.
		return equal(systems, other.systems)
				&& equal(allMonitoredSystems, other.allMonitoredSystems)
				&& windowOffset == other.windowOffset
				&& windowSize == other.windowSize
				&& sortDescriptorsPerType.equals(other.sortDescriptorsPerType)
				&& filterDescriptorsPerType.equals(other.filterDescriptorsPerType)
				&& filterAfterModifyDescriptorsPerType.equals(other.filterAfterModifyDescriptorsPerType)
				&& modifierDescriptorsPerType.equals(other.modifierDescriptorsPerType)
				&& ignoreChildrenTypes.equals(other.ignoreChildrenTypes)
				&& forcePassFilteredObjects.equals(other.forcePassFilteredObjects)
				&& equal(defaultFindDescriptor, other.defaultFindDescriptor)
				&& findDescriptorsPerType.equals(other.findDescriptorsPerType)
				&& collapseExpandhandler.equals(other.collapseExpandhandler)
				&& showMoreObject == other.showMoreObject
				&& showManagedObjects == other.showManagedObjects;
	}

	// ---------------- helpers ----------------

	private static boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * The given collection may be a view that cannot cross RMI, so it is kept as a list.
	 */
	private static Collection<String> copyOf(Collection<String> values) {
		// The result is an ArrayList, so equality of systems depends on order: [s1, s2] and [s2,
		// s1] differ.
		return values == null ? null : new ArrayList<String>(values);
	}

	private static <T> Map<CONSOLIDATED_OBJECT_TYPE, List<T>> copyListsMap(Map<CONSOLIDATED_OBJECT_TYPE, List<T>> map) {
		// Only the lists are copied; their elements stay shared.
		Map<CONSOLIDATED_OBJECT_TYPE, List<T>> res = new HashMap<CONSOLIDATED_OBJECT_TYPE, List<T>>();
		for (Map.Entry<CONSOLIDATED_OBJECT_TYPE, List<T>> entry : map.entrySet()) {
			res.put(entry.getKey(), new ArrayList<T>(entry.getValue()));
		}
		return res;
	}

	private static void setDescriptor(Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> map, CONSOLIDATED_OBJECT_TYPE objectType,
			IFilterDescriptor filterDescriptor) {
		// A null filter removes the type; otherwise the list becomes one holding just this filter.
		if (filterDescriptor == null) {
			map.remove(objectType);
		} else {
			List<IFilterDescriptor> descriptors = new ArrayList<IFilterDescriptor>();
			descriptors.add(filterDescriptor);
			map.put(objectType, descriptors);
		}
	}

	private static void addDescriptor(Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> map, CONSOLIDATED_OBJECT_TYPE objectType,
			IFilterDescriptor filterDescriptor) {
		List<IFilterDescriptor> descriptors = map.get(objectType);
		// The type's list is created on first use.
		if (descriptors == null) {
			descriptors = new ArrayList<IFilterDescriptor>();
			map.put(objectType, descriptors);
		}
		descriptors.add(filterDescriptor);
	}
}
