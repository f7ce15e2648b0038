package com.obtaren.msms.consolidated.infras.classifier;

/**
 * An interface for factories of Groups of object
 * 
 * 
 */
public interface IGroupFactory {

    /**
     * Crates a new group of objects.
     * 
     * @return new created group of objects
     */
    AGroupOfObjects createGroup(String field);

}
