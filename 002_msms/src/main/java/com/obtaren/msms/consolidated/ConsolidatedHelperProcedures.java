/*
 * Shared helper that works out field values of consolidated object types by reading their database
 * objects through a caller-supplied IDBAccess. translateField picks a per-id lookup or a full scan
 * of the type. primaryKeysToParentJoinFieldValues uses relation metadata to decide whether that
 * translation is needed at all. The rest covers filter counts on classification groups, the
 * consolidation task limit read from MSMSConf, and small null-tolerant collection builders. No
 * method keeps state between calls; only the singleton and logger are shared.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObjectsInfo;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.IDBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Contains procedures that can be used in different locations and classes.
 */

public class ConsolidatedHelperProcedures {
    /**
     * Eagerly built when the class loads; since the class has no instance fields, this one object
     * can be used from any thread.
     */
    private static ConsolidatedHelperProcedures instance = new ConsolidatedHelperProcedures();

    public static ConsolidatedHelperProcedures instance() {
        return instance;
    }

    private static Logger log = Logger
            .getLogger(ConsolidatedHelperProcedures.class);

    /**
     * Translates values of srcFieldValues (that are in field srcField of
     * objects of type objectType of system systemId) to values of targetField
     * (of the same objects) and returns the resulting set of values.
     */
    public Set<String> translateField(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String srcField, String targetField,
                                      Set<String> srcFieldValues, String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {
        Set<String> res;
        // An "id" source allows a keyed lookup per value; any other source field forces a scan of
        // every object of the type on the system.
        if ("id".equals(srcField)) {
            res = translateIdField(objectType, targetField, srcFieldValues, systemId, idbAccessor);
        } else {
            res = translateNonIdField(objectType, srcField, targetField, srcFieldValues, systemId, idbAccessor);
        }
        return res;
    }

    private Set<String> translateNonIdField(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String srcField, String targetField,
                                            Set<String> srcFieldValues, String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {
        Set<String> res = new HashSet<String>();
        // Matched values are removed from this copy, which leaves the caller's set intact and
        // ensures each source value contributes at most once.
        Set<String> srcFieldValuesCopy = new HashSet<String>(srcFieldValues);

        try {
            // Loads all objects of the type for the system; a null collection leaves the result
            // empty rather than null.
            Collection<IDBObject> idbObjects = idbAccessor.getObjectsFromDB(systemId, objectType.getDBObjectType());
            if (idbObjects != null) {
                for (IDBObject idbObject : idbObjects) {
                    String srcFieldValue = idbObject.getFieldValue(srcField);
                    // remove returns true only on the first match, so for values {a, b} and
                    // objects whose field is a, a, b, only the first a and the b add their target
                    // values.
                    if (srcFieldValuesCopy.remove(srcFieldValue)) {
                        String targetFieldValue = idbObject.getFieldValue(targetField);
                        if (targetFieldValue != null) {
                            res.add(targetFieldValue);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Object of type " + objectType + " on system "
                                    + systemId + " where " + srcField + " = "
                                    + srcFieldValue + " " + " does not have "
                                    + targetField + " field.");
                        }
                        // Stops scanning as soon as every requested value has been matched.
                        if (srcFieldValuesCopy.isEmpty()) {
                            break;
                        }
                    }
                }
                // Any values still left here matched no object; they are only reported at debug
                // level.
                if (!srcFieldValuesCopy.isEmpty() && log.isDebugEnabled())
                    log.debug("Object of type " + objectType + " on system "
                            + systemId + " where " + srcField
                            + " does not have " + srcField + " fields with values " + srcFieldValuesCopy
                            + ".");
            }
        } catch (Exception e) {
            log.error("Failed to translate object " + objectType + " field "
                    + srcField + " values to " + targetField + ".", e);
            // Any failure returns null instead of a partial set, so callers must treat null
            // (failure) differently from an empty set (nothing matched).
            res = null;
        }
        return res;
    }

    private Set<String> translateIdField(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String targetField, Set<String> idValues,
                                         String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {
        Set<String> res = new HashSet<String>();
        // A null id set gives an empty result, not null.
        if (idValues != null) {
            for (String id : idValues) {
                IDBObject dbObject = null;
                try {
                    // A failing lookup is logged only at debug level and handled like a missing
                    // object, so the remaining ids are still processed.
                    dbObject = idbAccessor.getObjectFromDB(systemId, objectType.getDBObjectType(), id);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to get object of type " + objectType + " with id " + id
                                + " on system " + systemId
                                + " from database.", e);
                    }
                }
                if (dbObject != null) {
                    String targetFieldValue = dbObject.getFieldValue(targetField);
                    // Objects without the target field are skipped; the result holds each distinct
                    // target value once.
                    if (targetFieldValue != null) {
                        res.add(targetFieldValue);
                    } else if (log.isDebugEnabled()) {
                        log.debug("Object of type " + objectType + " with id " + id
                                + " on system " + systemId
                                + " does not have "
                                + targetField + " field.");
                    }
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Object of type " + objectType + " with id " + id + " on system "
                                + systemId + " does not exist.");
                }
            }
        }
        return res;
    }

    /**
     * Prepare set of values of parent(parentObjectType) join field that
     * correspond to set (primaryKeys) of primary keys of object of
     * (parent)objectTtype.
     */
    public Set<String> primaryKeysToParentJoinFieldValues(Set<String> primaryKeys, CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType,
                                                          CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, String systemId, AbstractObjectFetcher.IDBAccess dbAccessor) {
        // Stays null when primaryKeys is null; it can also become null below if translateField
        // fails.
        Set<String> parentJoinFieldValues = null;
        if (primaryKeys != null) {
            String parentPrimaryKeyField = ConsolidatedObjectsInfo.instance().getPrimaryKeyField(parentObjectType);
            ObjectsRelations.ObjectsRelationInfo currentToParentRelation = ObjectsRelations
                    .instance().getObjectsRelationInfo(objectType, parentObjectType);
            // When the relation joins on the parent's primary key, the keys already are the join
            // values and are copied unchanged; otherwise they are translated from the primary key
            // field to the relation's parent attribute.
            boolean joinByParentPrimaryKey = parentPrimaryKeyField.equals(currentToParentRelation.getParentAttrName());

            if (joinByParentPrimaryKey) {
                parentJoinFieldValues = new HashSet<String>(primaryKeys);
            } else {
                parentJoinFieldValues = translateField(
                        parentObjectType, parentPrimaryKeyField,
                        currentToParentRelation.getParentAttrName(),
                        primaryKeys, systemId, dbAccessor);
            }
        }
        return parentJoinFieldValues;
    }

    /**
     * Returns a set of object classifier keys, for objects of which there is at
     * least one successor (including itself) that survived the filter.
     */
    public Set<String> getClassificationKeysPassedFilter(Map<String, AGroupOfObjects> classification) {
        Set<String> res;
        res = new HashSet<String>();
        // A null classification yields an empty set.
        if (classification != null && classification.keySet() != null) {
            for (String key : classification.keySet()) {
                AGroupOfObjects group = classification.get(key);
                // A group is kept as soon as one of its objects passed the filter; groups with a
                // zero count are dropped.
                if (group.getNumberOfObjectsPassedFilter() > 0)
                    res.add(key);
            }
        }
        return res;
    }

    public int getNumberOfMaxConcurrentTasks() {
        // An absent property defaults to -1, which means the processor count is used instead; any
        // value below 1 then falls back to 4. For example, a setting of 0 gives 4, and no setting
        // on an 8-processor machine gives 8.
        int n = MSMSConf.getConf().getPropertyAsInt("MaxTasksForConsolidate",
                -1);
        if (n == -1) {
            n = Runtime.getRuntime().availableProcessors();
        }
        if (n < 1) {
            n = 4;
        }
        return n;
    }

    /**
     * Returns the size as text, or null for a null collection.
     */
    protected String collectionCountToLog(Collection col) {
        if (col != null) {
            return "" + col.size();
        }
        return null;
    }

    public <T> List<T> arrayToList(T[] array) {
        // A null array throws NullPointerException here; elements are copied in order, including
        // nulls.
        List<T> res = new ArrayList<T>(array.length);
        for (T element : array) {
            res.add(element);
        }
        return res;
    }

    public <T> List<T> objectToList(T object) {
        List<T> res = new ArrayList<T>(1);
        res.add(object);
        return res;
    }

    public <T> Set<T> objectToSet(T object) {
        Set<T> res = new HashSet<T>(1);
        res.add(object);
        return res;
    }

    public <T> List<T> appendLists(List<T> list1, List<T> list2) {
        // Returns null only when both lists are null; otherwise the result is a new list with
        // list1's elements followed by list2's, and neither input is changed.
        if (list1 == null && list2 == null)
            return null;
        List<T> res = new ArrayList<T>();
        if (list1 != null)
            res.addAll(list1);
        if (list2 != null)
            res.addAll(list2);
        return res;
    }

    public <T> Set<T> joinSets(Set<T> set1, Set<T> set2) {
        // Returns null only when both sets are null; otherwise the result is a new set holding
        // their union, so elements present in both appear once.
        if (set1 == null && set2 == null)
            return null;
        Set<T> res = new HashSet<T>();
        if (set1 != null)
            res.addAll(set1);
        if (set2 != null)
            res.addAll(set2);
        return res;
    }
}
