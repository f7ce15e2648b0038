package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.fetcher.APredicate;

/**
 * Factory for conditioned group of objects.
 * According Predicate result it returns result of specified factories, one for
 * value passed predicate completely, other - not passed predicate.
 * 
 */
public class ConditionalGroupFactory implements IGroupFactory {

    private APredicate predicate = null;

    private IGroupFactory defaultFactory = null;

    private IGroupFactory conditionalFactory = null;


    /**
     * @param predicate predicate's representation. Not null.
     * @param conditionalFactory group to build for success predicate. Not null.
     * @param defaultFactory group to build if result of predicate is not true.
     *        Not null.
     */
    public ConditionalGroupFactory(APredicate predicate, IGroupFactory conditionalFactory,
            IGroupFactory defaultFactory) {
        this.predicate = predicate;
        this.defaultFactory = defaultFactory;
        this.conditionalFactory = conditionalFactory;
    }

    /**
     * Builds a group according predicate value.
     * 
     * @param key - value to predicate to check.
     */
    @Override
    public AGroupOfObjects createGroup(String key) {
        // A null key never reaches the predicate. It always gets the default factory's group.
        if (key == null) {
            return defaultFactory.createGroup(key);
        } else {
            // A matching key gets the conditional factory's group. Any other key gets the default
            // one.
            if (predicate.isMatch(key)) {
                return conditionalFactory.createGroup(key);
            } else {
                return defaultFactory.createGroup(key);
            }
        }
    }

    @Override
    public String toString() {
        // Calls toString on both factories, so neither may be null here.
        StringBuilder sb = new StringBuilder("ConditionedGroupFactory: (");

        sb.append(" passed: ").append(conditionalFactory.toString());
        sb.append(" not passed: ").append(defaultFactory.toString()).append(")");

        return sb.toString();
    }
    
}
