package com.obtaren.msms.consolidated.infras.comparators;

import com.obtaren.msms.consolidated.infras.ComparatorCache;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a comparator that can be used to compare consolidated objects.
 * This class is built so that sorting by multiple field can be defined using
 * the method addSortLevel.
 * 
 * 
 */
public class ConsolidatedObjectComparator implements Comparator<ConsolidatedObject> {

    /**
     * 
     * An handler of a sort attribute. knows how to compare one sort
     * atribute.
     * 
     */
    abstract static public class SortAttributeHandler {

        /**
         * With both flags false, the sort is descending with nulls first. The negation at the end
         * of compare flips the null placement.
         */
        private boolean isAscending = false;

        private boolean isNullsFirst = false;

        /**
         * One shared marker for a missing value. compare recognises it by identity, since
         * NullObject keeps Object.equals.
         */
        final private static NullObject COMPARABLE_FOR_NULL = new NullObject();
        
        /**
         * Constructor
         * 
         * @param isAscending set is ascending.
         * @param isNullsFirst whether nulls come first in the sort
         */
        public SortAttributeHandler(boolean isAscending, boolean isNullsFirst) {
            this.isAscending = isAscending;
            this.isNullsFirst = isNullsFirst;
        }

        /**
         * Returns the value to compare by for the given object.
         * 
         * @param object to compare.
         * @return the comparable object that represents the actual value of the
         *         compared object.
         */
        public Comparable getValueToSortBy(ConsolidatedObject object) {
            // Null is replaced by the marker because handleSortAtt treats a null cache entry as
            // "not computed yet". A real null would be recomputed on every comparison.
            Comparable value = getSortValue(object);
            if (value == null) {
                return COMPARABLE_FOR_NULL;
            }
            return value;
        }

        /**
         * The actual getter for the sort value of the given object.
         * 
         * @param object the object to get the sort value for
         * @return the  sort value for the object
         */
        protected abstract Comparable getSortValue(ConsolidatedObject object);

        /**
         * Compares the two given objects according to this sort attribute.
         * 
         * @param o1
         * @param o2
         * @return the value 0 if o1 is numerically equal to o2; a value less
         *         than 0 if o1 is numerically less than o2; and a value
         *         greater than 0 if o1 is numerically greater than o2.
         */
        public int compare(Comparable o1, Comparable o2) {
            // Two markers are the same instance and tie here, so later levels decide.
            if (o1 == o2) {
                return 0;
            }

            int cmpResult = 0;
            // Exactly one side is the marker here, because both would have returned at the
            // identity check.
            if (COMPARABLE_FOR_NULL.equals(o1) || COMPARABLE_FOR_NULL.equals(o2)) {
                if (o1 == COMPARABLE_FOR_NULL) {
                    // o1 istnulll
                    cmpResult = isNullsFirst ? -1 : 1;
                } else {
                    // o2 is null
                    cmpResult = isNullsFirst ? 1 : -1;
                }                
            } else {
                // regular compare
                cmpResult = o1.compareTo(o2);                
            }

            
            
            // The direction also applies to the null placement. For example, with isNullsFirst
            // true, isAscending false and o1 missing, -1 becomes 1, so the missing value sorts
            // last.
            return isAscending ? cmpResult : (-1 * cmpResult);
        }
    }

    /**
     * Attribute handler for strings.
     * 
     * 
     */
    static public class StringSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public StringSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);

            return value;
        }
    }

    
    /**
     * Attribute handler for case insensitive strings.
     * 
     * 
     */
    static public class InsensitiveStringSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public InsensitiveStringSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);

            // Lower-cased so that "Abc" and "abc" tie at this level.
            return value != null ? value.toLowerCase() : null;
        }
    }

    
    /**
     * Attribute handler for longs.
     * 
     * 
     */
    static public class LongSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public LongSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);
            Long ret = null;
            if (value != null) {
                try {
                    // Unparsable text yields null and is placed by the nulls rule, as a missing
                    // field is.
                    ret = Long.parseLong(value);
                } catch (NumberFormatException e) {

                }
            }
            return ret;
        }
    }

    /**
     * Attribute handler for integers.
     * 
     * 
     */
    static public class IntegerSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public IntegerSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);
            Integer ret = null;
            if (value != null) {
                try {
                    ret = Integer.parseInt(value);
                } catch (NumberFormatException e) {

                }
            }
            return ret;
        }
    }

    /**
     * Attribute handler for doubles.
     * 
     * 
     */
    static public class DoubleSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public DoubleSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);
            Double ret = null;
            if (value != null) {
                try {
                    ret = Double.parseDouble(value);
                } catch (NumberFormatException e) {

                }
            }
            return ret;
        }
    }

    /**
     * Attribute handler for doubles.
     * 
     * 
     */
    static public class TransformRankSortAttrinuteHandler extends DoubleSortAttrinuteHandler {

        private static final double NA_SORT_RANK = 12;

        public TransformRankSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(field, isAscending, isNullsFirst);
        }

        @Override
        public int compare(Comparable o1, Comparable o2) {
            // A value equal to NA_SORT_RANK sorts after the other value whatever the direction.
            if (o1.equals(NA_SORT_RANK)) {
                return o2.equals(NA_SORT_RANK) ? 0 : 1;
            }
            if (o2.equals(NA_SORT_RANK)) {
                return -1;
            }
            if (!(o1 instanceof Double) || !(o2 instanceof Double)) {
                return super.compare(o1, o2);
            }
            Double d1 = (Double) o1;
            Double d2 = (Double) o2;
            double diff = d1 - d2;
            // The difference is rounded in thousandths. A result of exactly ±1 is returned without
            // the direction flip. For example, 3.0012 - 3.0 gives 1.2, which rounds to 1. Any
            // other difference goes to the base compare, which applies isAscending.
            if (getExpectedDiff(diff) == 1) {
                return 1;
            }
            if (getExpectedDiff(diff) == -1) {
                return -1;
            }
            return super.compare(o1, o2);
        }

        private long getExpectedDiff(double diff) {
            return Math.round(diff * 1000);
        }
    }

    /**
     * Attribute handler for Floats.
     * 
     * 
     */
    static public class FloatSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public FloatSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);
            Float ret = null;
            if (value != null) {
                try {
                    ret = Float.parseFloat(value);
                } catch (NumberFormatException e) {

                }
            }
            return ret;
        }
    }

    /**
     * Attribute handler for Booleans.
     * 
     * 
     */
    static public class BooleanSortAttrinuteHandler extends SortAttributeHandler {

        private String field;

        public BooleanSortAttrinuteHandler(String field, boolean isAscending,
                boolean isNullsFirst) {
            super(isAscending, isNullsFirst);
            this.field = field;
        }

        @Override
        protected Comparable getSortValue(ConsolidatedObject object1) {
            String value = object1.getFieldValue(field);

            Boolean ret = null;
            if (value != null) {
                try {
                    // parseBoolean gives false for any text other than "true" in any case, so only
                    // a null field reaches the nulls rule.
                    ret = Boolean.parseBoolean(value);
                } catch (NumberFormatException e) {

                }
            }
            return ret;
        }
    }

    /**
     * A Special Object we set, to represent null in a sort atrribute
     * 
     *
     */
    private static class NullObject implements Comparable<NullObject> {

        /**
         * All markers compare equal, though compare checks identity before calling this.
         */
        @Override
        public int compareTo(NullObject o) {
            return 0;
        }
        
    }
    
    /**
     * List order is the order of sort levels. Each index is also the slot used in every object's
     * ComparatorCache.
     */
    private List<SortAttributeHandler> sortAttributes = new LinkedList<SortAttributeHandler>();

    /**
     * Adds a sort level to the comparator. The order of addition indicates the
     * order in which the objects are compared.
     * Levels added after the sixth are ignored.
     * 
     * @param sortAttHandler the handler of the attribute to sort by
     */
    public void addSortLevel(SortAttributeHandler sortAttHandler) {
        // Additions stop once six levels exist.
        if (this.sortAttributes.size() > 5) {
            return;
        }

        this.sortAttributes.add(sortAttHandler);
    }

    /**
     * Compare method for the defined sort order.
     * 
     * @param object1 object to compare
     * @param object2 the object to compare to
     * @return postive number if the object1 is greater than object2 accrogin to
     *         the sort, zero if there are equal and negative in case object1
     *         is less than object 2
     */
    public int compare(ConsolidatedObject object1, ConsolidatedObject object2) {

        if (object1 == object2) {
            return 0;
        }

        int cmpResult = 0;

        // get cached values for the two objects
        ComparatorCache cache1 = object1.getComparatorCache();
        // Cached values are keyed only by level index, so an object's cache assumes a single
        // comparator's level list.
        ComparatorCache cache2 = object2.getComparatorCache();

        int sortLevel = 0;
        for (SortAttributeHandler sortAtt : this.sortAttributes) {

            // retrieve values
            cmpResult = sortAtt.compare(handleSortAtt(sortLevel, cache1, object1, sortAtt),
                    handleSortAtt(sortLevel, cache2, object2, sortAtt));

            if (cmpResult == 0) {
                sortLevel++;
            } else {
                return cmpResult;
            }
        }

        // make sure there is one order
        cmpResult = object1.compareTo(object2);

        return cmpResult;
    }

    private Comparable handleSortAtt(int sortLevel, ComparatorCache cache,
            ConsolidatedObject object, SortAttributeHandler sortAttHandler) {
        // A null here means the value has not been computed for this level yet.
        Comparable sortAttValue = cache.getValueBySortLevel(sortLevel);

        if (sortAttValue != null) {
            return sortAttValue;
        }
        // not exists in cache.
        sortAttValue = sortAttHandler.getValueToSortBy(object);

        // Stored so each value is computed once per object and level.
        cache.setValueAccordingSortLevel(sortLevel, sortAttValue);

        return sortAttValue;
    }
}
