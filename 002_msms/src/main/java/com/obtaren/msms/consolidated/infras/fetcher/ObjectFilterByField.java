/*
 * Passes an object when the supplied predicate matches the value of one named field. The value is
 * null when the field is absent and is handed to the predicate as is. toString prints both parts,
 * showing "null" for a null predicate.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

public class ObjectFilterByField implements IObjectFilter {

    private String field;
    private APredicate predicate;

    public ObjectFilterByField(String field, APredicate predicate) {
        this.field = field;
        this.predicate = predicate;
    }

    @Override
    public boolean isPassedFilter(IMappedFields object) {
        String value = object.getFieldValue(field);

        return predicate.isMatch(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ObjectFilterByField ");
        sb.append("(field: ").append(field).append(", predicate: ")
                .append("" + predicate).append(")");

        return sb.toString();
    }
}
