/*
 * Passes an object only when getFieldValue returns non-null for the configured field, whatever the
 * value's content.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

public class FieldExistsFilter implements IObjectFilter {
    
    private String field;
    
    public FieldExistsFilter(String field) {
        this.field = field;
    }

    @Override
    public boolean isPassedFilter(IMappedFields object) {
        String value = object.getFieldValue(field);
        
        return value != null;
    }
    
    @Override
    public String toString() {
        // Produces text such as "FieldExistsFilter (field: name)" for logging.
        StringBuilder sb = new StringBuilder("FieldExistsFilter ");
        sb.append("(field: ").append(field).append(")");
        
        return sb.toString();
    }
}
