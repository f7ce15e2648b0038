package com.obtaren.msms.consolidated.infras.classifier;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects Classifier.
 * 
 * 
 */
public class ObjectClassifier {

    private IGroupFactory groupsFactory;

    private String fieldToClassifyBy;

    /**
     * Constructor
     * 
     * @param groupsFactory ayn implementation of the IGroupFactory that knws
     *        creates specific groups of consolidated objects
     */
    public ObjectClassifier(IGroupFactory groupsFactory, String fieldToClassifyBy) {
        this.groupsFactory = groupsFactory;
        this.fieldToClassifyBy = fieldToClassifyBy;
    }

    /**
     * Classifies a collection of objects into a "classes" map.
     * 
     * @param objects objects to classify
     * @return the classified objects (key->value): key - the classification
     *         value, value - group of classified objects
     */
    public Map<String, AGroupOfObjects> classifyObjects(Collection<ConsolidatedObject> objects) {

        Map<String, AGroupOfObjects> result = new HashMap<String, AGroupOfObjects>();
        for (ConsolidatedObject object : objects) {
            // An object whose classification field is null is dropped entirely. It appears in no
            // group and in no group's total.
            String key = getKey(object);
            if (key == null) {
                continue;
            }

            AGroupOfObjects group = result.get(key);
            // Groups are created on first sight of a key, and the key is passed to the factory, so
            // a ConditionalGroupFactory can pick the group type per key. Key order in the returned
            // HashMap is unspecified.
            if (group == null) {
                group = this.groupsFactory.createGroup(key);
                result.put(key, group);
            }
            group.addObject(object);
        }

        return result;
    }

    protected String getKey(ConsolidatedObject object) {
        String fieldValue = object.getFieldValue(fieldToClassifyBy);
        return fieldValue;
    }
}
