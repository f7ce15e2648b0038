/*
 * Uses the same lookup scheme as the single-value factory, but for set-based predicates.
 * create(type, values) finds the creator that the constructor registered for a SET_PREDICATE_TYPE
 * and passes it the whole set. It returns null for a type with no creator, including a null type.
 * Only CONTAINS and NOT_CONTAINS are registered.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SetPredicatesFactory {

    public static interface ISetPredicateCreator{
        public APredicate createPredicate(Set<String> expectedFieldValues);
    }

    private static SetPredicatesFactory instance = new SetPredicatesFactory();

    public static SetPredicatesFactory instance() {
        return instance;
    }

    private Map<CommonTypes.SET_PREDICATE_TYPE, ISetPredicateCreator> creators = new HashMap<>();

    /**
     * The set is passed as is to the predicate's constructor, so any handling of an empty or null
     * set is up to that predicate.
     */
    public APredicate create(CommonTypes.SET_PREDICATE_TYPE type, Set<String> expectedFieldValues) {
        ISetPredicateCreator creator = creators.get(type);
        if (creator != null){
            return creator.createPredicate(expectedFieldValues);
        }

        return null;

    }

    private SetPredicatesFactory() {
        //
        // add all predicates creator here
        //
        creators.put(CommonTypes.SET_PREDICATE_TYPE.CONTAINS, new ISetPredicateCreator(){
            @Override
            public APredicate createPredicate(Set<String> expectedFieldValues){
                return new APredicate.SetContainsPredicate(expectedFieldValues);
            }
        });
        creators.put(CommonTypes.SET_PREDICATE_TYPE.NOT_CONTAINS, new ISetPredicateCreator(){
            @Override
            public APredicate createPredicate(Set<String> expectedFieldValues){
                return new APredicate.SetNotContainsPredicate(expectedFieldValues);
            }
        });


    }
}
