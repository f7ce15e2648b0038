package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Collection;

/**
 * Base for the groups that ObjectClassifier builds, one per key. Each subclass decides which added
 * objects it keeps. Every addObject call still counts toward the total.
 */
public abstract class AGroupOfObjects {

    private int totalNumberOfObjects = 0;

    /**
     * Adds the object provided to the group
     * 
     * @param object the object to add
     */
    public void addObject(ConsolidatedObject object) {
        // Counts every added object, including those that did not pass the filter.
        totalNumberOfObjects++;
        this.addObjectToCollection(object);

    }

    /**
     * Returns number of objects passed filter.
     * 
     * @return number of objects passed filter.
     */
    abstract public int getNumberOfObjectsPassedFilter();

    /**
     * Returns total loaded objects.
     * 
     * @return total loaded objects.
     */
    public int getTotalNumberOfObjects() {
        return this.totalNumberOfObjects;
    }

    /**
     * Return the collection of objects that this group holds. If relevant -
     * this iterator iterates on the objects according to the sort order defined.
     * 
     * @return the collection of objects that were added to this group
     */
    abstract public Collection <ConsolidatedObject> getObjects();

    abstract protected void addObjectToCollection(ConsolidatedObject object);
}
