package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents a group of objects with sorted objects.
 * 
 * 
 */
public class SortedGroupOfObjects extends AGroupOfObjects {

    /**
     * TreeSet stores once any objects the comparator reports as equal.
     * ConsolidatedObjectComparator ends with compareTo so that distinct objects can still be told
     * apart.
     */
    private Set <ConsolidatedObject> objects;

    public SortedGroupOfObjects(Comparator <ConsolidatedObject> comparator) {
        objects = new TreeSet <ConsolidatedObject> (comparator);
    }

    @Override
    protected void addObjectToCollection(ConsolidatedObject object) {
        // Only passing objects are stored, while the base class total still counts the rest.
        if (object.didPassFilter()) {
            this.objects.add(object);
        }
    }

    /**
     * Factory for sorted group of objects.
     * 
     * 
     */
    static public class SortedGroupFactory implements IGroupFactory {

        private Comparator <ConsolidatedObject> comparator = null;

        public SortedGroupFactory(Comparator <ConsolidatedObject> comparator) {
            this.comparator = comparator;
        }

        @Override
        public AGroupOfObjects createGroup(String field) {
            // Every group created here shares this one comparator instance.
            return new SortedGroupOfObjects(this.comparator);
        }

    }

    /**
     * Factory for groups of objects, that counts objects, that passed filter
     * attribute and dropped according all objects.
     *
     */
    static public class ObjectsCountersFactory implements IGroupFactory {
        @Override
        public AGroupOfObjects createGroup(String field) {
            // The key is ignored, and each group keeps counters only.
            return new GroupOfObjectsCounters();
        }
    }
    

    @Override
    public int getNumberOfObjectsPassedFilter() {
        return this.objects.size();
    }


    /**
     * @return the objects in this group
     */
    @Override
    public Collection<ConsolidatedObject> getObjects() {
        return objects;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SortedGroupOfObjects");
        
        return sb.toString();
    }
}
