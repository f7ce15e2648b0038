/*
 * Turns one AConsolidatedRequest into per-object-type lookup tables that are read later while
 * objects are fetched, filtered and ordered. process fills comparators built from sort
 * descriptors, filter holders (user filter, after-modify filter, ignore-children flag and
 * force-pass keys), factories for computed sort attributes, a find filter, the collapse/expand
 * handler and modifier descriptors. process must run before the getters are used; until then they
 * return defaults such as the empty default comparator and null filters, and isExpanded has no
 * handler to call. process only puts entries, so types absent from a later request keep what an
 * earlier call stored.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.FieldTypesInfo;
import com.obtaren.msms.consolidated.infras.FieldTypesInfo.FieldInfo;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.SortAttributeHandlersFactory;
import com.obtaren.msms.consolidated.infras.SortAttributeHandlersFactory.IComputedSortAttModifierFactory;
import com.obtaren.msms.consolidated.infras.SortAttributeHandlersFactory.IComputedSortAttModifierRequiredData;
import com.obtaren.msms.consolidated.infras.SortAttributeHandlersFactory.MultiComputedSortAttModifierFactory;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator.SortAttributeHandler;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.TypeConditionedObjectFilter;
import com.obtaren.msms.consolidated.requests.AndFilterDescriptor;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.consolidated.requests.FindDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IModifierDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ConsolidatedProcessedRequest {

    /**
     * Per-type bundle of filtering settings; any of its filters may be null, because the
     * after-modify and force-pass steps of process create a holder for a type the user-filter step
     * did not cover.
     */
    private class FilterHolder {

        private IObjectFilter filter = null;
        private IObjectFilter filterAfterModify = null;
        private boolean ignoreChildren = false;

        /**
         * Map key is the system id and value the primary keys that pass even when the filter
         * rejects them; the constructor always replaces this initial value.
         */
        private Map<String, Set<String>> forcePassFilteredObjects = new ConcurrentHashMap<>(); // Map of system Id -> collection of primary keys of objects which are fail filter but
        // must pass

        public FilterHolder(IObjectFilter filter, IObjectFilter filterAfterModify,
                Map<String, Set<String>> forcePassFilteredObjects,
                boolean ignoreChildren) {

            // A null argument becomes an empty map, so a holder built by the constructor never
            // stores a null map and lookups simply return null per system.
            if (forcePassFilteredObjects == null) {

                forcePassFilteredObjects = new ConcurrentHashMap<>();
            }

            this.filter = filter;
            this.filterAfterModify = filterAfterModify;
            // The null check is always true here after the substitution above; the map is wrapped
            // rather than copied, so later changes by the request's owner stay visible.
            this.forcePassFilteredObjects = forcePassFilteredObjects != null ? Collections.synchronizedMap(forcePassFilteredObjects) : null;
            this.ignoreChildren = ignoreChildren;
        }

        public IObjectFilter getFilter() {

            return filter;
        }

        public boolean getIgnoreChildren() {

            return ignoreChildren;
        }

        public IObjectFilter getFilterAfterModify() {

            return filterAfterModify;
        }

        public void setFilterAfterModify(IObjectFilter filterAfterModify) {

            this.filterAfterModify = filterAfterModify;
        }

        /**
         * Returns null both when no map is set and when the system id has no entry.
         */
        public Set<String> getForcePassFilteredObjects(String systemId) {

            return forcePassFilteredObjects != null ? forcePassFilteredObjects.get(systemId) : null;
        }

        public void setForcePassFilteredObjects(Map<String, Set<String>> forcePassFilteredObjects) {

            // Replaces the whole map instead of merging it, and accepts null, after which every
            // lookup returns null.
            this.forcePassFilteredObjects = forcePassFilteredObjects != null ? Collections.synchronizedMap(forcePassFilteredObjects) : null;
        }
    }

    private static Logger log = Logger.getLogger(ConsolidatedProcessedRequest.class);

    /**
     * Holds an entry only for types whose sort descriptor list was non-null; other types fall back
     * to the comparator below, which gets no sort levels here.
     */
    private Map<CONSOLIDATED_OBJECT_TYPE, ConsolidatedObjectComparator> comperatorsMap = new ConcurrentHashMap<>();
    private ConsolidatedObjectComparator defaultConsolidatedObjectComparator = new ConsolidatedObjectComparator();

    private Map<CONSOLIDATED_OBJECT_TYPE, FilterHolder> filtersMap = new ConcurrentHashMap<>();
    /**
     * Per type, collects the modifier factories of calculated sort fields so
     * getObjectModifierForComperator can build one modifier for all of them.
     */
    private Map<CONSOLIDATED_OBJECT_TYPE, MultiComputedSortAttModifierFactory> modifiersFactoryForObject = new ConcurrentHashMap<>();

    /**
     * Stays null when the request has no default find descriptor.
     */
    private IObjectFilter findFilter = null;

    private CollapseExpandStatesHandler collapseExpandHandler = null;

    /**
     * Replaced wholesale by the request's map in process.
     */
    private Map<CONSOLIDATED_OBJECT_TYPE, List<IModifierDescriptor>> modifierDescriptorsPerType = new HashMap<>();

    private boolean showHasMoreObject = true;

    private AConsolidatedRequest request = null;

    public AConsolidatedRequest getRequest() {

        return this.request;
    }

    public IObjectFilter getFindFilter() {

        return this.findFilter;
    }

    public boolean getShowMoreObject() {

        return this.showHasMoreObject;
    }

    /**
     * Always returns true in this code. The order of steps matters: the user-filter step puts new
     * holders and would overwrite holders made by the after-modify or force-pass steps, so those
     * two run afterwards and attach to an existing holder when one exists.
     */
    public boolean process(AConsolidatedRequest request) {

        this.request = request;

        // Set show more object according to request
        this.showHasMoreObject = request.getShowMoreObject();

        // Set the sort descriptors
        Map<CONSOLIDATED_OBJECT_TYPE, List<SortDescriptor>> sortDescriptorsMap = request.getSortDescriptors();

        // Expects the request to return non-null maps for sort, filter, after-modify and
        // force-pass descriptors, since each keySet is read directly.
        for (CONSOLIDATED_OBJECT_TYPE viewObjectType : sortDescriptorsMap.keySet()) {

            List<SortDescriptor> sortDescrriptorsForType = sortDescriptorsMap.get(viewObjectType);

            if (sortDescrriptorsForType != null) {

                // A non-null but empty list still installs a comparator with no levels, replacing
                // the default for that type.
                ConsolidatedObjectComparator comp = new ConsolidatedObjectComparator();
                comperatorsMap.put(viewObjectType, comp);

                // Add the sort descriptors
                for (SortDescriptor sortDescriptor : sortDescrriptorsForType) {

                    if (log.isDebugEnabled()) {

                        log.debug("Got sort descriptor for type " + viewObjectType + ": " + sortDescriptor);
                    }

                    String fieldName = sortDescriptor.getFieldName();

                    // Field info is looked up by request type, view type and field name; the code
                    // goes on to use it without a null check, so every sort field must be known to
                    // FieldTypesInfo.
                    FieldInfo fieldInfo = FieldTypesInfo.instance().getFieldInfo(request.getType(), viewObjectType, fieldName);

                    SortAttributeHandler sortHandler = SortAttributeHandlersFactory.instance().create(fieldInfo.getType(), fieldName,
                            sortDescriptor.isAscending(), sortDescriptor.isNullsFirst());

                    // Fields the factory cannot make a handler for add no level; levels are added
                    // in descriptor order.
                    if (sortHandler != null) {

                        comp.addSortLevel(sortHandler);
                    }

                    // A calculated field both sorts and registers its modifier factory; for
                    // example two calculated sort fields on one type add two factories to the same
                    // multi factory, created on the first.
                    if (fieldInfo.isCalculated()) {

                        if (log.isDebugEnabled()) log.debug("Got calculated sort field: " + fieldInfo.getName());

                        IComputedSortAttModifierFactory factory = SortAttributeHandlersFactory.instance().getModifierFactory(fieldName);

                        if (factory != null) {

                            MultiComputedSortAttModifierFactory multiFactory = modifiersFactoryForObject.get(viewObjectType);

                            if (multiFactory == null) {

                                multiFactory = new MultiComputedSortAttModifierFactory();
                                modifiersFactoryForObject.put(viewObjectType, multiFactory);
                            }

                            multiFactory.addComputedSortAttModifierFactory(factory);
                        }
                    }
                }
            }
        }

        // Set the filters
        Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> filterDescriptorsMap = request.getFilterDescriptors();

        for (CONSOLIDATED_OBJECT_TYPE objectType : filterDescriptorsMap.keySet()) {

            List<IFilterDescriptor> filterDescrriptorsForType = filterDescriptorsMap.get(objectType);

            if (log.isDebugEnabled()) {

                log.debug("Got filter descriptor for type " + objectType + ": " + filterDescrriptorsForType);
            }

            // The user filter
            IObjectFilter userFilter = createObjectFilter(filterDescrriptorsForType);

            // A null or empty descriptor list yields no filter, so that type gets no holder from
            // this step.
            if (userFilter != null) {

                // The ignore-children flag is recorded only for types that have a user filter;
                // holders made later default to false.
                boolean ignoreChildrenOfType = request.doIgnoreChildrenOfType(objectType);

                FilterHolder filterHolder = new FilterHolder(userFilter, null, null, ignoreChildrenOfType);
                filtersMap.put(objectType, filterHolder);
            }
        }

        // Set the after modify filters
        Map<CONSOLIDATED_OBJECT_TYPE, List<IFilterDescriptor>> filterAfterModifyDescriptorsMap = request.getFilterAfterModifyDescriptors();

        for (CONSOLIDATED_OBJECT_TYPE objectType : filterAfterModifyDescriptorsMap.keySet()) {

            List<IFilterDescriptor> filterDescriptorsForType = filterAfterModifyDescriptorsMap.get(objectType);

            if (log.isDebugEnabled()) {

                log.debug("After modify filter descriptor for type " + objectType + ": " + filterDescriptorsForType + ".");
            }

            // The after modify filter
            IObjectFilter afterModifyFilter = createObjectFilter(filterDescriptorsForType);

            if (afterModifyFilter != null) {

                // Attach to the holder from the user-filter step, otherwise create one with no
                // user filter.
                FilterHolder filterHolder = filtersMap.get(objectType);
                if (filterHolder != null) {

                    filterHolder.setFilterAfterModify(afterModifyFilter);
                } else {
                    // Create new filter holder with after modify filter only
                    filterHolder = new FilterHolder(null, afterModifyFilter, null, false);
                    filtersMap.put(objectType, filterHolder);
                }
            }
        }

        // Set the force pass filtered objects
        Map<CONSOLIDATED_OBJECT_TYPE, Map<String, Set<String>>> forcePassFilteredObjectsMap = request.getForcePassFilteredObjects();

        for (CONSOLIDATED_OBJECT_TYPE objectType : forcePassFilteredObjectsMap.keySet()) {

            Map<String, Set<String>> forcePassFilteredObjectsForType = forcePassFilteredObjectsMap.get(objectType);

            if (log.isDebugEnabled() && forcePassFilteredObjectsForType != null) {

                for (String systemId : forcePassFilteredObjectsForType.keySet()) {

                    log.debug("Force pass filter chiltern of type " + objectType + " on system " + systemId + ": " + forcePassFilteredObjectsForType.get(systemId) + ".");
                }
            }

            // A holder is created even when the per-type map is null; the constructor then uses an
            // empty map, while the setter on an existing holder stores the null.
            FilterHolder filterHolder = filtersMap.get(objectType);
            if (filterHolder != null) {

                filterHolder.setForcePassFilteredObjects(forcePassFilteredObjectsForType);
            } else {
                // Create new filter holder with force pass filtered objects only
                filterHolder = new FilterHolder(null, null, forcePassFilteredObjectsForType, false);
                filtersMap.put(objectType, filterHolder);
            }
        }

        // Default find fiter
        IFilterDescriptor defaultFindFilterDescriptor = request.getDefaultFindDescriptors();

        if (log.isDebugEnabled() && defaultFindFilterDescriptor != null) {

            log.debug("Default find filter descriptor: " + defaultFindFilterDescriptor + ".");
        }

        // Check if there are specific finds defined per type
        Map<CONSOLIDATED_OBJECT_TYPE, FindDescriptor> findDescriptorsMap = request.getFindDescriptorsPedrType();
        // A null map and an empty map are treated the same: no per-type finds.
        boolean perTypeFindFilterDefined = findDescriptorsMap != null && !findDescriptorsMap.isEmpty();

        // Four cases: default plus per-type finds gives a type-conditioned filter, default alone
        // is used for all types, per-type finds alone are logged as an error and ignored, and
        // neither leaves findFilter null.
        if (defaultFindFilterDescriptor != null) {

            IObjectFilter defaultFindFilter = defaultFindFilterDescriptor.getObjectFilter();

            if (perTypeFindFilterDefined) {
                // Specific per type finds should be applied with default find fot types which do not have specific descriptor

                Map<CONSOLIDATED_OBJECT_TYPE, IObjectFilter> findFiltersMap = new HashMap<>();

                for (CONSOLIDATED_OBJECT_TYPE objectType : findDescriptorsMap.keySet()) {

                    FindDescriptor findDescriptor = findDescriptorsMap.get(objectType);

                    if (log.isDebugEnabled()) {

                        log.debug("Find filter descriptor for type " + objectType + ": " + findDescriptor + ".");
                    }

                    // Each per-type entry is taken as is; a null FindDescriptor value would fail
                    // here.
                    IObjectFilter filter = findDescriptor.getObjectFilter();
                    findFiltersMap.put(objectType, filter);
                }

                // Create multy type find filter
                findFilter = new TypeConditionedObjectFilter(defaultFindFilter, findFiltersMap);

            } else {
                // No specific per type find filter is defined, so just used the default one for all types
                findFilter = defaultFindFilter;
            }

        } else if (perTypeFindFilterDefined) {

            log.error("Default find fiter not specified. Specific types find filters cannot be defined without the default one.");
        }

        // Collapse expand handler
        this.collapseExpandHandler = request.getCollapseExpandHandler();

        // Keep the modifier descriptors per type
        this.modifierDescriptorsPerType = request.getModifierDescriptors();

        return true;
    }

    /**
     * Returns null when the type had no calculated sort field with a registered factory.
     */
    public IObjectModifier getObjectModifierForComperator(String systemId, CONSOLIDATED_OBJECT_TYPE type, IComputedSortAttModifierRequiredData modifiersData) {

        MultiComputedSortAttModifierFactory modifierFactory = modifiersFactoryForObject.get(type);

        if (modifierFactory == null) return null;

        return modifierFactory.createModifier(systemId, modifiersData);
    }

    public CollapseExpandStatesHandler getCollapseExpandHandler() {

        return this.collapseExpandHandler;
    }

    /**
     * Needs process to have stored a non-null collapse/expand handler; the lookup is by type,
     * system id and object id.
     */
    public boolean isExpanded(ConsolidatedObject object) {

        String objectId = object.getObjectId();
        String systemId = object.getSystemId();

        CONSOLIDATED_OBJECT_TYPE objectType = object.getType();

        return collapseExpandHandler.isExpanded(objectType, systemId, objectId);
    }

    /**
     * Null when the type has no holder or its holder carries only an after-modify filter or
     * force-pass keys.
     */
    public IObjectFilter getObjectFilter(CONSOLIDATED_OBJECT_TYPE type) {

        FilterHolder filterHolder = filtersMap.get(type);

        if (filterHolder != null) {

            return filterHolder.getFilter();
        }

        return null;
    }

    /**
     * Null when the type has no holder or no after-modify filter was given for it.
     */
    public IObjectFilter getObjectAfterModifyFilter(CONSOLIDATED_OBJECT_TYPE type) {

        FilterHolder filterHolder = filtersMap.get(type);

        if (filterHolder != null) {

            return filterHolder.getFilterAfterModify();
        }

        return null;
    }

    /**
     * Null when the type has no holder or the system id has no entry in its force-pass map.
     */
    public Set<String> getForcePassFilterPrimaryKeys(CONSOLIDATED_OBJECT_TYPE objectType, String systemId) {

        Set<String> res = null;

        FilterHolder filterHolder = filtersMap.get(objectType);
        if (filterHolder != null) {

            res = filterHolder.getForcePassFilteredObjects(systemId);
        }

        return res;
    }

    public Set<String> getForcePassFilterPrimaryKeysForCrossSystem(CONSOLIDATED_OBJECT_TYPE objectType) {

        // The literal "CROSS_SYSTEM" is used as the system id, so it reads keys the request stored
        // under that key.
        return getForcePassFilterPrimaryKeys(objectType, "CROSS_SYSTEM");
    }

    /**
     * True only for a non-empty set; for example a system mapped to an empty set gives false.
     */
    public boolean isSystemObjectTypeForcedToPassFilter(CONSOLIDATED_OBJECT_TYPE objectType, String systemId) {

        Set<String> forcedToPassFilter = getForcePassFilterPrimaryKeys(objectType, systemId);

        return forcedToPassFilter != null && !forcedToPassFilter.isEmpty();
    }

    /**
     * False for types without a holder and for holders created by the after-modify or force-pass
     * steps.
     */
    public boolean getIgnoreChildren(CONSOLIDATED_OBJECT_TYPE type) {

        FilterHolder filterHolder = filtersMap.get(type);

        if (filterHolder != null) {

            return filterHolder.getIgnoreChildren();
        }

        return false;
    }

    /**
     * Never null: types without their own comparator share the single default instance.
     */
    public ConsolidatedObjectComparator getObjectComparator(CONSOLIDATED_OBJECT_TYPE type) {

        ConsolidatedObjectComparator comp = comperatorsMap.get(type);

        if (comp == null) {
            // Return default comperator
            comp = defaultConsolidatedObjectComparator;
        }

        return comp;
    }

    public List<IModifierDescriptor> getModifierDescriptors(CONSOLIDATED_OBJECT_TYPE objectType) {

        // Null when the request's map has no entry for the type.
        return modifierDescriptorsPerType.get(objectType);
    }

    /**
     * Null or empty input gives null; one descriptor gives its own filter without wrapping; two or
     * more, such as [a, b], are combined through an AndFilterDescriptor so an object must pass all
     * of them.
     */
    private IObjectFilter createObjectFilter(List<IFilterDescriptor> filterDescriptors) {

        IObjectFilter res = null;

        if (filterDescriptors != null && !filterDescriptors.isEmpty()) {

            if (filterDescriptors.size() == 1) {

                IFilterDescriptor filterDesc = filterDescriptors.iterator().next();
                res = filterDesc.getObjectFilter();

            } else {

                IFilterDescriptor filterDesc = new AndFilterDescriptor(filterDescriptors);
                res = filterDesc.getObjectFilter();

            }
        }

        return res;

    }

}
