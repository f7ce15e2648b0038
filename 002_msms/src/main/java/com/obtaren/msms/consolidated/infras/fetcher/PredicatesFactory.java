/*
 * Maps each PREDICATE_TYPE to a creator that builds an APredicate from one expected field value.
 * The map lives in a single instance created when the class loads. Callers get that instance
 * through instance() and call create(type, value). The type picks a creator from the map that the
 * private constructor fills, and that creator builds the predicate. A type with no entry yields
 * null rather than an exception.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.util.HashMap;
import java.util.Map;

public class PredicatesFactory {

    /**
     * Builds one predicate from the value passed to create(); each registered implementation
     * decides whether it uses that value.
     */
    public static interface IPredicateCreator{
        public APredicate createPredicate(String expectedFieldValue);
    }

    /**
     * Built when the class loads, so the map is already full before instance() can return it.
     */
    private static PredicatesFactory instance = new PredicatesFactory();

    public static PredicatesFactory instance() {
        return instance;
    }

    /**
     * Filled only in the constructor and read only by create(); a second put for the same type
     * would replace the first.
     */
    private Map<CommonTypes.PREDICATE_TYPE, IPredicateCreator> creators = new HashMap<>();

    /**
     * Looks up the creator for type and delegates to it. It returns null when there is no creator,
     * for example for a PREDICATE_TYPE value the constructor does not register or for a null type
     * (HashMap.get(null) finds nothing here), so callers must check the result.
     */
    public APredicate create(CommonTypes.PREDICATE_TYPE type, String expectedFieldValue) {
        IPredicateCreator creator = creators.get(type);
        if (creator != null){
            return creator.createPredicate(expectedFieldValue);
        }

        return null;

    }

    private PredicatesFactory() {
        //
        // add all predicates creator here
        //
        creators.put(CommonTypes.PREDICATE_TYPE.INSENSITIVE_CONTAINS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.InsensetiveContainsPredicate(expectedFieldValue);
            }
        });
        creators.put(CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.InsensitiveStartsWithPredicate(expectedFieldValue);
            }
        });
        creators.put(CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.EqualsPredicate(expectedFieldValue);
            }
        });
        creators.put(CommonTypes.PREDICATE_TYPE.NOT_EQUALS_AS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.NotEqualsPredicate(expectedFieldValue);
            }
        });
        
        creators.put(CommonTypes.PREDICATE_TYPE.INSENSITIVE_EQUALS_AS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.InsensitiveEqualsPredicate(expectedFieldValue);
            }
        });
        creators.put(CommonTypes.PREDICATE_TYPE.INSENSITIVE_NOT_EQUALS_AS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.InsensitiveNotEqualsPredicate(expectedFieldValue);
            }
        });
        
        // TRUE and FALSE ignore expectedFieldValue and return the shared constants, so every call
        // for these two types yields the same object.
        creators.put(CommonTypes.PREDICATE_TYPE.TRUE, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return APredicate.TRUE_PREDICATE;
            }
        });
        creators.put(CommonTypes.PREDICATE_TYPE.FALSE, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return APredicate.FALSE_PREDICATE;
            }
        });
        
        creators.put(CommonTypes.PREDICATE_TYPE.CSV_INSENSITIVE_CONTAINS_AS_STRING, new IPredicateCreator(){
            @Override
            public APredicate createPredicate(String expectedFieldValue){
                return new APredicate.CsvInsensitiveContainsPredicate(expectedFieldValue);
            }
        });

    }
}
