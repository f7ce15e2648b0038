package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents a group of objects in which iteration order is dependent
 * on ordering of add methods call.
 * The class does not support sorting.
 * 
 */
public class NoneSortedGroupOfObjects extends AGroupOfObjects {

    private List<ConsolidatedObject> objects = new LinkedList<ConsolidatedObject>();

    private int totalNumberObjects = 0;

    @Override
    protected void addObjectToCollection(ConsolidatedObject object) {
        // getTotalNumberOfObjects returns this counter rather than the base one. It rises once per
        // add, as the base counter does.
        totalNumberObjects++;
        // Keeps only passing objects, in insertion order, so the list size is the passed count.
        if (object.didPassFilter()) {
            objects.add(object);
        }
    }

    static public class NoneSortedGroupFactory implements IGroupFactory {

        @Override
        public AGroupOfObjects createGroup(String field) {
            return new NoneSortedGroupOfObjects();
        }

    }

    /**
     * @return the number of objects added
     */
    public int getNumberOfObjectsPassedFilter() {
        return objects.size();
    }

    @Override
    public int getTotalNumberOfObjects() {
        return this.totalNumberObjects;
    }


    /**
     * @return the objects in this group
     */
    public Collection<ConsolidatedObject> getObjects() {
        // Returns the internal list itself, so changes made by the caller alter this group.
        return objects;
    }

}
