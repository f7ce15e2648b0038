/*
 * Chooses a filter for each object from its OBJCET_TYPE field value and falls back to the default
 * filter when no type-specific filter matches.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;

import java.util.HashMap;
import java.util.Map;

public class TypeConditionedObjectFilter implements IObjectFilter{
    
    private IObjectFilter defaultFilter = null;
    private Map<String, IObjectFilter> filterPerType = new HashMap<>();
    
    public TypeConditionedObjectFilter(IObjectFilter defaultFilter, Map<CONSOLIDATED_OBJECT_TYPE, IObjectFilter> filterPerType){
        this.defaultFilter = defaultFilter;
        if (filterPerType != null){
            for (CONSOLIDATED_OBJECT_TYPE objectType : filterPerType.keySet()){
                // Keys are stored as the type's string form so they can match the string read from
                // the object's field; a null map leaves only the default.
                this.filterPerType.put("" + objectType, filterPerType.get(objectType));
            }
        }
    }

    @Override
    public boolean isPassedFilter(IMappedFields object){
        IObjectFilter filter = defaultFilter;
        IObjectFilter specificTypeFilter = filterPerType.get(object.getFieldValue("OBJCET_TYPE"));
        if (specificTypeFilter != null){
            filter = specificTypeFilter;
        }

        // Precondition: when an object's type has no entry, defaultFilter must be non-null, or
        // this call throws.
        return filter.isPassedFilter(object);
    }
}
