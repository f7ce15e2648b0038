/*
 * Builds the QoS performance class view, where performance classes are the root objects and hosts,
 * pools and domains are classified under them. initProcessor must run first: it creates the child
 * fetchers that getFetcher hands out, and each fetcher drops objects that have no usable
 * perf_class value. For each system, organizeSystemObjects classifies the three child types under
 * their perf class before it organizes the perf classes. The has-children filter reads those child
 * classifications to decide which perf classes have children. getGroupObjectsFactory uses the
 * collapse/expand state of perf classes and of each child set to decide how child groups are
 * stored, and the copy modifiers give all three child types one shared sort field.
 */
package com.obtaren.msms.consolidated.views.qos_performance_class;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects.SystemClassifiedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.ConditionalGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects.ObjectsCountersFactory;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects.SortedGroupFactory;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate.SetContainsPredicate;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate.SetNotContainsPredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.CopyFieldModifier;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetcher;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class QoSPerformanceClassViewProcessor extends AConsolidatedViewProcessor {
    private static Logger log = Logger.getLogger(QoSPerformanceClassViewProcessor.class);

    /**
     * Public static descriptors that are shared by every instance; perfClassObjectDescriptor is
     * both the first level of every classification array below and the view's root descriptor.
     */
    public static ObjectDescriptor perfClassObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, null, 2, 0);
    public static ObjectDescriptor hostObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, 1, 1);
    public static ObjectDescriptor poolObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.POOL, 1, 1);
    public static ObjectDescriptor domainObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.DOMAIN, 1, 1);

    // This is the order of the objects classification
    private static final ObjectDescriptor[] descriptorsPerfClasses = new ObjectDescriptor[] { perfClassObjectDescriptor };
    /**
     * In each two-level order, the perf class comes first and the child type second, so children
     * are grouped under their perf class.
     */
    private static ObjectDescriptor[] descriptorsPerfClassesHosts = new ObjectDescriptor[] { perfClassObjectDescriptor, hostObjectDescriptor };
    private static ObjectDescriptor[] descriptorsPerfClassesPools = new ObjectDescriptor[] { perfClassObjectDescriptor, poolObjectDescriptor };
    private static ObjectDescriptor[] descriptorsPerfClassesDomains = new ObjectDescriptor[] { perfClassObjectDescriptor, domainObjectDescriptor };

    /**
     * Null until initProcessor succeeds; getFetcher returns these fields as they are, so a call
     * made before initialisation yields null for hosts, pools and domains.
     */
    private AbstractObjectFetcher hostsFetcher = null;
    private AbstractObjectFetcher poolsFetcher = null;
    private AbstractObjectFetcher domainsFetcher = null;

    /**
     * Both modifiers write into msms_domain_name_sort: hosts and pools copy their domain_name, and
     * domains copy their own name, so all three child types can be sorted on one key.
     */
    private IObjectModifier domainToDomainCopyModifier = new CopyFieldModifier("domain_name", "msms_domain_name_sort");
    private IObjectModifier nameToDomainCopyModifier = new CopyFieldModifier("name", "msms_domain_name_sort");

    public QoSPerformanceClassViewProcessor(MsmsMonitor mntr) {
        super(mntr);
    }

    @Override
    protected boolean initProcessor(AConsolidatedRequest request) {
        // The child fetchers are built only when base initialisation succeeds; on failure they
        // keep whatever value they had, which is null on a first call.
        boolean res = super.initProcessor(request);

        if (res) {
            // A null perf_class is always skipped, but the skip value differs by type: a host
            // whose perf_class is "none" is dropped, while a pool with "none" is kept and only a
            // pool with "" is dropped.
            hostsFetcher = getPerfClassChildrenFetcher(CONSOLIDATED_OBJECT_TYPE.HOST, "perf_class", "none");
            poolsFetcher = getPerfClassChildrenFetcher(CONSOLIDATED_OBJECT_TYPE.POOL, "perf_class", "");
            domainsFetcher = getPerfClassChildrenFetcher(CONSOLIDATED_OBJECT_TYPE.DOMAIN, "perf_class", "");
        }

        return res;
    }

    @Override
    public void organizeSystemObjects(String sysID, ISystemTaskParam param) {
        if (log.isDebugEnabled()) {
            log.debug("Organizing system " + sysID + " objects.");
        }

        // Any exception in one of the four passes skips the passes after it and records the whole
        // system as an error (GENERAL_ERROR, code 1) instead of propagating.
        try {
            // order matters!

            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " hosts. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(sysID, descriptorsPerfClassesHosts, true, false);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " hosts. Request type: " + getViewProcessorType() + " finished.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " pools. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(sysID, descriptorsPerfClassesPools, true, false);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " pools. Request type: " + getViewProcessorType() + " finished.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " domains. Request type: " + getViewProcessorType() + ".");
            }
            organizeObjects(sysID, descriptorsPerfClassesDomains, true, false);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " domains. Request type: " + getViewProcessorType() + " finished.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " perf classes. Request type: " + getViewProcessorType() + ".");
            }
            // Perf classes are organized last, once the host, pool and domain classifications that
            // getObjectTypeSpecificHasChildrenFilter reads already exist for this system.
            organizeObjects(sysID, descriptorsPerfClasses);
            if (log.isDebugEnabled()) {
                log.debug("Organizing system " + sysID + " perf classes. Request type: " + getViewProcessorType() + " finished.");
            }
        } catch (Exception e) {
            log.error("Failed to organize system " + sysID + " objects.", e);
            allSystemsOrganizedObjects.addErrorSystem(sysID, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
        }
    }

    @Override
    public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
        // The response is created with the overall counters and the request's find filter, then
        // filled in place by the builder.
        QoSPerformanceClassResponse response = new QoSPerformanceClassResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());

        QoSPerformanceClassResponseBuilder responseBuilder = new QoSPerformanceClassResponseBuilder(allSystemsOrganizedObjects, processedRequest, response);
        responseBuilder.buildResponse();

        return response;
    }

    @Override
    protected AbstractObjectFetcher getFetcher(CONSOLIDATED_OBJECT_TYPE type, String sysID) throws Exception {
        // Types other than the four handled here get a null fetcher.
        AbstractObjectFetcher res = null;
        switch (type) {
        case PERF_CLASS:
            // Perf classes use the base class fetcher; the three child types use the skip-filtered
            // fetchers created in initProcessor.
            res = super.getFetcher(type, sysID);
            break;
        case HOST:
            res = hostsFetcher;
            break;
        case POOL:
            res = poolsFetcher;
            break;
        case DOMAIN:
            res = domainsFetcher;
            break;
        default:
        }

        return res;
    }

    private AbstractObjectFetcher getPerfClassChildrenFetcher(CONSOLIDATED_OBJECT_TYPE objType,
            final String perfClassAttr, final String skipValue) {
        // The anonymous skip condition captures the final parameters, so each fetcher keeps its
        // own attribute name and skip value.
        AbstractObjectFetcher fetcher = new SingleObjectFetcher(objType, objType.getDBObjectType());

        IObjectSkipCondition skipCondition = new IObjectSkipCondition() {
            @Override
            public boolean skipObject(IDBObject obj, String uid) {
                String perfClass = obj.getFieldValue(perfClassAttr);
                // Uses equals on the stored value, so matching is exact and case-sensitive.
                return (perfClass == null || perfClass.equals(skipValue));
            }
        };
        fetcher.setSkipCondition(skipCondition);

        return fetcher;
    }

    @Override
    protected IObjectFilter getObjectTypeSpecificHasChildrenFilter(String sysID,
            CONSOLIDATED_OBJECT_TYPE objectsType) throws Exception {
        // Only perf classes get a view-specific has-children filter; every other type gets null.
        if (objectsType != CONSOLIDATED_OBJECT_TYPE.PERF_CLASS) {
            return null;
        }

        // OR of one filter per child type, so a perf class passes if hosts, pools or domains
        // reference it. If the system has no classified objects, the filter is returned with no
        // sub-filters.
        OrObjectFilter filter = new OrObjectFilter();
        SystemClassifiedObjects systemObjects = allSystemsOrganizedObjects.getClassifiedObjectsOfSystem(sysID);

        if (systemObjects != null) {
            CONSOLIDATED_OBJECT_TYPE perfClassChildrenTypes[] = new CONSOLIDATED_OBJECT_TYPE[] { CONSOLIDATED_OBJECT_TYPE.HOST, CONSOLIDATED_OBJECT_TYPE.POOL, CONSOLIDATED_OBJECT_TYPE.DOMAIN };

            for (CONSOLIDATED_OBJECT_TYPE childType : perfClassChildrenTypes) {
                ObjectsRelationInfo childToPerfClassRelation = ObjectsRelations.instance().getObjectsRelationInfo(childType, CONSOLIDATED_OBJECT_TYPE.PERF_CLASS);
                Map<String, AGroupOfObjects> childrenClassification = systemObjects.getClassifications(childToPerfClassRelation);

                Set<String> childrenPerfClasses = consolidatedHelper
                        .getClassificationKeysPassedFilter(childrenClassification);

                // A child type with no keys that pass the filter adds no sub-filter, so it cannot
                // make any perf class count as having children.
                if (childrenPerfClasses != null && !childrenPerfClasses.isEmpty()) {
                    // Matches a perf class whose value for the relation's parent attribute is
                    // among the perf classes found in the child classification.
                    IObjectFilter hasChildrenFilter = new ObjectInListFilter(
                            childrenPerfClasses, childToPerfClassRelation.getParentAttrName());

                    filter.addFilter(hasChildrenFilter);
                }
            }
        }

        return filter;
    }

    @Override
    protected Set<String> getForcePassFilterPrimaryKeys(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE parentObjectType, String sysID) {
        // The passed-in parent type is ignored. It is replaced by the dummy children-set type that
        // matches the object type, and for any other type null is passed on to the request.
        parentObjectType = null;

        switch (objectType) {
        case HOST:
            parentObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET;
            break;
        case POOL:
            parentObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET;
            break;
        case DOMAIN:
            parentObjectType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET;
            break;
        default:
        }

        return processedRequest.getForcePassFilterPrimaryKeys(parentObjectType, sysID);
    }

    @Override
    protected IGroupFactory getGroupObjectsFactory(CONSOLIDATED_OBJECT_TYPE objectType, CONSOLIDATED_OBJECT_TYPE parentObjectType, CONSOLIDATED_OBJECT_TYPE orphanHolderType, String sysID) {
        if (log.isDebugEnabled()) {
            log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is " + parentObjectType + ".");
        }

        // The sorted factory and the counters factory are built first, because each return below
        // hands back one of them or a combination of the two.
        ConsolidatedObjectComparator comperator = processedRequest.getObjectComparator(objectType);
        SortedGroupFactory sortedGroupFactory = new SortedGroupFactory(comperator);

        ObjectsCountersFactory countedFactory = new ObjectsCountersFactory();

        CollapseExpandStatesHandler collapseExpandHandler = processedRequest.getCollapseExpandHandler();

        // Stays null for types other than host, pool and domain, and in that case null is what
        // gets passed to isDefaultStateExpanded below.
        CONSOLIDATED_OBJECT_TYPE dummyChildrenSetType = null;
        switch (objectType) {
        case HOST:
            dummyChildrenSetType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_HOSTS_SET;
            break;
        case POOL:
            dummyChildrenSetType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_POOLS_SET;
            break;
        case DOMAIN:
            dummyChildrenSetType = CONSOLIDATED_OBJECT_TYPE.DUMMY_PERF_CLASS_DOMAINS_SET;
            break;
        default:
            break;
        }

        boolean isPerfClassesExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS);
        boolean isChildrenSetExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(dummyChildrenSetType);

        // When the default states of perf classes and of the child set differ, the sorted factory
        // is returned at once without looking at any exceptions.
        if (isPerfClassesExpandedByDefault != isChildrenSetExpandedByDefault) {
            return sortedGroupFactory;
        }

        Set<String> perfClassesExceptionsPrimaryKeys = collapseExpandHandler.getExceptionObjectsPrimaryKeys(CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, sysID);
        // A missing exception set is treated as empty so that the isEmpty and set operations below
        // work.
        if (perfClassesExceptionsPrimaryKeys == null) {
            perfClassesExceptionsPrimaryKeys = new HashSet<String>();
        }

        Set<String> childrenSetExceptionsPrimaryKeys = collapseExpandHandler.getExceptionObjectsPrimaryKeys(dummyChildrenSetType, sysID);
        if (childrenSetExceptionsPrimaryKeys == null) {
            childrenSetExceptionsPrimaryKeys = new HashSet<String>();
        }

        // If either level is collapsed by default and has no exceptions, every group uses only the
        // counters factory.
        if ((!isPerfClassesExpandedByDefault && perfClassesExceptionsPrimaryKeys.isEmpty()) ||
            (!isChildrenSetExpandedByDefault && childrenSetExceptionsPrimaryKeys.isEmpty())) {

            return countedFactory;
        }

        // The defaults are equal here. When they are expanded, the keys are the union of both
        // exception sets; when collapsed, the intersection. Example: perf exceptions {A,B} and
        // child-set exceptions {B,C} give {A,B,C} when expanded and {B} when collapsed.
        Set<String> allExceptions = new HashSet<String>();
        allExceptions.addAll(perfClassesExceptionsPrimaryKeys);
        if (isPerfClassesExpandedByDefault) {
            allExceptions.addAll(childrenSetExceptionsPrimaryKeys);
        } else {
            allExceptions.retainAll(childrenSetExceptionsPrimaryKeys);
        }

        // The combined keys are perf-class primary keys, and they are turned into parent join
        // field values so the predicate can test child objects of objectType.
        Set<String> exceptionsAsParentJoinField = consolidatedHelper.primaryKeysToParentJoinFieldValues(allExceptions, objectType, CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, sysID, this);

        // When expanded by default the predicate tests that a value is not in the set; when
        // collapsed by default it tests that it is. The sorted factory is given first and the
        // counters factory second.
        APredicate predicate = (isPerfClassesExpandedByDefault) ? new SetNotContainsPredicate(exceptionsAsParentJoinField) : new SetContainsPredicate(exceptionsAsParentJoinField);

        ConditionalGroupFactory groupFactory = new ConditionalGroupFactory(predicate, sortedGroupFactory, countedFactory);

        if (log.isDebugEnabled()) {
            log.debug("Creating group of objects factory for type " + objectType + ". Parent object typs is " + parentObjectType + " finished.");
        }

        return groupFactory;
    }

    @Override
    protected IObjectModifier getSpecificViewModifier(CONSOLIDATED_OBJECT_TYPE objectType, String sysID) throws Exception {
        // Hosts and pools share the same modifier instance; types other than the three children
        // get null.
        IObjectModifier res = null;

        switch (objectType) {
        case HOST:
            res = domainToDomainCopyModifier;
            break;
        case POOL:
            res = domainToDomainCopyModifier;
            break;
        case DOMAIN:
            res = nameToDomainCopyModifier;
            break;
        default:
        }

        return res;
    }

    @Override
    protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
        // This request type also appears in the debug messages of organizeSystemObjects.
        return CONSOLIDATED_REQUEST_TYPE.QOS_PERFORMANCE_CLASS;
    }

    @Override
    protected ObjectDescriptor getRootObjectDescriptor() {
        // The perf class descriptor is the root, matching the first level of every classification
        // order.
        return perfClassObjectDescriptor;
    }
}
