/*
 * Builds the consolidated hardware view, in which modules are the root objects and disks, SSDs and
 * iSCSI ports are their children, each kind grouped under its own dummy set type.
 * organizeSystemObjects groups each child type together with modules, then groups modules alone.
 * getFetcher picks a fetcher per type and keeps the port fetcher in a field.
 * createSpecificTypeResponse later reads that field to correct the port counters, so a
 * HARDWARE_PORT fetch must happen before a response is built. getGroupObjectsFactory chooses
 * between full sorted groups, counter-only groups or a per-module mix, based on the
 * collapse/expand states of modules and their children sets.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.ConditionalGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HardwareViewProcessor extends AConsolidatedViewProcessor {

    private static Logger log = Logger.getLogger(HardwareViewProcessor.class);
    /**
     * Weight assigned for module objects
     */
    public static final int MODULE_WEIGHT = 2;
    /**
     * Level number for module objects
     */
    public static final int MODULE_LEVEL = 0;
    /**
     * Weight assigned for physical disks, ports and ssds objects
     */
    public static final int DISK_PORT_SSD_WEIGHT = 1;
    /**
     * Level number for physical disks, ports and ssds objects
     */
    public static final int DISK_PORT_SSD_LEVEL = 2;
    /**
     * Weight assigned for dummy objects set.
     */
    public static final int DUMMY_OBJECTS_SET_WEIGHT = 1;
    /**
     * Level number of dummy objects set.
     */
    public static final int DUMMY_OBJECTS_SET_LEVEL = 1;
    /**
     * Weight assigned for the has more disks/ports indication
     */
    public static final int HAS_MORE_DISKS_PORTS_WEIGHT = 1;
    /**
     * Level number used for the has more disks/ports indication
     */
    public static final int HAS_MORE_DISKS_PORTS_LEVEL = 2;
    /**
     * Defines that the view object type is Module.
     */
    public static ObjectDescriptor moduleObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, null, MODULE_WEIGHT,
            MODULE_LEVEL);
    /**
     * Used to identify physical disk as child object of physical module.
     */
    public static ObjectDescriptor diskObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK, DISK_PORT_SSD_WEIGHT,
            DISK_PORT_SSD_LEVEL);
    /**
     * Used to identify physical iSCSI port as child object of physical module.
     */
    public static ObjectDescriptor portObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT, DISK_PORT_SSD_WEIGHT,
            DISK_PORT_SSD_LEVEL);
    /**
     * Used to identify SSD object as child object of physical module.
     */
    public static ObjectDescriptor ssdObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD, DISK_PORT_SSD_WEIGHT,
            DISK_PORT_SSD_LEVEL);
    /**
     * Object descriptors to be grouped for Module objects
     */
    private final static ObjectDescriptor[] descriptorsModules = new ObjectDescriptor[] { moduleObjectDescriptor };
    /**
     * Object descriptors to be grouped for Module-Disk objects
     */
    private static ObjectDescriptor[] descriptorsModulesDisks = new ObjectDescriptor[] { moduleObjectDescriptor,
            diskObjectDescriptor };
    /**
     * Object descriptors to be grouped for Module-SSD objects
     */
    private static ObjectDescriptor[] descriptorsModulesSSDs = new ObjectDescriptor[] { moduleObjectDescriptor,
            ssdObjectDescriptor };
    /**
     * Object descriptors to be grouped for Module-Port objects
     */
    private static ObjectDescriptor[] descriptorsModulesPorts = new ObjectDescriptor[] { moduleObjectDescriptor,
            portObjectDescriptor };

    /**
     * Holds the port fetcher made by the most recent getFetcher call for HARDWARE_PORT. Each port
     * fetch replaces it, and createSpecificTypeResponse reads its iSCSI totals, so it carries
     * state between the organizing phase and the response phase.
     */
    private HardwarePortFetcher fetcher;

    /**
     * Constructor
     *
     * @param monitor The module's monitor.
     */
    public HardwareViewProcessor(MsmsMonitor monitor) {
        super(monitor);
    }

    /**
     * Creates the specific response (hardware in this case) e.g. setting the counters and filling the view items.
     */
    @Override
    public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
        // adjust iSCSI ports counters to the values calculated by the port fetcher
        OrganizedObjects.ObjectCounters counters = this.allSystemsOrganizedObjects
                .getCountersOfObject(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT);
        // The differences between the fetcher's iSCSI counts and the stored counters are added,
        // which moves the stored values onto the fetcher's values. For example, a stored total of
        // 10 and a fetcher total of 6 give newTotal -4, so the total becomes 6. The same is done
        // for the passed-filter count.
        int newTotal = fetcher.getiSCSIPortsTotal() - counters.getTotal();
        int newPassed = fetcher.getiSCSIPortsPassed() - counters.getPassedFilter();
        this.allSystemsOrganizedObjects.addToTotalObjectsCounters(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT,
                newTotal, newPassed);

        // Counters are read only after the port adjustment above, so the response receives the
        // corrected port numbers.
        HardwareResponse response = new HardwareResponse(windowOffset, windowSize,
                this.allSystemsOrganizedObjects.getCounters(), this.processedRequest.getFindFilter());
        HardwareResponseBuilder responseBuilder = new HardwareResponseBuilder(this.allSystemsOrganizedObjects,
                this.processedRequest, response);
        // The builder fills the same response instance that is returned below.
        responseBuilder.buildResponse();
        return response;
    }

    @Override
    protected IObjectFilter getObjectTypeSpecificHasChildrenFilter(String systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType) throws Exception {
        // Only modules get a type-specific has-children filter here; every other type returns
        // null.
        if (objectType != CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE) {
            return null;
        }
        OrObjectFilter filter = new OrObjectFilter();
        OrganizedObjects.SystemClassifiedObjects systemObjects = this.allSystemsOrganizedObjects.getClassifiedObjectsOfSystem(systemId);
        if (systemObjects == null) {
            // A system with no classified objects gets an OR filter with no sub-filters added.
            return filter;
        }
        CommonTypes.CONSOLIDATED_OBJECT_TYPE[] moduleChildrenTypes = { CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK,
                CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT,
                CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD };
        for (CommonTypes.CONSOLIDATED_OBJECT_TYPE childType : moduleChildrenTypes) {
            // The child-to-module relation supplies the parent attribute name, which links each
            // child kind back to its module.
            ObjectsRelations.ObjectsRelationInfo childToModuleRelation = ObjectsRelations.instance().getObjectsRelationInfo(childType,
                    CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE);
            Map<String, AGroupOfObjects> childrenClassification = systemObjects.getClassifications(childToModuleRelation);
            // Takes the keys of those child classifications that passed the filter, as computed by
            // the helper.
            Set<String> childrenPerfClasses = this.consolidatedHelper
                    .getClassificationKeysPassedFilter(childrenClassification);
            // A child type with no passing classification keys adds no sub-filter, so only kinds
            // that have passing children contribute.
            if (childrenPerfClasses == null || childrenPerfClasses.isEmpty()) {
                continue;
            }
            // Each sub-filter checks the module's value of the relation's parent attribute against
            // the passing keys. The OR filter combines disks, ports and SSDs, so a module matching
            // any one child kind matches the whole filter.
            IObjectFilter hasChildrenFilter = new ObjectInListFilter(childrenPerfClasses,
                    childToModuleRelation.getParentAttrName());
            filter.addFilter(hasChildrenFilter);
        }
        return filter;
    }

    /**
     * Determines which primary keys should pass the filter regardless of their values
     */
    @Override
    protected Set<String> getForcePassFilterPrimaryKeys(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType,
            String systemId) {
        // The given parent type is ignored; disks, ports and ssds use their dummy set type instead, other types use none.
        parentObjectType = null;
        // Maps each child type to its dummy set type. Modules and other types leave null, and that
        // null is passed on unchanged to the request.
        switch (objectType) {
        case HARDWARE_DISK:
            parentObjectType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET;
            break;
        case HARDWARE_PORT:
            parentObjectType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET;
            break;
        case HARDWARE_SSD:
            parentObjectType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET;
            break;
        default:
            break;
        }
        // Forced primary keys are looked up under the dummy set type, not under the child type
        // itself.
        return this.processedRequest.getForcePassFilterPrimaryKeys(parentObjectType, systemId);
    }

    /**
     * Obtains the proper GroupOfObjects factory according to the collapse/expand states
     */
    @Override
    protected IGroupFactory getGroupObjectsFactory(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType,
            CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
        if (log.isDebugEnabled()) {
            log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is " + parentObjectType + ".");
        }
        // The sorted factory keeps full groups ordered by this type's comparator. The counters
        // factory, as the comments below note, is used where only counters are needed.
        ConsolidatedObjectComparator comperator = this.processedRequest.getObjectComparator(objectType);
        SortedGroupOfObjects.SortedGroupFactory sortedGroupFactory = new SortedGroupOfObjects.SortedGroupFactory(comperator);
        SortedGroupOfObjects.ObjectsCountersFactory countedFactory = new SortedGroupOfObjects.ObjectsCountersFactory();
        CollapseExpandStatesHandler collapseExpandHandler = this.processedRequest.getCollapseExpandHandler();

        // Determine the dummy children set type corresponding to the processed type.
        CommonTypes.CONSOLIDATED_OBJECT_TYPE dummyChildrenSetType = null;
        // For types other than disk, port or SSD, dummyChildrenSetType stays null and is passed as
        // null to the default-state and exception lookups below.
        switch (objectType) {
        case HARDWARE_DISK:
            dummyChildrenSetType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_DISKS_SET;
            break;
        case HARDWARE_PORT:
            dummyChildrenSetType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_PORTS_SET;
            break;
        case HARDWARE_SSD:
            dummyChildrenSetType = CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_HARDWARE_SSDS_SET;
            break;
        default:
            break;
        }
        // Default expand/collapse state of the parent module
        boolean isModuleExpandedByDefault = collapseExpandHandler
                .isDefaultStateExpanded(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE);
        // Default expand/collapse state of the children set
        boolean isChildrenSetExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(dummyChildrenSetType);
        if (isModuleExpandedByDefault != isChildrenSetExpandedByDefault) {
            // Module and children set default states differ: use sorted groups.
            return sortedGroupFactory;
        }

        Set<String> modulesExceptionsPrimaryKeys = collapseExpandHandler
                .getExceptionObjectsPrimaryKeys(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, systemId);
        // A null exceptions set is replaced with an empty set, so the emptiness checks and set
        // operations below can run without a null check.
        if (modulesExceptionsPrimaryKeys == null) {
            modulesExceptionsPrimaryKeys = new HashSet<>();
        }
        Set<String> childrenSetExceptionsPrimaryKeys = collapseExpandHandler
                .getExceptionObjectsPrimaryKeys(dummyChildrenSetType, systemId);
        if (childrenSetExceptionsPrimaryKeys == null) {
            childrenSetExceptionsPrimaryKeys = new HashSet<>();
        }
        // For example, if modules are collapsed by default and no module is an exception, no
        // module is ever expanded, so no child group needs its objects. The same holds when the
        // children sets are collapsed with no exceptions.
        if (((!isModuleExpandedByDefault) && modulesExceptionsPrimaryKeys.isEmpty())
                || ((!isChildrenSetExpandedByDefault) && childrenSetExceptionsPrimaryKeys.isEmpty())) {
            // Everything is collapsed, only counters are needed.
            return countedFactory;
        }
        // Exceptions are gathered into a new set, so the handler's own sets are not changed by
        // addAll or retainAll.
        Set<String> allExceptions = new HashSet<>();
        allExceptions.addAll(modulesExceptionsPrimaryKeys);
        // Expanded by default: union of the exceptions; collapsed by default: their intersection.
        if (isModuleExpandedByDefault) {
            // Both default states are equal at this point, since differing states already returned
            // above. If both are expanded, module exceptions {A} and set exceptions {B} give {A,
            // B}: a module listed in either set hides its children. If both are collapsed, {A, B}
            // and {B, C} give {B}, the only module expanded at both levels.
            allExceptions.addAll(childrenSetExceptionsPrimaryKeys);
        } else {
            allExceptions.retainAll(childrenSetExceptionsPrimaryKeys);
        }
        // Convert the primary keys into parent join field values
        Set<String> exceptionsAsParentJoinField = consolidatedHelper.primaryKeysToParentJoinFieldValues(allExceptions,
                objectType, CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE, systemId, this);
        APredicate predicate;
        // When expanded by default, a value passes if it is not among the exceptions. When
        // collapsed by default, a value passes only if it is among them.
        if (isModuleExpandedByDefault) {
            predicate = new APredicate.SetNotContainsPredicate(exceptionsAsParentJoinField);
        } else {
            predicate = new APredicate.SetContainsPredicate(exceptionsAsParentJoinField);
        }
        // The predicate chooses per group between the sorted factory, passed first, and the
        // counters factory, passed second.
        ConditionalGroupFactory groupFactory = new ConditionalGroupFactory(predicate, sortedGroupFactory,
                countedFactory);
        if (log.isDebugEnabled()) {
            log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is "
                    + parentObjectType + " finished.");
        }
        return groupFactory;
    }

    /**
     * Obtains the fetcher for the given hardware object type.
     *
     * @param objectType The processed object type.
     * @param systemId    The system identifier.
     * @return the fetcher chosen by the object type.
     * @throws Exception Any exception occurs in the function is thrown back to the caller.
     */
    @Override
    protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
        // Disks and SSDs share the disk fetcher class, each with its own database object type.
        if (CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_DISK.equals(objectType)) {
            return new HardwareDiskFetcher(objectType, objectType.getDBObjectType());
        } else if (CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_SSD.equals(objectType)) {
            return new HardwareDiskFetcher(objectType, objectType.getDBObjectType());
        } else if (CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_PORT.equals(objectType)) {
            // A new port fetcher is made on every port fetch and stored, so the response counters
            // come from the latest port fetch.
            this.fetcher = new HardwarePortFetcher(objectType, objectType.getDBObjectType(), this);
            return fetcher;
        }

        // Modules and any other type use the base class fetcher.
        return super.getFetcher(objectType, systemId);
    }

    @Override
    protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
        // Modules get a status modifier bound to this system and this processor; other types fall
        // back to the base class.
        if (objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.HARDWARE_MODULE) {
            return new ModuleStatusesModifier(systemId, this);
        }
        return super.getSpecificViewModifier(objectType, systemId);
    }

    @Override
    protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
        // This value also appears in the debug messages written while organizing.
        return CommonTypes.CONSOLIDATED_REQUEST_TYPE.HARDWARE;
    }

    @Override
    public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {
        if (log.isDebugEnabled()) {
            log.debug("Organizing system " + systemId + " objects.");
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " disks. Request type: " + getViewProcessorType() + ".");
            }

            // Each child kind is organized as a module-plus-child pair, in the order disks, SSDs
            // and then ports. Modules are organized alone last, using the shorter overload.
            organizeObjects(systemId, descriptorsModulesDisks, true, false);

            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " disks. Request type: " + getViewProcessorType() + " finished.");
            }
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " ssds. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(systemId, descriptorsModulesSSDs, true, false);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " ssds. Request type: " + getViewProcessorType() + " finished.");
            }
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " ports. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(systemId, descriptorsModulesPorts, true, false);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " ports. Request type: " + getViewProcessorType() + " finished.");
            }
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " modules. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(systemId, descriptorsModules);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + systemId + " modules. Request type: " + getViewProcessorType() + " finished.");
            }
        } catch (Exception e) {
            log.error("Failed to organize system " + systemId + " objects.", e);
            this.allSystemsOrganizedObjects.addErrorSystem(systemId,
                    new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
        }
    }

    @Override
    protected ObjectDescriptor getRootObjectDescriptor() {
        // Modules are the root type, at level 0, matching the level constants declared above.
        return moduleObjectDescriptor;
    }

}
