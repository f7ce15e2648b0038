/*
 * Counts added objects that passed their filter without storing any of them; the inherited
 * addObject counts every object, so the two getters give passed versus total.
 */
package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Collection;

/**
 * Counters for objects.
 * 
 * 
 */
public class GroupOfObjectsCounters extends AGroupOfObjects {
    
    private int numberOfObjectsPassedFilter = 0;

    @Override
    protected void addObjectToCollection(ConsolidatedObject object) {
        if (object.didPassFilter()) {
            numberOfObjectsPassedFilter++;
        }
    }

    @Override
    public Collection<ConsolidatedObject> getObjects() {
        // No objects are kept, so callers receive null rather than a collection.
        return null;
    }

    @Override
    public int getNumberOfObjectsPassedFilter() {
        return this.numberOfObjectsPassedFilter;        
    }

}
